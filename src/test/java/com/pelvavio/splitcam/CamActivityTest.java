/*
 * Robolectric tests of the camera screen. Each starts from newDevice with camera permission and
 * two cameras, and reaches CamActivity through AppRun's launch path. What a camera offers is
 * changed before launch with offer, which opens it, edits its parameters and releases it, so the
 * app later reads the edited values. Tests then press buttons, send touches, fire the shadow
 * camera's callbacks and drive the lifecycle, and read CamActivity's package-visible fields to
 * check permission handling, size choice, split and flash controls, the two-shot run, timers, the
 * info menu, the rating prompt, ads and billing.
 */
package com.pelvavio.splitcam;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelvavio.host.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;

@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

    @Before
    public void setUp() {
        newDevice(true);
    }

    static int drawableOf(View v) {
        // The resource id that the background drawable was inflated from tells which icon a button
        // shows.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static void touch(View v, float x, float y) {
        // Only an ACTION_DOWN is sent; the split is checked right after it, so no move or up event
        // follows.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static String timerText(CamActivity cam) {
        return ((TextView) cam.findViewById(R.id.timer_text)).getText().toString();
    }

    /** Job 3: asked; refused, then explained and asked again; refused again, sent to Settings. */
    @Test
    public void cameraPermissionIsAskedExplainedThenSentToSettings() {
        // Replaces setUp's grant with a denial, so the first launch has to ask.
        newDevice(false);
        CamActivity cam = launch();
        assertEquals(Manifest.permission.CAMERA, shadowOf(cam).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(cam.camera);

        // With the rationale flag on, the next resume shows the explanation dialog instead of
        // asking at once.
        shadowOf(cam.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The dialog appears only after this pause and resume, so the permission check runs again
        // on resume.
        last.pause().resume();
        idle();
        AlertDialog explain = latestDialog();
        assertEquals(string(R.string.msg_err_perm_explain_new), shadowOf(explain).getMessage());
        // The first request is kept so that assertNotSame can prove the positive button made a new
        // request.
        Object firstRequest = shadowOf(cam).getLastRequestedPermission();
        click(explain, BUTTON_POSITIVE);
        assertNotSame(firstRequest, shadowOf(cam).getLastRequestedPermission());

        // The permission is still denied after the second request, so this resume leads to the
        // error dialog, whose neutral button opens the app's details page in Settings and finishes
        // the screen.
        last.pause().resume();
        idle();
        AlertDialog error = latestDialog();
        assertEquals(string(R.string.msg_err_perm_error), shadowOf(error).getMessage());
        click(error, BUTTON_NEUTRAL);
        Intent settings = shadowOf(cam).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelvavio.splitcam", settings.getDataString());
        assertTrue(cam.isFinishing());
    }

    /** Job 4: the back camera opens with its sizes and modes chosen, and frames come back. */
    @Test
    public void previewOpensTheBackCameraWithSizesAndModes() {
        CamActivity cam = cameraScreen();
        // Id 0 is the back camera that newDevice registered.
        assertEquals(0, ShadowCameraDevice.getLastOpenedCameraId());
        Camera.Parameters p = cam.camera.getParameters();
        // The widths are those the app picks from the shadow camera's default size lists, since no
        // offer call changed them.
        assertEquals(320, p.getPreviewSize().width);
        assertEquals(800, p.getPictureSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, p.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertTrue(shadowOf(cam.camera).isPreviewing());

        // A buffer of exactly frameByteSize comes back in the added callback buffers, which shows
        // the app returns each frame buffer for reuse.
        byte[] frame = new byte[cam.frameByteSize];
        shadowOf(cam.camera).invokePreviewCallback(frame);
        assertTrue(shadowOf(cam.camera).getAddedCallbackBuffers().contains(frame));
    }

    @Test
    public void noCameraShowsTheErrorAndDismissCloses() {
        // With no camera registered, launch shows the not-available error, and its positive button
        // finishes the screen.
        ShadowCamera.clearCameraInfo();
        CamActivity cam = launch();
        AlertDialog error = latestDialog();
        assertEquals(string(R.string.msg_err_camera_not_available), shadowOf(error).getMessage());
        click(error, BUTTON_POSITIVE);
        assertTrue(cam.isFinishing());
    }

    /** Changes what a camera offers before the app opens it; the parameters persist per id. */
    static void offer(int cameraId, java.util.function.Consumer<Camera.Parameters> change) {
        // The shadow keeps parameters per id in a static map, which newDevice clears, so the
        // values set here are what the app reads when it opens the same id.
        Camera c = Camera.open(cameraId);
        Camera.Parameters p = c.getParameters();
        change.accept(p);
        c.setParameters(p);
        c.release();
    }

    static void setSizes(int cameraId, String preview, String picture) {
        offer(cameraId, p -> {
            // These keys hold the comma-separated supported sizes that getSupportedPreviewSizes
            // and getSupportedPictureSizes read.
            p.set("preview-size-values", preview);
            p.set("picture-size-values", picture);
        });
    }

    /**
     * The preview is the tallest size under the screen's cap (the smaller area among equals), else
     * the largest; the picture is the tallest within 0.1 of its aspect, else the largest.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sizesFollowTheScreenCapAndThePreviewAspect() {
        setSizes(0, "1920x1080,1280x720,960x720,720x720", "3840x2160,1600x1200,1024x768");
        setSizes(1, "1920x1080,1280x960,1000x800", "640x480,1600x1200");
        CamActivity cam = cameraScreen();
        Camera.Parameters p = cam.camera.getParameters();
        assertEquals("960x720", p.get("preview-size"));
        // The back preview 960x720 has an aspect of 1.33; 1600x1200 and 1024x768 (1.33) are within
        // 0.1 and 3840x2160 (1.78) is not, so the taller 1600x1200 wins.
        assertEquals("1600x1200", p.get("picture-size"));

        // Switching opens camera 1 and applies the same rules to its own lists.
        cam.switchCamButton.performClick();
        idle();
        p = cam.camera.getParameters();
        assertEquals("1920x1080", p.get("preview-size"));
        // The front preview 1920x1080 has an aspect of 1.78, and neither 640x480 nor 1600x1200
        // (both 1.33) is within 0.1, so the largest picture, 1600x1200, is taken.
        assertEquals("1600x1200", p.get("picture-size"));
    }

    /** Job 5: touch moves the split; orientation, flash and camera buttons switch. */
    @Test
    public void touchAndButtonsSetSplitOrientationFlashAndCamera() {
        CamActivity cam = cameraScreen();
        // Touches closer than edge pixels to a side are held at edge; for a 480-pixel-wide view a
        // touch at x=5 gives 48*100/480 = 10.
        int width = cam.previewView.getWidth(), edge = 48;
        // A view at most twice the edge wide would clamp everywhere and make the midpoint check
        // meaningless.
        assertTrue(width > 2 * edge);
        touch(cam.overlayView, 5, 5);
        assertEquals(edge * 100 / width, cam.captureParams.mValue);
        touch(cam.overlayView, width / 2, 5);
        assertEquals(50, cam.captureParams.mValue);

        // In VERTICAL the split follows y over the view's height, and the button shows the
        // landscape icon.
        cam.orientationButton.performClick();
        assertEquals(SplitSettings.VERTICAL, cam.captureParams.mOri);
        assertEquals(R.drawable.landscape, drawableOf(cam.orientationButton));
        // A touch on the last row is held at height minus edge; for a height of 640 that is
        // (640-48)*100/640 = 92 after integer division.
        touch(cam.overlayView, width / 2, cam.previewView.getHeight() - 1);
        assertEquals((cam.previewView.getHeight() - edge) * 100 / cam.previewView.getHeight(),
                cam.captureParams.mValue);

        assertEquals(View.VISIBLE, cam.flashButton.getVisibility());
        // The first click goes from auto to on, and two more return to auto, so the flash cycle
        // has three states.
        cam.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, drawableOf(cam.flashButton));
        cam.flashButton.performClick();
        cam.flashButton.performClick();
        assertEquals(R.drawable.flash_auto, drawableOf(cam.flashButton));

        assertEquals(View.VISIBLE, cam.switchCamButton.getVisibility());
        cam.switchCamButton.performClick();
        idle();
        assertEquals(1, ShadowCameraDevice.getLastOpenedCameraId());
        assertNotNull(cam.camera);
    }

    /** A device with one camera and no flash modes gets neither button. */
    @Test
    public void missingCameraAndFlashHideTheirButtons() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Offering only FLASH_MODE_OFF counts as having no flash, so the flash button is hidden.
        offer(0, p -> shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF));
        CamActivity cam = cameraScreen();
        assertEquals(View.GONE, cam.switchCamButton.getVisibility());
        assertEquals(View.GONE, cam.flashButton.getVisibility());
        assertEquals(0, cam.currentCameraId);
    }

    /** Job 6: Shoot, focus, shot 1; Shoot, shot 2; the editor opens with the camera's split. */
    @Test
    public void twoShotsByHandOpenTheEditor() throws Exception {
        CamActivity cam = cameraScreen();
        // One toggle, so the editor's ori extra is checked as 1 below.
        cam.toggleOrientation();
        // Pictures are used in the order queued: red for the first shot, blue for the second.
        ShadowCameraDevice.queuePicture(jpeg(Color.RED));
        ShadowCameraDevice.queuePicture(jpeg(Color.BLUE));

        cam.shootButton.performClick();
        // The first shot waits for this focus callback, which the shadow camera never fires by
        // itself; the second Shoot below needs none.
        shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
        // The picture is handled on another thread, so the test polls capturing instead of idling
        // once.
        idleUntil(() -> !cam.capturing);
        assertEquals(View.VISIBLE, cam.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, cam.helpText.getVisibility());

        cam.shootButton.performClick();
        idleUntil(() -> cam.launchingEditor);
        Intent editor = shadowOf(cam).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        // The split is still the default 50; for flip the default passed is true, so false proves
        // the extra was put as false.
        assertEquals(50, editor.getIntExtra("value", -1));
        assertEquals(1, editor.getIntExtra("ori", -1));
        assertFalse(editor.getBooleanExtra("flip", true));
    }

    /** Cancel and Back at the second shot end the run; Shoot is refused while focusing. */
    @Test
    public void cancelAndBackAbandonTheRun() throws Exception {
        CamActivity cam = cameraScreen();
        for (int i = 0; i < 2; i++) {
            ShadowCameraDevice.queuePicture(jpeg(Color.RED));
            cam.shootButton.performClick();
            // canShoot is false while focus is pending, so a second press is refused.
            assertFalse(cam.canShoot());
            shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
            idleUntil(() -> !cam.capturing);
            assertTrue(cam.inCaptureRun);
            // The first round ends with Cancel and the second with Back; both leave the run and
            // hide the help, and neither finishes the screen.
            if (i == 0)
                cam.cancelButton.performClick();
            else
                cam.onBackPressed();
            assertFalse(cam.inCaptureRun);
            assertEquals(View.GONE, cam.helpText.getVisibility());
            assertFalse(cam.isFinishing());
        }
    }

    /** An empty picture ends the run with the save error. */
    @Test
    public void emptyPictureEndsTheRunWithAToast() {
        CamActivity cam = cameraScreen();
        // Nothing is queued, so the shot delivers an empty picture.
        cam.shootButton.performClick();
        shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
        idle();
        assertEquals(string(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());
        // Both capture flags are cleared and Shoot is enabled again after the failure.
        assertFalse(cam.inCaptureRun || cam.capturing);
        assertTrue(cam.shootButton.isEnabled());
    }

    /** Job 7: 5 s countdown, shot 1, second countdown, shot 2, the editor. */
    @Test
    public void timerTakesBothShots() throws Exception {
        CamActivity cam = cameraScreen();
        ShadowCameraDevice.queuePicture(jpeg(Color.RED));
        ShadowCameraDevice.queuePicture(jpeg(Color.BLUE));
        cam.timerButton.performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_one)).setChecked(true);
        click(dialog, BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, cam.timerView.getVisibility());
        assertEquals("First shot in 5", timerText(cam));
        assertFalse(cam.canShoot());

        // The countdown runs in real time, so the test polls until the camera asks for focus, then
        // answers it.
        idleUntil(() -> shadowOf(cam.camera).hasRequestedAutoFocus());
        shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
        // countdownStage 1 is the second countdown.
        idleUntil(() -> cam.countdownStage == 1);
        assertEquals("Second shot in 5", timerText(cam));
        // The second timed shot takes its picture without another focus answer.
        idleUntil(() -> cam.launchingEditor);
        assertEquals(EditActivity.class.getName(),
                shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no preview surface the camera refuses the countdown's picture; the run ends. */
    @Test
    public void refusedTimedPictureEndsTheRun() throws Exception {
        // Only fixed focus is offered, and launch without cameraScreen leaves no preview surface,
        // so the timed picture is refused.
        offer(0, p -> shadowOf(p).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED));
        CamActivity cam = launch();
        // The timer is started by its index, skipping the dialog.
        cam.startTimer(0);
        idleUntil(() -> !cam.inCaptureRun);
        assertFalse(cam.capturing);
        assertEquals(View.GONE, cam.timerView.getVisibility());
        assertTrue(cam.canShoot());
    }

    @Test
    public void stopTimerCancelsTheCountdown() {
        CamActivity cam = cameraScreen();
        // Index 2 gives the 30-second delay, as the text shows.
        cam.startTimer(2);
        assertEquals("First shot in 30", timerText(cam));
        cam.findViewById(R.id.stop_timer).performClick();
        assertEquals(View.GONE, cam.timerView.getVisibility());
        assertEquals(View.VISIBLE, cam.timerButton.getVisibility());
        assertTrue(cam.canShoot());
    }

    static ListView openMenu(CamActivity cam) {
        cam.infoButton.performClick();
        idle();
        // The popup's content is either the ListView itself or a view holding one with
        // android.R.id.list.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
    }

    /** Job 8: About shows the name and version; Privacy opens the privacy page. */
    @Test
    public void infoMenuShowsAboutAndOpensPrivacy() {
        CamActivity cam = cameraScreen();
        ListView menu = openMenu(cam);
        // With consent not required the menu has two items; LaunchTest shows a third, Ad settings,
        // when consent is required.
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        idle();
        // The message is just the name and version, so no GL line was added in this run.
        assertEquals("Split Camera 1.0", shadowOf(latestDialog()).getMessage().toString());

        // A fresh popup is opened for the second item.
        openMenu(cam).performItemClick(null, 1, 1);
        Intent privacy = shadowOf(cam).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(string(R.string.url_privacy), privacy.getDataString());
    }

    static void setSessions(int count) {
        // Writes the start count straight into the app's preferences, so a test sets how many
        // starts came before.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelvavio.splitcam.userdata", 0)
                .edit().putInt("session", count).commit();
    }

    static AlertDialog restart(CamActivity cam, int sessionsBefore) {
        setSessions(sessionsBefore);
        // A full stop and start counts one more session; the result is null when no "rate"
        // fragment was added.
        last.pause().stop().start().resume();
        idle();
        return cam.getFragmentManager().findFragmentByTag("rate") == null ? null : latestDialog();
    }

    /** Job 9: asked at the 20th start; Not now asks again at the 40th; OK records it. */
    @Test
    public void rateIsAskedEveryTwentiethStartUntilAnswered() {
        // 18 stored, so the launch is the 19th start and brings no prompt.
        setSessions(18);
        CamActivity cam = cameraScreen();
        assertNull(cam.getFragmentManager().findFragmentByTag("rate"));

        // 19 stored makes this the 20th start; Not now leaves the request unrecorded.
        click(restart(cam, 19), BUTTON_NEGATIVE);
        assertFalse(cam.userPrefs.isRatingRequested());
        // Removes the dismissed fragment before the next findFragmentByTag check.
        cam.getFragmentManager().executePendingTransactions();

        click(restart(cam, 39), BUTTON_POSITIVE);
        assertTrue(cam.userPrefs.isRatingRequested());
        Intent market = shadowOf(cam).getNextStartedActivity();
        assertEquals(string(R.string.market_url), market.getDataString());
        cam.getFragmentManager().executePendingTransactions();
        // The 60th start asks nothing, since OK recorded the answer.
        assertNull(restart(cam, 59));
    }

    @Test
    public void rateNeverRecordsTheAnswer() {
        // With 19 stored, the launch is the 20th start, so the prompt is there at once; Never
        // records the answer but opens no store page.
        setSessions(19);
        CamActivity cam = cameraScreen();
        click(latestDialog(), BUTTON_NEUTRAL);
        assertTrue(cam.userPrefs.isRatingRequested());
        assertNull(shadowOf(cam).getNextStartedActivity());
    }

    /**
     * Job 10: banner and billing with the screen; the resume interstitial waits for the Saved
     * screen and the cooldown; destroying the screen ends billing.
     */
    @Test
    public void adsFollowTheCooldownAndBillingTheScreen() {
        CamActivity cam = cameraScreen();
        assertTrue(cam.billingManager.billingClient.isReady());
        assertNotNull(((AdView) cam.findViewById(R.id.ad_view)).getRequest());
        assertTrue(cam.interstitialAd.isLoaded());
        // The start interstitial has just been shown, so the cooldown is still running.
        assertFalse(cam.adGate.isCooldownOver());

        // Opening the Saved screen is what turns ads on for the next resume.
        start(SavedActivity.class, new Intent().putExtra("uri", "content://media/1").putExtra("previewPath", "none"));
        assertTrue(cam.adGate.isAdsEnabled());
        // Moving the last ad time 180000 ms (three minutes) back ends the cooldown, as the resume
        // below then shows the ad.
        cam.adGate.setLastAdTime(System.currentTimeMillis() - 180000);
        com.google.android.gms.ads.InterstitialAd shown = cam.interstitialAd;
        // After the ad shows, the cooldown restarts, ads are off again and a new interstitial
        // replaces the shown one.
        cam.onPause();
        cam.onResume();
        idle();
        assertFalse(shown.isLoaded());
        assertFalse(cam.adGate.isCooldownOver());
        assertFalse(cam.adGate.isAdsEnabled());
        assertNotSame(shown, cam.interstitialAd);

        cam.onDestroy();
        assertFalse(cam.billingManager.billingClient.isReady());
    }
}
