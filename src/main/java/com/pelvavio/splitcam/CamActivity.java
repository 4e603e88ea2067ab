/*
 * Runs a two-shot camera screen: it opens a legacy android.hardware.Camera, shows a square preview
 * with a touch-set percentage along a chosen axis, takes two JPEGs in one capture run, hands them
 * to the Capture library and then starts EditActivity. A run starts from the shoot button or a
 * self-timer. The first stored picture moves countdownStage to 1, and the second comes from
 * another shoot press or a second countdown; storing it opens the editor. Run state lives in
 * UI-thread fields (inCaptureRun, capturing, autoFocusing, countdownStage, countdownTimer) that
 * canShoot, onClick and onBackPressed consult, while JPEG saving runs on a worker thread and
 * reports back through runOnUiThread. onResume gates everything on runtime permissions, builds the
 * views once, then opens and configures the camera; onPause releases it.
 */
package com.pelvavio.splitcam;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvavio.lib.Capture;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Camera screen that captures photos and opens {@link EditActivity} on the result. */
public class CamActivity extends BaseActivity implements OnClickListener, OnTouchListener, ErrorCallback, AutoFocusCallback, FrameListener {

    /**
     * Receives the JPEG bytes of each shot. Non-empty data is stored through Capture.setJpeg on a
     * new thread, tagged with the stage it was taken in, and the UI work (onPictureStored, hiding
     * progress, re-enabling shoot) is posted back to the UI thread. Empty or null data shows an
     * error and ends the whole run.
     */
    public class JpegPictureCallback implements PictureCallback {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            boolean saving = false;
            if ( data != null && data.length != 0 ) {
                saving = true;
                // Copied before the worker thread starts, because onPictureStored advances
                // countdownStage. The worker and onPictureStored must both see the stage this
                // picture was taken in.
                final int stage = countdownStage;
                new Thread(new Runnable() {
                    @Override public void run() {
                        Capture.setJpeg(data, stage);
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                onPictureStored(stage);
                                progressView.setVisibility(View.GONE);
                                shootButton.setEnabled(true);
                            }
                        });
                    }
                }).start();
            } else {
                showToast(R.string.msg_save_error);
                cancelCountdown();
                setControlsMode(false);
            }
            // Runs in both branches, since the legacy camera stops its preview after takePicture
            // and the next shot needs it running.
            CamActivity.this.camera.startPreview();
            // While saving, capturing and the progress view stay as they are until the worker's UI
            // runnable clears them, so shoot presses remain blocked during the save.
            if ( !saving ) {
                capturing = false;
                progressView.setVisibility(View.GONE);
                shootButton.setEnabled(true);
            }
        }
    }

    /**
     * Passed in the postview slot of takePicture, with the raw slot left null; it ignores the
     * data.
     */
    public class RawPictureCallback implements PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    }

    /**
     * Shutter callback handed to takePicture; it does nothing on shutter.
     */
    public class ShutterListener implements ShutterCallback {
        @Override
        public void onShutter() {
        }
    }

    /**
     * One-second tick of the self-timer. The Timer thread only posts to the UI thread, so
     * countdownRemaining and the run state are changed only there. With the 15-second choice the
     * text shows 14 down to 1, the tick sound plays at 5 to 1 while no picture is in progress, and
     * the tick that reaches 0 takes the picture.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable(){
                public void run(){
                    countdownRemaining--;
                    if ( countdownRemaining <= 0 ) {
                        // This cancel() belongs to the enclosing TimerTask and stops further
                        // ticks. The Timer itself stays in countdownTimer, so canShoot keeps
                        // refusing until cancelCountdown runs; a picture that cannot be taken
                        // ends the run.
                        cancel();
                        if ( !takePhotoOrFocus() ) {
                            cancelCountdown();
                            setControlsMode(false);
                        }
                    } else {
                        if ( countdownRemaining <= 5 && !capturing )
                            Capture.play("tick");
                        // countdownStage 0 selects the first-shot text and 1 the second-shot text.
                        showTimerText(1 + countdownStage, countdownRemaining);
                    }
                }
            });
        }
    }

    /**
     * Static, so Capture.onCreate runs once per process even when the activity is recreated.
     */
    static boolean captureNeedsCreate = true;
    static String[] allPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    static String[] cameraPermissions = { Manifest.permission.CAMERA };
    /**
     * From Android Q on only the camera permission is needed; older versions also ask for
     * external-storage write access.
     */
    static String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? cameraPermissions : allPermissions;
    /**
     * Countdown lengths in seconds, since CountdownTask ticks every 1000 ms; indexed by
     * timerIndex, whose default 1 selects 15 seconds.
     */
    static final int timerDurations[] = { 5, 15, 30 };
    /**
     * Parallel to flashIconIds and indexed by flashModeIndex; cycleFlashMode walks auto, on, off
     * and back to auto.
     */
    static final String flashModeNames[] = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
    static final int flashIconIds[] = { R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off };

    /**
     * Set after setupViews has run in onResume, so views and the Capture setup are not rebuilt on
     * later resumes.
     */
    boolean initialized = false;
    
    JpegPictureCallback jpegCallback;
    RawPictureCallback rawCallback;
    ShutterListener shutterCallback;

    SplitSettings captureParams = new SplitSettings();

    /**
     * inCaptureRun holds from shoot or startTimer until setControlsMode(false); autoFocusing spans
     * an autoFocus request until onAutoFocus; launchingEditor blocks clicks and keeps onPause from
     * resetting Capture until the next onResume; capturing spans takePicture until the picture is
     * stored or the run fails.
     */
    boolean 
    inCaptureRun,
    autoFocusing,
    launchingEditor,
    capturing;
    
    Camera camera;
    PreviewView previewView;
    CaptureSurfaceView overlayView;
    FrameLayout previewContainer;
    View timerView, progressView;
    TextView helpText;
    Handler handler;
    Timer countdownTimer;

    /**
     * countdownStage is 0 before the first picture of a run is stored and 1 after it. The camera
     * ids stay -1 when no camera faces that way. sliderValue is the percentage set by onTouch, and
     * errorCode is read once by showDialog("error") and then cleared.
     */
    int countdownRemaining,
    countdownStage,
    timerIndex = 1,
    frontCameraId = -1,
    backCameraId = -1,
    currentCameraId,
    flashModeIndex,
    sliderValue = SplitSettings.DEFAULT_VALUE,
    orientation,
    launchCount,
    resumeFailures,
    errorCode;
    
    /**
     * cameraRunning becomes true only once onResume finds every required permission, and onPause
     * does nothing before that. The flash and focus flags are recomputed by configureCamera for
     * each opened camera.
     */
    boolean permissionExplained, cameraRunning, autoFocusSupported, continuousFocusSupported, flashSupported;
    
    Button shootButton, flashButton, switchCamButton, orientationButton, cancelButton, timerButton, infoButton;

    /**
     * Chosen by configureCamera; frameByteSize is the size of one NV21 preview frame, handed to
     * PreviewView together with previewSize.
     */
    Camera.Size previewSize;
    int frameByteSize;

    String lastPath;

    BillingManager billingManager;
    
    /**
     * Builds the settings popup anchored on the info button. The ad-settings item is hidden unless
     * ConsentManager reports that consent is required; each of the three known items logs its
     * name, and other ids return without logging.
     */
    void showMenu() {
        PopupMenu menu = new PopupMenu(this, infoButton);
        menu.getMenuInflater().inflate(R.menu.settings, menu.getMenu());
        MenuItem item = menu.getMenu().findItem(R.id.ad_settings);
        final ConsentManager cmgr = ConsentManager.getInstance();
        if ( !cmgr.isConsentRequired() )
            item.setVisible(false);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(final MenuItem item) {
                String name = null;
                switch (item.getItemId()) {
                case R.id.about:
                    name = "about";
                    InfoDialog.showAbout(CamActivity.this);
                    break;
                case R.id.privacy:
                    name = "privacy";
                    String url = getResources().getString(R.string.url_privacy);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    break;
                case R.id.ad_settings:
                    name = "ad_settings";
                    cmgr.showConsentForm(CamActivity.this, null);
                    break;
                default:
                    return true;
                }
                logButtonEvent(name);
                return true;
            }
        });
        menu.show();
    }
    
    /**
     * Back is ignored while a picture is being taken. A visible countdown cancels the whole timed
     * run, a manual run waiting for its second picture is aborted, and otherwise normal back
     * handling applies.
     */
    @Override public void onBackPressed() {
        if ( capturing )
            return;
        if ( timerView.getVisibility() == View.VISIBLE )
            cancelCapture();
        else if ( inCaptureRun && countdownStage == 1 )
            abortCapture();
        else
            super.onBackPressed();
    }

    @Override public void onAutoFocus(boolean success, Camera camera) {
        autoFocusing = false;
        // The picture is taken only inside a capture run; shoot sets inCaptureRun before autofocus
        // can start. If the picture cannot be taken, the countdown and the controls are reset.
        if ( inCaptureRun && !takePicture() ) {
            cancelCountdown();
            setControlsMode(false);
        }
    }

    /**
     * Stops the timer, resets Capture and leaves run mode; used by the stop-timer button and by
     * back during a countdown.
     */
    void cancelCapture() {
        cancelCountdown();
        Capture.reset();
        setControlsMode(false);
    }
    
    /**
     * Advances flashModeIndex with wrap-around (index 2 goes back to 0), updates the button icon
     * and applies the mode. Any exception is logged and otherwise ignored.
     */
    void cycleFlashMode() {
        try {
            Camera.Parameters cparams = camera.getParameters();
            if ( cparams != null ) {
                Resources res = getResources();
                if ( ++flashModeIndex >= flashModeNames.length )
                    flashModeIndex = 0;
                cparams.setFlashMode(flashModeNames[flashModeIndex]);
                flashButton.setBackgroundDrawable(res.getDrawable(flashIconIds[flashModeIndex]));
                camera.setParameters(cparams);
            }
        } catch ( Exception ex ) {
            Log.e("CamActivity", "setFlashMode", ex);
        }
    }

    /**
     * Ignored without a camera, during a shot or while the editor is opening. The while(true) loop
     * only gives break a target: shoot, cancel and stop-timer act even inside a run and return
     * unlogged, the other buttons are refused during a run, and those that act break out to
     * logButtonEvent.
     */
    @Override public void onClick(View v) {
        if ( camera == null || capturing || launchingEditor )
            return;
        String name = null;
        int vid = v.getId();
        while ( true ) {
            if ( vid == R.id.shoot ) {
                // canShoot refuses while a timer exists, while autofocus is pending, or mid-run
                // unless the second picture is due.
                if ( canShoot() )
                    shoot();
                return;
            } else if ( vid == R.id.cancel ) {
                abortCapture();
                return;
            } else if ( vid == R.id.stop_timer ) {
                cancelCapture();
                return;
            } 
            if ( inCaptureRun )
                return;
            if ( vid == R.id.timer ) {
                name = "timer";
                showDialog("timer");
            } else if ( vid == R.id.flash ) {
                if ( flashSupported ) {
                    cycleFlashMode();
                    name = "flash";
                } else
                    return;
            } else if ( vid == R.id.switch_cam ) {
                name = "switch_cam";
                // Toggles between the first front and first back camera; the button is only shown
                // when both exist. From any id other than the front one it goes to the front
                // camera.
                if ( currentCameraId == frontCameraId )
                    currentCameraId = backCameraId;
                else
                    currentCameraId = frontCameraId;
                restartCamera();
            } else if ( vid == R.id.ori ) {
                toggleOrientation();
                name = "ori";
            } else if ( vid == R.id.info ) {
                showMenu();
                return;
            } else
                return;
            break;
        }
        logButtonEvent(name);
    }

    /**
     * The preview square is recomputed for the new configuration.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeContainers();
    }
    
    /**
     * Restores the user choices written by onSaveInstanceState under the same keys, then wires the
     * buttons to onClick. Camera and Capture setup waits for onResume, after permissions are
     * checked.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        if ( savedInstanceState != null ) {
            lastPath = savedInstanceState.getString("lastPath");
            currentCameraId = savedInstanceState.getInt("camId");
            flashModeIndex = savedInstanceState.getInt("flashMode");
            sliderValue = savedInstanceState.getInt("value");
            orientation = savedInstanceState.getInt("ori");
            timerIndex = savedInstanceState.getInt("timerSel");
        }
        handler = new Handler();
        jpegCallback = new JpegPictureCallback();
        rawCallback = new RawPictureCallback();
        shutterCallback = new ShutterListener();
        shootButton = findButton(R.id.shoot);
        flashButton = findButton(R.id.flash);
        // The flash icon follows a restored flashModeIndex.
        flashButton.setBackgroundDrawable(getResources().getDrawable(flashIconIds[flashModeIndex]));
        switchCamButton = findButton(R.id.switch_cam);
        orientationButton = findButton(R.id.ori);
        cancelButton = findButton(R.id.cancel);
        timerButton = findButton(R.id.timer);
        // Only registered as a click target; onClick recognises it by id.
        findButton(R.id.stop_timer);
        infoButton = findButton(R.id.info);
        timerView = findViewById(R.id.timer_view);
        helpText = findViewById(R.id.help);
        progressView = findViewById(R.id.progress);
        previewContainer = findViewById(R.id.preview_container);
        billingManager = new BillingManager(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        billingManager.disconnect();
    }

    /**
     * Discards the Capture state and leaves run mode if a run is active. Unlike cancelCapture it
     * leaves countdownTimer untouched.
     */
    void abortCapture() {
        Capture.reset();
        if ( inCaptureRun )
            setControlsMode(false);
    }
    
    /**
     * Any existing countdownTimer blocks a manual shot, including one kept after its task has
     * ended. Inside a run only the second picture may be shot by hand, and not while one is in
     * progress; outside a run a pending autofocus blocks.
     */
    boolean canShoot() {
        if ( countdownTimer != null )
            return false;
        if ( inCaptureRun )
            return countdownStage == 1 && !capturing;
        return !autoFocusing;
    }

    /**
     * Timer.cancel stops every task scheduled on it; nulling the field is what lets canShoot
     * accept shots again.
     */
    void cancelCountdown() {
        if ( countdownTimer != null ) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Reads the camera's capabilities into the support flags and applies flash mode, preview size,
     * NV21 format, focus mode and picture size in one setParameters call. Flash counts as
     * supported only when auto, on and off are all offered, since cycleFlashMode uses all three.
     * Continuous-video focus is preferred; it sets both focus flags, which makes tryAutoFocus skip
     * explicit focusing.
     */
    private void configureCamera() {
        Camera.Parameters cparams = camera.getParameters();
        flashSupported = false;
        autoFocusSupported = continuousFocusSupported = false;
        List<String> modes = cparams.getSupportedFlashModes();
        if ( modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF) && modes.contains(Camera.Parameters.FLASH_MODE_AUTO) && modes.contains(Camera.Parameters.FLASH_MODE_ON) ) {
            flashSupported = true;
            cparams.setFlashMode(flashModeNames[flashModeIndex]);
        }
        previewSize = choosePreviewSize(cparams);
        cparams.setPreviewSize(previewSize.width, previewSize.height);
        cparams.setPreviewFormat(ImageFormat.NV21);
        List<String> fmodes = cparams.getSupportedFocusModes();
        if ( fmodes != null ) {
            if ( fmodes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
                autoFocusSupported = continuousFocusSupported = true;
                cparams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if ( fmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {
                autoFocusSupported = true;
                cparams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // The picture size is matched to this preview aspect ratio; for example 960x720 gives
        // 1.333.
        float previewAr = (float)previewSize.width / previewSize.height;
        Camera.Size pictureSize = choosePictureSize(cparams, previewAr);
        cparams.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(cparams);
        // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1280*720*12/8 = 1382400 bytes
        // per frame.
        int bpp = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        frameByteSize = (previewSize.width * previewSize.height * bpp) / 8;
    }

    /**
     * Picks the tallest supported size whose height fits maxDimension, breaking ties by smaller
     * area, among sizes at least 1.3 times as wide as tall (4:3 and 16:9 qualify, square does
     * not). maxDimension is 110% of the short screen side, capped at 1080: on a 720-pixel-wide
     * screen it is 792, so from 1920x1080, 1280x720 and 960x720 the result is 960x720.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters cparams) {
        List<Camera.Size> sizes = cparams.getSupportedPreviewSizes();
        // Camera.Size is an inner class of Camera, hence camera.new. A height of 0 in chosen means
        // no size has been picked yet.
        Camera.Size chosen = camera.new Size(0, 0), largest = camera.new Size(0, 0);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        final float lowestAr = 1.3F;
        final int capPercent = 110;
        int maxDimension = Math.min(Math.min(metrics.widthPixels, metrics.heightPixels) * capPercent / 100, 1080);
        int minArea = Integer.MAX_VALUE, maxArea = 0;
        for ( Camera.Size s : sizes ) {
            if ( (float)s.width / s.height < lowestAr )
                continue;
            int area = s.width * s.height;
            if ( area > maxArea ) {
                maxArea = area;
                largest = s;
            }
            // The second test takes a same-height size with a smaller area; minArea holds the area
            // of the current pick only.
            if ( (s.height > chosen.height && s.height <= maxDimension) || (s.height == chosen.height && area < minArea) ) {
                chosen = s;
                minArea = area;
            }
        }
        // A height still 0 means no size fitted maxDimension, so the largest-area qualifying size
        // is used instead.
        return chosen.height == 0 ? largest: chosen;
    }
    
    /**
     * Returns the tallest picture size whose aspect ratio is within 0.1 of the preview's, and the
     * MAX_VALUE sentinel makes the first matching size accepted unconditionally. With a 1.333
     * preview, 4000x3000 and 1600x1200 match and 4000x3000 wins, while 4000x2250 (1.778) is
     * skipped. Without a match it falls back to the last size at least as wide and as tall as the
     * fallback kept before it.
     */
    private Camera.Size choosePictureSize(Camera.Parameters cparams, float previewAr) {
        List<Camera.Size> pictureSizes = cparams.getSupportedPictureSizes();
        Camera.Size maxSize = camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Camera.Size largest = camera.new Size(0, 0);
        final float arTolerance = 0.1F;
        for ( Camera.Size s: pictureSizes ) {
            float ar = (float)s.width / s.height;
            if ( (maxSize.width == Integer.MAX_VALUE || s.height > maxSize.height) && ar <= previewAr + arTolerance && ar >= previewAr - arTolerance ) {
                maxSize = s;
            }
            if ( s.width >= largest.width && s.height >= largest.height )
                largest = s;
        }
        return maxSize.width == Integer.MAX_VALUE ? largest: maxSize;
    }

    /**
     * Does nothing when no fragment with that tag is present.
     */
    void dismissDialog(String tag) {
        DialogFragment df = (DialogFragment)getFragmentManager().findFragmentByTag(tag);
        if ( df != null )
            df.dismissAllowingStateLoss();
    }
    
    /**
     * Every button found this way routes its clicks to onClick.
     */
    Button findButton(int id) {
        Button button = findViewById(id);
        button.setOnClickListener(this);
        return button;
    }
    
    /**
     * Closing the permission-error dialog ends the activity; closing the explanation dialog starts
     * the permission request, continuing the flow begun in onResume.
     */
    @Override void onDialogDismissed(String tag) {
        super.onDialogDismissed(tag);
        if ( tag == "dlgPermError" )
            finish();
        else if ( tag == "dlgPermExplain" )
        	requestPermissions();
    }

    /**
     * Runs on the first resume that has permissions. A restored or default camera id that matches
     * neither found camera is replaced, back camera first, and the preview view and the overlay
     * are added to the preview container.
     */
    void setupViews() {
        if ( captureNeedsCreate ) {
            Capture.onCreate(getCamApplication(), getAssets(), "", "");
            captureNeedsCreate = false;
        }
        // Capture receives the restored slider value and orientation before the preview starts.
        pushCaptureParams();
        isDefaultOrientation();
        findCameras();
        if ( backCameraId >= 0 && frontCameraId >= 0 )
            switchCamButton.setVisibility(View.VISIBLE);
        if ( currentCameraId != backCameraId && currentCameraId != frontCameraId ) {
            if ( backCameraId >= 0 )
                currentCameraId = backCameraId;
            else if ( frontCameraId >= 0 )
                currentCameraId = frontCameraId;
        } 
        previewView = new PreviewView(this, this);
        previewContainer.addView(previewView);
        previewView.setOnClickListener(this);
        // onTouch is attached to the overlay, while the preview view only gets the click listener.
        overlayView = new CaptureSurfaceView(this, new CaptureRenderer(0));
        overlayView.setOnTouchListener(this);
        previewContainer.addView(overlayView);
        requestInterstitial();
        loadBanner();
    }

    /**
     * Camera errors are always logged; only during a capture run is the user told and the run
     * ended.
     */
    @Override public void onError(int error, Camera camera) {
        Log.e("CamActivity", String.format("Camera error %d", error));
        if ( inCaptureRun ) {
            showToast(R.string.msg_save_error);
            cancelCountdown();
            setControlsMode(false);
        }
    }

    /**
     * shot 2 selects the second-shot format and any other value the first; countdown fills the
     * format's placeholder.
     */
    void showTimerText(int shot, int countdown) {
        TextView text = findViewById(R.id.timer_text);
        Resources res = getResources();
        int resId = shot == 2 ? R.string.timer_text_format_2: R.string.timer_text_format_1;
        text.setText(String.format(res.getString(resId), countdown));
    }
    
    /**
     * Called through FrameListener; asks the overlay to render again and redraws the shoot button.
     */
    @Override public void onFrame() {
        overlayView.requestRender();
        shootButton.postInvalidate();
    }

    /**
     * Used by the countdown. The second picture is taken straight away; the first tries autofocus,
     * whose callback then takes the picture, and falls back to taking it at once. Returns false
     * only when takePicture failed.
     */
    boolean takePhotoOrFocus() {
        if ( countdownStage == 1 || !tryAutoFocus() )
            return takePicture();
        return true;
    }

    /**
     * capturing is set before the call so clicks and back are ignored until the JPEG is handled.
     * On failure it stays true and false is returned; each caller then calls
     * setControlsMode(false), which clears it.
     */
    boolean takePicture() {
        capturing = true;
        try {
            // The raw slot is null and rawCallback fills the postview slot.
            camera.takePicture(shutterCallback, null, rawCallback, jpegCallback);
            progressView.setVisibility(View.VISIBLE);
            shootButton.setEnabled(false);
            return true;
        } catch ( Exception ex ) {
        }
        return false;
    }

    /**
     * Keeps the first back-facing and the first front-facing index; the initial -1 values remain
     * when none is found.
     */
    void findCameras() {
        for ( int i = 0, ln = Camera.getNumberOfCameras(); i < ln; ++i ) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if ( info.facing == CameraInfo.CAMERA_FACING_BACK && backCameraId < 0 )
                backCameraId = i;
            if ( info.facing == CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0 )
                frontCameraId = i;
        }
    }
    
    /**
     * Opens currentCameraId; a failure is logged and yields null, which startPreview turns into
     * the error dialog.
     */
    Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open(currentCameraId);
        } catch ( Exception ex ) {
            Log.e("CamActivity", "Camera.open", ex);
        }
        return c;
    }

    /**
     * True when the display's natural orientation is landscape: at rotation 0 or 180 the screen is
     * at least as wide as tall, or at 90 or 270 it is at most as wide as tall.
     */
    boolean isDefaultOrientation() {
        final int rot = getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int dispWidth = dm.widthPixels;
        final int dispHeight = dm.heightPixels;
        final boolean ls = dispWidth >= dispHeight;
        return (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && ls || (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && dispWidth <= dispHeight;
    }

    /**
     * True for a back camera mounted at 270 degrees or a front camera at 90; the result flips
     * computeRotation and is passed to the editor as the rotated extra.
     */
    boolean isRotated(int cid) {
        CameraInfo inf = new CameraInfo();
        Camera.getCameraInfo(cid, inf);
        return inf.facing == CameraInfo.CAMERA_FACING_BACK && inf.orientation == 270 || inf.facing == CameraInfo.CAMERA_FACING_FRONT && inf.orientation == 90;
    }
    
    /**
     * True if the system suggests a rationale for any required permission; onResume uses it to
     * choose between a direct request and the explanation dialog.
     */
    boolean shouldShowRationale() {
        for ( String p: requiredPermissions ) {
        	if ( ActivityCompat.shouldShowRequestPermissionRationale(this, p) )
        		return true;
        }
        return false;
    }

    boolean hasPermission(String perm) {
    	return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every permission needed on this API level is granted.
     */
    boolean hasAllPermissions() {
    	for ( String perm: requiredPermissions ) {
    		if ( !hasPermission(perm) )
    			return false;
    	}
    	return true;
    }

    @Override public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Marks the rating prompt as done so onResume stops offering the rate dialog.
     */
    void markRatePrompted() {
        userPrefs.setRatingRequested(true);
    }
    
    /**
     * Does nothing unless a permitted onResume started the camera. Otherwise it stops the
     * countdown and releases the camera. Capture.reset is skipped while the editor is opening and
     * runs on every other pause.
     */
    @Override protected void onPause() {
        super.onPause();
        if ( !cameraRunning )
            return;
        cancelCountdown();
        releaseCamera();
        Capture.onPause();
        overlayView.onPause();
        if ( !launchingEditor )
            Capture.reset();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * Tells Capture the camera is gone (0, against the 1 sent by startPreview), detaches it from
     * the preview view, then releases it; a second call finds camera null and skips the release.
     */
    void releaseCamera() {
        Capture.camera(0);
        if ( previewView != null )
            previewView.releaseCamera();
        if ( camera != null ) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Opening the store page also counts as having asked for a rating.
     */
    void openMarketPage() {
        String url;
        userPrefs.setRatingRequested(true);
        Resources res = getResources();
        url = res.getString(R.string.market_url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Requests the full required list with request code 0. onRequestPermissionsResult only defers
     * to the base class, so the outcome is checked again in onResume.
     */
    void requestPermissions() {
        List<String> nperms = new ArrayList<String>(2);
        for ( String perm: requiredPermissions ) {
        	if ( !hasPermission(perm) )
        		nperms.add(perm);
        }
        ActivityCompat.requestPermissions(this, requiredPermissions, 0);
    }
    
    /**
     * Makes the preview container a square whose side is the screen width or, if smaller, the
     * height left after the bottom controls, the banner and a minimum status-bar height. A
     * 1080x2340 screen with 400, 150 and 72 pixels taken leaves 1718, so the square is 1080x1080.
     * The centre overlay container gets the same size, and any exception, such as an unexpected
     * layout params type, is only logged.
     */
    void resizeContainers() {
        try {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)previewContainer.getLayoutParams();
            RelativeLayout bcont = findViewById(R.id.banner_container);
            RelativeLayout.LayoutParams brlp = (RelativeLayout.LayoutParams)bcont.getLayoutParams();
            RelativeLayout.LayoutParams btlp = (RelativeLayout.LayoutParams)findViewById(R.id.bottom_container).getLayoutParams();
            int extra = (int)getResources().getDimension(R.dimen.min_status_bar_height);
            int avheight = displayMetrics.heightPixels - btlp.height - brlp.height - extra;
            if ( avheight >= displayMetrics.widthPixels ) {
                flp.width = displayMetrics.widthPixels;
                flp.height = displayMetrics.widthPixels;
            } else {
                flp.width = avheight;
                flp.height = avheight;
            }
            previewContainer.setLayoutParams(flp);
            flp = (FrameLayout.LayoutParams) findViewById(R.id.center_overlay_container).getLayoutParams();
            flp.width = previewContainer.getLayoutParams().width;
            flp.height = previewContainer.getLayoutParams().height;
            findViewById(R.id.center_overlay_container).setLayoutParams(flp);
        } catch ( Exception ex ) {
            Log.e("CamActivity", "resizeContainers", ex);        
        }
    }
    
    /**
     * startPreview is posted to the handler, so the new camera opens on a later main-loop pass,
     * after the old one has been released.
     */
    void restartCamera() {
        releaseCamera();
        handler.post(new Runnable(){
            public void run(){
                startPreview();
            }
        });	
    }

    @Override public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Without all permissions the screen stays idle and resumeFailures counts such resumes; the
     * third one shows the error dialog that finishes the activity. Before that, a request is made
     * directly unless a rationale is due. A rationale is shown once as an explanation dialog whose
     * dismissal requests again, and a later rationale case goes to the error dialog.
     */
    @Override protected void onResume() {
        super.onResume();
        if ( !hasAllPermissions() ) {
            resumeFailures++;
        	if ( resumeFailures >= 3 ) {
        		logError("err_perm_1");
                showPermError();
        	} else if ( !shouldShowRationale() )
        		requestPermissions();
        	else if ( !permissionExplained ) {
    			showPermExplain();
    			permissionExplained = true;
    			return;
    		} else {
        		logError("err_perm_2");
                showPermError();
        	}
            return;
        }
        // Past the check, the camera and Capture are restarted, and any leftover run, timer dialog
        // or progress view from before the pause is cleared.
        cameraRunning = true;
        if ( !initialized ) {
            setupViews();
            initialized = true;
        }
        launchingEditor = false;
        dismissDialog("timer");
        progressView.setVisibility(View.GONE);
        Capture.reset();
        setControlsMode(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overlayView.onResume();
        startPreview();
        Capture.onResume();
        // Every 20th session counted in onStart (20, 40, 60, ...) offers the rate dialog until a
        // rating has been requested; otherwise an interstitial is tried, and if none is shown
        // setAdsEnabled(false) is called.
        if ( launchCount > 0 && !userPrefs.isRatingRequested() && (launchCount % 20) == 0 )
            showDialog("rate");
        else if ( !tryShowInterstitial() )
            setAdsEnabled(false);
    }

    /**
     * Keys match the ones read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lastPath", lastPath);
        outState.putInt("camId", currentCameraId);
        outState.putInt("flashMode", flashModeIndex);
        outState.putInt("value", sliderValue);
        outState.putInt("ori", orientation);
        outState.putInt("timerSel", timerIndex);
    }

    /**
     * Creates the dialog for a known tag and shows it under that tag, so dismissDialog can find it
     * later; unknown tags show nothing. The error dialog gets errorCode, which is then cleared to
     * 0.
     */
    void showDialog(String tag) {
        Bundle args = null;
        DialogFragment dialog = null;
        if ( tag == "rate" )
            dialog = new RateDialogFragment();
        else if ( tag == "timer" ) {
            dialog = new TimerDialogFragment();
            args = new Bundle();
            args.putInt("sel", timerIndex);
        } else if ( tag == "error" ) {
            dialog = new ErrorDialogFragment();
            args = new Bundle();
            args.putInt("error", errorCode);
            errorCode = 0;
        } else if ( tag == "info" )
            dialog = new InfoDialog();
        if ( dialog != null ) {
            if ( args != null )
                dialog.setArguments(args);
            dialog.show(getFragmentManager(), tag);
        }
    }

    void showPermError() {
        showSettingsMessage("dlgPermError", R.string.msg_err_perm_error);
    }

    /**
     * Android Q and later get the camera-only explanation text.
     */
    void showPermExplain() {
    	showMessage("dlgPermExplain", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.msg_err_perm_explain_new : R.string.msg_err_perm_explain_old);
    }

    /**
     * Each start increments the stored session count that onResume uses for the rate prompt.
     */
    @Override public void onStart() {
        super.onStart();
        launchCount = userPrefs.incrementSessionCount();
    }

    @Override public void onStop() {
        super.onStop();
    }

    /**
     * launchingEditor stays true until the next onResume, blocking clicks and keeping onPause from
     * resetting Capture. The extras carry the split value and orientation, a flip flag for the
     * front camera and the camera's rotated flag.
     */
    void openEditor() {
        launchingEditor = true;
        Intent intent = new Intent(this, EditActivity.class);
        Bundle args = new Bundle();
        args.putInt("value", sliderValue);
        args.putInt("ori", orientation);
        args.putBoolean("flip", currentCameraId == frontCameraId);
        args.putBoolean("rotated", isRotated(currentCameraId));
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * The front camera gives 270 and any other 90, and a rotated camera gets 360 minus that. For
     * example, a back camera mounted at 270 yields 360 - 90 = 270.
     */
    int computeRotation() {
        int rot = currentCameraId == frontCameraId ? 270: 90;
        if ( isRotated(currentCameraId) )
            rot = 360 - rot;
        return rot;
    }
    
    /**
     * Opens and configures currentCameraId, then hands it to the preview view, mirrored for the
     * front camera. Failure to open sets errorCode -10 and shows the error dialog, leaving camera
     * null so onClick and onTouch ignore input. Exceptions after configuration are only logged.
     */
    void startPreview() {
        camera = openCamera();
        if ( camera == null ) {
            errorCode = -10;
            showDialog("error");
            return;
        }
        configureCamera();
        camera.setErrorCallback(this);
        flashButton.setVisibility(flashSupported ? View.VISIBLE: View.GONE);
        resizeContainers();
        try {
            previewView.setMirror(currentCameraId == frontCameraId);
            previewView.setRotation(computeRotation());
            previewView.setCamera(camera, frameByteSize, previewSize);
            Capture.reset();
            Capture.camera(1);
        } catch ( Exception ex ) {
            Log.e("CamActivity", "Unable to start camera preview", ex);
        }
    }

    /**
     * Rebuilds the shared SplitSettings from the current slider and orientation with blend 0 and
     * passes it to Capture; called in setup, on each handled touch and on each orientation toggle.
     */
    void pushCaptureParams() {
        captureParams.mValue = sliderValue;
        captureParams.mOri = orientation;
        captureParams.mBlend = 0;
        Capture.setParams(captureParams);
    }

    /**
     * Maps the touch to a percentage along the axis: x for HORIZONTAL and y for VERTICAL, clamped
     * to keep a 48dp margin at each end. With a 1080-pixel-wide view at 480 dpi, controlSize is
     * 48*480/160 = 144 and size is 936, so x = 540 gives 540*100/1080 = 50. For any other
     * orientation p becomes controlSize and size 0, giving 100.
     */
    @Override public boolean onTouch(View v, MotionEvent me) {
        if ( camera == null || inCaptureRun )
            return false;
        final int controlSize = (48 * displayMetrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
        int size = 0, p = (int)(me.getY() + 0.5F);
        if ( orientation == SplitSettings.HORIZONTAL ) {
            size = previewView.getWidth() - controlSize;
            p = (int)(me.getX() + 0.5F);
        } else if ( orientation == SplitSettings.VERTICAL )
            size = previewView.getHeight() - controlSize;
        else
            p = 0;
        if ( p < controlSize )
            p = controlSize;
        else if ( p > size )
            p = size;
        sliderValue = p * 100 / (size + controlSize);
        pushCaptureParams();
        return true;
    }

    /**
     * Starts a run or takes its second picture. A new run enters run mode first, then either
     * starts autofocus, with the picture following in onAutoFocus, or takes the picture at once.
     * When neither path starts, the run is reset; in a run at stage 0 it returns without changes.
     */
    void shoot() {
        cancelButton.setVisibility(View.GONE);
        if ( inCaptureRun && countdownStage == 1 ) {
            if ( takePicture() )
                return;
        } else if ( !inCaptureRun ) {
            setControlsMode(true);
            if ( tryAutoFocus() || takePicture() )
                return;
        } else
            return;
        setControlsMode(false);
    }

    void onPictureStored(int stage) {
        // After the first picture, countdownStage moves to 1. After the second one (stage == 1),
        // the editor is opened.
        if ( countdownStage == 0 ) {
            // A non-null countdownTimer means the run is timed, so the same Timer gets a fresh
            // CountdownTask for the second shot, starting from the selected duration. A manual run
            // shows the cancel button instead.
            if ( countdownTimer != null ) {
                countdownRemaining = timerDurations[timerIndex];
                countdownTimer.scheduleAtFixedRate(new CountdownTask(), 1000L, 1000L);
                showTimerText(2, countdownRemaining);
            } else
                cancelButton.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.VISIBLE);
            ++countdownStage;
        } else if ( stage == 1 ) {
            helpText.setVisibility(View.GONE);
            openEditor();
        }
        // Cleared here on the UI thread after the stage has advanced, so canShoot accepts the
        // second shot only from now on.
        capturing = false;
    }

    /**
     * countdownStage returns to 0 both on entering and on leaving run mode. Leaving also hides the
     * timer, help and cancel views and clears capturing; entering only hides the timer button.
     */
    void setControlsMode(boolean enabled) {
        countdownStage = 0;
        inCaptureRun = enabled;
        if ( enabled )
            timerButton.setVisibility(View.GONE);
        else {
            timerView.setVisibility(View.GONE);
            helpText.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            timerButton.setVisibility(View.VISIBLE);
            capturing = false;
        }
    }

    /**
     * Starts a timed run with duration index sel. The choice is logged even when canShoot refuses,
     * and out-of-range indices are ignored. The first tick comes one second later on the UI
     * thread, after setControlsMode(true) has set countdownStage to 0.
     */
    void startTimer(int sel) {
        logButtonEvent(String.format("timer_time_%d", sel));
        if ( !canShoot() )
            return;
        if ( sel >= 0 && sel < timerDurations.length ) {
            timerIndex = sel;
            cancelCountdown();
            countdownTimer = new Timer();
            countdownRemaining = timerDurations[sel];
            countdownTimer.scheduleAtFixedRate(new CountdownTask(), 1000L, 1000L);
            showTimerText(1, countdownRemaining);
            timerView.setVisibility(View.VISIBLE);
            setControlsMode(true);
        }
    }
    
    /**
     * Any value other than HORIZONTAL becomes HORIZONTAL. VERTICAL gets the landscape icon and
     * HORIZONTAL the portrait icon.
     */
    void toggleOrientation() {
        Resources res = getResources();
        int icon;
        if ( orientation == SplitSettings.HORIZONTAL ) {
            orientation = SplitSettings.VERTICAL;
            icon = R.drawable.landscape;
        } else {
            orientation = SplitSettings.HORIZONTAL;
            icon = R.drawable.portrait;
        }
        orientationButton.setBackgroundDrawable(res.getDrawable(icon));
        pushCaptureParams();
    }

    /**
     * Explicit autofocus is used only in plain auto mode, one request at a time. Continuous focus
     * or no autofocus returns false so the caller shoots directly. True means onAutoFocus will
     * follow and take the picture; an autoFocus call that throws is logged and returns false.
     */
    boolean tryAutoFocus() {
        if ( autoFocusSupported && !continuousFocusSupported && !autoFocusing ) {
            try {
                camera.autoFocus(this);
                autoFocusing = true;
            } catch ( Exception ex ) {
                Log.e("CamActivity", "Autofocus failed", ex);
                return false;
            }
            return true;
        }
        return false;
    }


}
