/*
 * Edit screen that shows a split preview rendered by native code and lets the user move the split,
 * change the blend and pick a filter. Each change updates fields that pushParams sends through
 * Capture, then redraws the preview. Saving shows a progress dialog and calls Capture.save on a
 * worker thread. A type 1 callback broadcast then triggers onSaveRequested, which copies the work
 * file into the gallery off the main thread. onImageSaved then opens SavedActivity on the main
 * thread and finishes this screen.
 */
package com.pelvavio.splitcam;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvavio.lib.Capture;

import java.util.Date;

public class EditActivity extends BaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	int orientation;
	int value;
	int blend;
	int filter;

	SplitSettings params = new SplitSettings();

	SeekBar blendBar;

	CaptureSurfaceView preview;

	FrameLayout previewContainer;
	Handler handler = new Handler();

	View selectedItem;

	Button saveButton;

	/**
	 * Fixed work file that Capture.save writes to and onSaveRequested copies from.
	 */
	private String getImagePath() {
		return String.format("%s/%s", FileUtils.getWorkDir(this), "image.jpg");
	}

	/**
	 * A null uri means the save or the copy failed; the user gets a toast and stays on this
	 * screen.
	 */
	void onImageSaved(Uri file) {
		FileUtils.checkMainThread();

		dismissDialog("progress");

		if (file == null) {
			showToast(R.string.msg_save_error);
			logError("err_save");
			return;
		}

		openSavedScreen(file);
		logCurrentParams();

		finish();
	}

	/**
	 * Any result other than 0 counts as a failure. The copy runs on a new thread, and both
	 * branches post back through handler because onImageSaved checks for the main thread.
	 */
	void onSaveRequested(int result) {
		FileUtils.checkMainThread();

		if (result != 0) {
			onImageSaved(null);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// On Android Q and later the image goes into the MediaStore under a timestamp
				// name. Earlier versions copy it into the pictures directory and hand the content
				// uri from the media scan callback to onImageSaved.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String name = String.format(
							"%s.jpg",
							TimestampFormat.timestampFormat
									.format(new Date()));
					Uri file = MediaStoreUtils.saveToMediaStore(
							EditActivity.this, name, getImagePath());
					handler.post(() -> onImageSaved(file));
					return;
				}

				String file = String.format("%s/%s.jpg",
						FileUtils.getPicturesDirectory(EditActivity.this, true),
						TimestampFormat.timestampFormat.format(new Date()));
				FileUtils.copyFile(getImagePath(), file);
				MediaScannerConnection.scanFile(
						EditActivity.this,
						new String[] { file },
						null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								handler.post(() -> onImageSaved(uri));
							}
						});

			}
		}).start();
	}

	void openSavedScreen(Uri file) {
		Intent intent = new Intent(this, SavedActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uri", file.toString());
		bundle.putString("previewPath", FileUtils.getPreviewPath(this));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to -1, so a broadcast without a type matches no case.
			int type = intent.getIntExtra("type", -1);

			int intArg0 = intent.getIntExtra("intArg0", -1);
			int intArg1 = intent.getIntExtra("intArg1", -1);

			String strArg0 = intent.getStringExtra("strArg0");
			String strArg1 = intent.getStringExtra("strArg1");

			FileUtils.checkMainThread();

			switch (type) {
			case 1:
				onSaveRequested(intArg0);
				break;
			}
		}
	};

	void showDialog(String tag) {
		DialogFragment dlg = null;

		if (tag == "progress") {
			dlg = new SavingDialogFragment();
			dlg.setCancelable(false);
		}

		if (dlg == null)
			return;

		dlg.show(getFragmentManager(), tag);
	}

	/**
	 * Does nothing if no dialog with this tag is currently attached.
	 */
	void dismissDialog(String tag) {
		DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
		if (dlg != null)
			dlg.dismiss();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.save:
			startSave();
			logButtonEvent("save");
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Orientation comes only from the launching intent. Saved state below replaces value,
			// blend and filter but not orientation.
			orientation = extras.getInt("ori");
			value = extras.getInt("value");
		}

		if (savedInstanceState != null) {
			value = savedInstanceState.getInt("value");
			blend = savedInstanceState.getInt("blend");
			filter = savedInstanceState.getInt("filter");
		}

		// Parameters and filter reach native code before the preview view is created.
		pushParams();
		Capture.setFilter(filter);

		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		previewContainer = findViewById(R.id.preview_container);

		preview = new CaptureSurfaceView(this, new CaptureRenderer(1));
		preview.setOnTouchListener(this);
		previewContainer.addView(preview);
		blendBar = findViewById(R.id.blend);
		blendBar.setOnSeekBarChangeListener(this);
		blendBar.setProgress(blend);

		findViewById(R.id.wait_overlay);

		// The receiver stays registered until onDestroy, so a save result is still handled while
		// the activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("callback"));

		buildFilterList();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(resultReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		preview.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress,
			boolean fromTouch) {
		// Only user drags count here. The setProgress call in onCreate does not reach this point.
		if (!fromTouch)
			return;
		if (bar == blendBar) {
			blend = progress;
			pushParams();
			refreshPreview();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		preview.onResume();
		refreshPreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The progress dialog is dismissed before state is saved, so it is not brought back when
		// the activity is recreated.
		dismissDialog("progress");
		super.onSaveInstanceState(outState);

		outState.putInt("value", value);
		outState.putInt("blend", blend);
		outState.putInt("filter", filter);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	void refreshPreview() {
		preview.requestRender();
		saveButton.postInvalidate();
	}

	View.OnClickListener filterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (selectedItem != null)
				selectedItem.setSelected(false);
			v.setSelected(true);
			selectedItem = v;
			// The tag holds the item's index in FilterList.filters, set in buildFilterList.
			filter = (Integer) v.getTag();
			Capture.setFilter(filter);

			refreshPreview();
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == preview) {
			// Keep the split position at least 48dp away from either edge
			int len = displayMetrics.densityDpi * 48 / DisplayMetrics.DENSITY_DEFAULT;
			int p = (int) (event.getY() + 0.5f);
			int max = 0;
			switch (orientation) {
			case SplitSettings.HORIZONTAL:
				p = (int) (event.getX() + 0.5f);
				max = preview.getWidth() - len;
				break;
			case SplitSettings.VERTICAL:
				max = preview.getHeight() - len;
				break;
			default:
				// For any other orientation max stays 0 and p is raised to len, so value becomes
				// len*100/(0+len) = 100.
				p = 0;
				break;
			}
			if (p < len)
				p = len;
			else if (p > max)
				p = max;

			// max + len equals the full width or height, so value is a percentage of it. At width
			// 1080 with len 144, a touch at x = 540 gives 50, and a touch at x = 20 is clamped to
			// 144, giving 13.
			value = p * 100 / (max + len);
			pushParams();
			refreshPreview();
			return true;
		}

		return false;
	}

	/**
	 * Adds one item per filter and marks the current filter as selected. It uses the first item's
	 * layout width to scroll the list so that the item just before the selected one sits at the
	 * left edge.
	 */
	void buildFilterList() {
		View child;

		LinearLayout items = findViewById(R.id.filter_items);

		int width = 0;
		for (int i = 0; i < FilterList.filters.size(); i++) {
			final FilterList.Filter f = FilterList.filters.get(i);

			child = getLayoutInflater().inflate(R.layout.filter_item, items, false);
			if (width == 0) {
				width = child.getLayoutParams().width;
			}
			ImageView img = child.findViewById(R.id.filter_thumb);
			img.setImageDrawable(getResources().getDrawable(f.thumbRes));
			TextView txt = child.findViewById(R.id.filter_title);
			txt.setText(f.label);
			child.setOnClickListener(filterClickListener);
			child.setTag(i);
			if (i == this.filter)
				selectedItem = child;
			child.setSelected(i == this.filter);
			items.addView(child);
		}

		final HorizontalScrollView scroll = findViewById(R.id.filter_container);
		final int width2 = width;

		ViewTreeObserver vto = items.getViewTreeObserver();

		if (width2 > 0 && vto != null && vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// For example, with filter 3 and items 200 px wide this scrolls to 400. With
					// filter 0 the offset is clamped at 0. The listener runs on every global
					// layout pass.
					scroll.scrollTo(Math.max((filter - 1) * width2, 0), 0);
				}
			});
		}
	}

	/**
	 * Runs on the worker thread started by startSave; the preview image is sized to the screen
	 * width in pixels.
	 */
	void saveFrame() {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		Capture.save(getImagePath(), FileUtils.getPreviewPath(this),
				dm.widthPixels);
		refreshPreview();

	}

	/**
	 * Copies the current value, orientation and blend into the shared SplitSettings and sends it
	 * to native code. Each change to those fields must be followed by this call.
	 */
	void pushParams() {
		params.mValue = value;
		params.mOri = orientation;
		params.mBlend = blend;
		Capture.setParams(params);
	}

	void startSave() {
		showDialog("progress");

		new Thread(new Runnable() {
			@Override
			public void run() {
				saveFrame();
			}
		}).start();
	}

	void logCurrentParams() {
		// Produces strings like "o1;v50;b30".
		logParams(String.format("o%d;v%d;b%d", orientation, value, blend));
	}
}
