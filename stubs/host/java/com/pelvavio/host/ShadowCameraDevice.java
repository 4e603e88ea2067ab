// Stand-in for the camera device under Robolectric, whose own ShadowCamera shadows only the
// 3-argument takePicture: listed in robolectric.properties. The 4-argument takePicture that the
// app calls delivers, on the main looper, the next JPEG queued with queuePicture (an empty picture
// when none is queued); as on a device, it throws while the preview is not running. Opening a camera
// id that the device has no camera info for fails.
package com.pelvavio.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    static final Deque<byte[]> pictures = new ArrayDeque<byte[]>();

    @RealObject
    Camera camera;

    /** Queues the JPEG that a later picture delivers. */
    public static synchronized void queuePicture(byte[] jpeg) {
        pictures.add(jpeg);
    }

    static synchronized byte[] nextPicture() {
        return pictures.isEmpty() ? new byte[0] : pictures.poll();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        try {
            getCameraInfo(cameraId, new Camera.CameraInfo());
        } catch (NullPointerException e) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        if (!isPreviewing())
            throw new RuntimeException("takePicture failed");
        // Delivers the next queued JPEG, or an empty array when none is queued, and leaves the
        // preview running; Android's Camera delivers the picture it took and stops the preview
        // afterwards.
        final byte[] data = nextPicture();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (shutter != null)
                    shutter.onShutter();
                if (raw != null)
                    raw.onPictureTaken(null, camera);
                if (jpeg != null)
                    jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
