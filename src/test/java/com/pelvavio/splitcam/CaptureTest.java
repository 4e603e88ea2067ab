package com.pelvavio.splitcam;

import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelvavio.host.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() {
        newDevice(true);
    }

    /** Job 6: Shoot, focus, shot 1; Shoot, shot 2; the editor opens with the camera's split. */
    @Test
    public void twoShotsByHandOpenTheEditor() throws Exception {
        CamActivity cam = cameraScreen();
        cam.toggleOrientation();
        ShadowCameraDevice.queuePicture(jpeg(Color.RED));
        ShadowCameraDevice.queuePicture(jpeg(Color.BLUE));

        cam.shootButton.performClick();
        shadowOf(cam.camera).invokeAutoFocusCallback(true, cam.camera);
        idle();
        assertEquals(View.VISIBLE, cam.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, cam.helpText.getVisibility());

        cam.shootButton.performClick();
        idle();
        Intent editor = shadowOf(cam).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(50, editor.getIntExtra("value", -1));
        assertEquals(1, editor.getIntExtra("ori", -1));
        assertFalse(editor.getBooleanExtra("flip", true));
    }
}
