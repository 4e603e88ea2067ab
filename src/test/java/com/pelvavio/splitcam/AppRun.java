/*
 * Test helpers that reset app-wide static state, register two cameras and drive Robolectric
 * activities along the launch path. start builds an activity, runs it through setup and drains the
 * main looper; follow takes the intent the previous screen started and starts that screen; launch
 * and cameraScreen chain these into the camera screen. Every built controller is kept in last, so
 * a test can pause, resume, stop or recreate the newest screen. Each test class calls newDevice in
 * its setup before any of these.
 */
package com.pelvavio.splitcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvavio.host.ShadowCameraDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Starts the app as the launcher does, on a device with a back and a front camera. */
class AppRun {
    /** The controller of the activity that was built last. */
    static ActivityController<? extends Activity> last;

    /** Clears the singletons and statics that outlive a test, and sets up the device. */
    static void newDevice(boolean cameraPermission) {
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdGate.class, "instance", null);
        // Editors that earlier tests left open would otherwise still get the save result.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // With debugMode on, LaunchTest shows consent is neither required nor non-personalized, so
        // launches pass the consent step without a form.
        ConsentManager.debugMode = true;
        CamActivity.captureNeedsCreate = true;
        if (cameraPermission)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Both the camera list and the per-id parameters saved by earlier offer calls are wiped,
        // so sizes and modes set in one test do not reach the next.
        ShadowCamera.clearCameraInfo();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        // Pictures an earlier test queued with ShadowCameraDevice.queuePicture but never used are
        // dropped here.
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(ShadowCameraDevice.class, "pictures").clear();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Back cameras report a sensor orientation of 90 degrees and front ones 270, the usual
        // values for a phone held upright.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work on other threads has led to done, or ten seconds passed. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of about 10 ms give the ten-second cap; the condition is checked first, so
        // one that already holds costs no sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A final idle runs whatever the finished background work posted; it also runs when the
        // cap was reached, and the method never fails by itself, so callers assert afterwards.
        idle();
    }

    /** Builds and resumes the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // screen can be followed only once; a null or different class fails with the intent in the
        // message.
        if (next == null || !next.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError(screen.getSimpleName() + " was not started, but " + next);
        return start(screen, next);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // last is overwritten for every build, so after launch it holds the camera screen's
        // controller, not StartActivity's.
        last = controller;
        controller.setup();
        idle();
        return controller.get();
    }

    /** StartActivity, the consent lookup and the start interstitial, then the camera screen. */
    static CamActivity launch() {
        return follow(start(StartActivity.class, null), CamActivity.class);
    }

    /** The launch, with the preview's surface there as on a device. */
    static CamActivity cameraScreen() {
        CamActivity cam = launch();
        // Robolectric never makes the preview's surface, so the listener is called directly; the
        // idle then runs the work that call posted to the main looper.
        cam.previewView.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        idle();
        return cam;
    }

    static AlertDialog latestDialog() {
        // Null when no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The idle lets work posted by the button's handler, such as the next dialog or screen,
        // happen before the caller checks.
        idle();
    }

    static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static byte[] jpeg(Color color) throws IOException {
        // The image is 40 by 30 and filled with one color, so EditTest's width check and color
        // samples hold wherever they land in it.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG compression shifts the colors slightly, which is why EditTest checks color ranges
        // instead of exact values.
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
