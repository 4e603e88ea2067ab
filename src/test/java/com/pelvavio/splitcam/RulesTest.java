/*
 * Checks, under Robolectric, behaviour the app's jobs depend on apart from any screen's flow: the
 * dialog for an unlisted error code, the gate on showing an interstitial on resume, the clean-up
 * after a failed MediaStore save, and the true/false results of the file-copy helpers. Each test
 * starts from the device and context prepared in setUp. The helpers statically imported from
 * AppRun open the camera screen, run the main looper and press dialog buttons. The MediaStore test
 * first registers the in-memory MediaStoreProvider under the "media" authority.
 */
package com.pelvavio.splitcam;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvavio.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The rules that the jobs rest on, outside the screens' own flows. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context context;

    /**
     * Prepares the device before the application is fetched, so every test gets the same starting
     * point and uses this context for files and the content resolver.
     */
    @Before
    public void setUp() {
        newDevice(true);
        context = RuntimeEnvironment.getApplication();
    }

    /** Any code but -10 shows the unknown error, and its Dismiss leaves the screen open. */
    @Test
    public void otherErrorCodesKeepTheScreen() {
        CamActivity cam = cameraScreen();
        // Any code other than -10 will do; idle() runs the main looper so the dialog is showing
        // before it is inspected.
        cam.errorCode = 3;
        cam.showDialog("error");
        idle();
        assertEquals(string(R.string.msg_err_unknown), shadowOf(latestDialog()).getMessage());
        // Pressing the positive button must leave the activity running and reset errorCode to 0.
        click(latestDialog(), BUTTON_POSITIVE);
        assertFalse(cam.isFinishing());
        assertEquals(0, cam.errorCode);
    }

    /** A resume show needs ads enabled and the cooldown over; with no ad, it requests one. */
    @Test
    public void resumeInterstitialNeedsEnabledAdsAndCooldown() {
        CamActivity cam = cameraScreen();
        // A last ad time of 0 puts the cooldown long past, so this first false comes only from ads
        // being disabled, and with ads off no ad is requested.
        cam.adGate.setLastAdTime(0);
        cam.interstitialAd = null;
        assertFalse(cam.tryShowInterstitial());
        assertNull(cam.interstitialAd);

        // Once ads are enabled, a call with no ad returns false but requests one, and an immediate
        // second call still returns false.
        cam.setAdsEnabled(true);
        assertFalse(cam.tryShowInterstitial());
        assertNotNull(cam.interstitialAd);
        assertFalse(cam.tryShowInterstitial());
        idle();
        // 179000 ms is 1 s short of the 180000 ms cooldown, so this call is refused; at exactly
        // 180000 ms the cooldown counts as over and the ad shows.
        cam.adGate.setLastAdTime(System.currentTimeMillis() - 179000);
        assertFalse(cam.tryShowInterstitial());
        cam.adGate.setLastAdTime(System.currentTimeMillis() - 180000);
        assertTrue(cam.tryShowInterstitial());
    }

    /** A copy that fails removes the new MediaStore row and gives no uri. */
    @Test
    public void failedCopyRemovesTheMediaStoreRow() {
        // Without this registration there is no provider under "media" for the save and its
        // clean-up to reach.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The source path does not exist, so the copy into the new row fails and null must come
        // back.
        assertNull(MediaStoreUtils.saveToMediaStore(context, "x.jpg", "/no/such/file.jpg"));
        Uri images = android.provider.MediaStore.Images.Media.getContentUri(MediaStoreUtils.getVolumeName());
        // Querying the whole images collection must find no row left behind by the failed save.
        try (Cursor c = context.getContentResolver().query(images, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * All three copy helpers report failure by returning false rather than throwing.
     */
    @Test
    public void copiesReportTheirErrors() throws IOException {
        File src = new File(context.getCacheDir(), "src.bin");
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        File dest = new File(context.getCacheDir(), "dest.bin");
        assertTrue(FileUtils.copyFile(src.getPath(), dest.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
        // A missing source gives false, and so does a destination that is the cache directory
        // itself, which cannot be opened as a file.
        assertFalse(FileUtils.copyFile(new File(context.getCacheDir(), "none").getPath(), dest.getPath()));
        assertFalse(FileUtils.copyFile(src.getPath(), context.getCacheDir().getPath()));

        // Every read throws, so copyStream has to catch the IOException and return false.
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertFalse(FileUtils.copyStream(failing, OutputStream.nullOutputStream()));
        // Five zero bytes into a sink give true: success means the copy ran to the end, whatever
        // the bytes.
        assertTrue(FileUtils.copyStream(new ByteArrayInputStream(new byte[5]), OutputStream.nullOutputStream()));
        // copyFileToStream also returns false when the file does not exist.
        assertFalse(FileUtils.copyFileToStream(context, new File("/no/such"), OutputStream.nullOutputStream()));
    }
}
