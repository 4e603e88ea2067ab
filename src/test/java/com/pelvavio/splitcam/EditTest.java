/*
 * Robolectric tests of the editor and the Saved screen. Each test starts from newDevice and
 * registers MediaStoreProvider under the "media" authority, so a save writes into a store the test
 * can read back. editor() reaches a real EditActivity the way a user does: red and blue pictures
 * are taken on the camera screen and the editor intent it starts is followed. Tests then set the
 * split, blend and filter, recreate, save and check the stored JPEG's size, colors and MediaStore
 * row, or press the Saved screen's share buttons.
 */
package com.pelvavio.splitcam;

import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvavio.host.MediaStoreProvider;
import com.pelvavio.host.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    @Before
    public void setUp() {
        newDevice(true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Two shots taken by hand on the camera screen, then the editor that they open. */
    static EditActivity editor() throws Exception {
        CamActivity cam = cameraScreen();
        ShadowCameraDevice.queuePicture(jpeg(Color.RED));
        ShadowCameraDevice.queuePicture(jpeg(Color.BLUE));
        cam.shootButton.performClick();
        shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
        idleUntil(() -> !cam.capturing);
        cam.shootButton.performClick();
        idleUntil(() -> cam.launchingEditor);
        // The editor gets the extras that CamActivityTest checks, with split 50.
        return follow(cam, EditActivity.class);
    }

    static BufferedImage read(InputStream in) throws Exception {
        // The stream is closed even when decoding throws; ImageIO.read gives null for data it
        // cannot decode.
        try (InputStream i = in) {
            return ImageIO.read(i);
        }
    }

    /** Job 11: touch, blend and filter set the split; they survive recreation, scrolled to. */
    @Test
    public void editorControlsSurviveRecreation() throws Exception {
        EditActivity edit = editor();
        LinearLayout items = edit.findViewById(R.id.filter_items);
        View item = items.getChildAt(0);
        assertTrue(item.isSelected());
        int width = edit.preview.getWidth();
        // A touch at a quarter of the width sets the split to 25, checked below.
        edit.preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 4f, 1, 0));
        // Each key press raises the bar by one key step; the loop stops at the first value of 40
        // or more, and the checks below expect exactly 40.
        while (edit.blendBar.getProgress() < 40)
            edit.blendBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The strip holds one item per filter.
        assertEquals(FilterList.filters.size(), items.getChildCount());
        items.getChildAt(3).performClick();
        assertTrue(items.getChildAt(3).isSelected());
        assertFalse(item.isSelected());
        assertEquals(25, edit.params.mValue);
        assertEquals(40, edit.params.mBlend);

        // last still points at this controller, which destroys the editor and builds a new one
        // from its saved state.
        last.recreate();
        idle();
        EditActivity again = (EditActivity) last.get();
        assertEquals(3, again.filter);
        assertEquals(25, again.params.mValue);
        assertEquals(40, again.blendBar.getProgress());
        LinearLayout strip = again.findViewById(R.id.filter_items);
        assertTrue(strip.getChildAt(3).isSelected());
        // If every item has child 0's width w, item 3 starts at 3w, so a scroll of 2w leaves item
        // 2 showing to its left.
        assertEquals(2 * strip.getChildAt(0).getWidth(), again.findViewById(R.id.filter_container).getScrollX());
    }

    /** Job 12: Save writes the joined image into MediaStore and opens the Saved screen. */
    @Test
    public void saveStoresTheJoinedPicture() throws Exception {
        EditActivity edit = editor();
        edit.saveButton.performClick();
        // Runs pending transactions so the progress dialog is already showing when checked.
        edit.getFragmentManager().executePendingTransactions();
        assertTrue(latestDialog() instanceof android.app.ProgressDialog && latestDialog().isShowing());
        // The editor finishes once the save is done and the Saved screen is started.
        idleUntil(() -> edit.isFinishing());
        assertFalse(latestDialog().isShowing());
        SavedActivity saved = follow(edit, SavedActivity.class);

        BufferedImage img = read(edit.getContentResolver().openInputStream(saved.imageUri));
        assertEquals(40, img.getWidth());
        // The samples sit at mid-height near each side, so with split 50 the left comes from the
        // red shot and the right from the blue one; the ranges allow for JPEG drift.
        Color left = new Color(img.getRGB(2, 15)), right = new Color(img.getRGB(37, 15));
        assertTrue(left.getRed() > 200 && left.getBlue() < 60);
        assertTrue(right.getBlue() > 200 && right.getRed() < 60);
        try (Cursor c = edit.getContentResolver().query(saved.imageUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // IS_PENDING of 0 means the row was published once writing ended.
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Images.Media.IS_PENDING)));
            // The name is 8 digits, an underscore, 6 digits and ".jpg".
            assertTrue(c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)).matches("\\d{8}_\\d{6}\\.jpg"));
        }
    }

    /** A save that Capture cannot make shows the error and stays in the editor. */
    @Test
    public void failedSaveShowsAToast() throws Exception {
        EditActivity edit = editor();
        com.pelvavio.lib.Capture.reset();
        edit.saveButton.performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // On failure the progress fragment is removed as well.
        assertNull(edit.getFragmentManager().findFragmentByTag("progress"));
    }

    /** Job 13: the preview shows; Share offers the image; Instagram sends it or says it is missing. */
    @Test
    public void savedScreenSharesTheImage() throws Exception {
        File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview.jpg");
        // A green 40-wide JPEG serves as the preview file given in the intent.
        java.nio.file.Files.write(preview.toPath(), jpeg(Color.GREEN));
        SavedActivity saved = start(SavedActivity.class, new Intent()
                .putExtra("uri", "content://media/7").putExtra("previewPath", preview.getPath()));
        Drawable shown = ((ImageView) saved.findViewById(R.id.image)).getDrawable();
        assertEquals(40, ((BitmapDrawable) shown).getBitmap().getWidth());

        saved.findViewById(R.id.share_any).performClick();
        // Share starts a chooser, and the send intent itself is inside EXTRA_INTENT.
        Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/7"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", share.getType());

        saved.findViewById(R.id.share_instagram).performClick();
        // While no activity resolves for the target package, only the toast appears and nothing is
        // started.
        assertEquals(string(R.string.no_instgram), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(saved).getNextStartedActivity());

        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "Share";
        // Registering this resolve info lets the package manager find the target app for an image
        // send.
        shadowOf(saved.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), instagram);
        saved.findViewById(R.id.share_instagram).performClick();
        share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner send intent is pinned to that package.
        assertEquals("com.instagram.android", share.getPackage());
    }
}
