package com.pelvavio.splitcam;

import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.pelvavio.host.MediaStoreProvider;
import com.pelvavio.host.ShadowCameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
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
        return follow(cam, EditActivity.class);
    }

    static BufferedImage read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return ImageIO.read(i);
        }
    }

    /** Job 12: Save writes the joined image into MediaStore and opens the Saved screen. */
    @Test
    public void saveStoresTheJoinedPicture() throws Exception {
        EditActivity edit = editor();
        edit.saveButton.performClick();
        edit.getFragmentManager().executePendingTransactions();
        assertTrue(latestDialog() instanceof android.app.ProgressDialog && latestDialog().isShowing());
        idleUntil(() -> edit.isFinishing());
        SavedActivity saved = follow(edit, SavedActivity.class);

        BufferedImage img = read(edit.getContentResolver().openInputStream(saved.imageUri));
        assertEquals(40, img.getWidth());
        Color left = new Color(img.getRGB(2, 15)), right = new Color(img.getRGB(37, 15));
        assertTrue(left.getRed() > 200 && left.getBlue() < 60);
        assertTrue(right.getBlue() > 200 && right.getRed() < 60);
        try (Cursor c = edit.getContentResolver().query(saved.imageUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Images.Media.IS_PENDING)));
        }
    }
}
