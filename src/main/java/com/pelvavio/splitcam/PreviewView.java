/*
 * Shows the legacy camera preview on a TextureView and passes every preview frame, with the
 * current rotation and mirror flag, to the Capture library, then notifies the FrameListener. A
 * camera handed over before the view's SurfaceTexture exists is parked in pendingConfig and
 * started once the texture is available; destroying the texture stops the preview and drops the
 * camera. Frames arrive in two reusable callback buffers, which are reallocated only when the
 * requested size changes.
 */
package com.pelvavio.splitcam;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import com.pelvavio.lib.Capture;

import java.util.ArrayList;
import java.util.List;

class PreviewView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    /**
     * Non-null only between a setCamera call made without a surface and the moment the surface
     * becomes available; any later setCamera clears it.
     */
    PendingConfig pendingConfig;

    SurfaceTexture surfaceTexture;
    Camera camera;
    Camera.Size previewSize;
    int bufferSize;
    List<byte[]> buffers;
    int rotation;
    boolean mirror;

    FrameListener frameListener;

    private class PendingConfig {
        Camera camera;
        int bufferSize;
        Camera.Size previewSize;
    }

    public PreviewView(Context context, FrameListener listener) {
        super(context);
        frameListener = listener;
        setSurfaceTextureListener(this);
    }

    void clearBuffers() {
        if (buffers != null) {
            buffers.clear();
            buffers = null;
        }
        bufferSize = 0;
    }

    void setRotation(int r) {
        rotation = r;
    }

    /**
     * A null camera stops the preview and forgets the camera and its buffers; this class never
     * calls Camera.release, so the caller must release the device.
     */
    void setCamera(Camera camera, int bufferSize, Camera.Size previewSize) {
        pendingConfig = null;
        if (camera == null) {
            if (this.camera != null) {
                this.camera.stopPreview();
            }
            this.camera = null;
            clearBuffers();
            return;
        }
        if (surfaceTexture == null) {
            pendingConfig = new PendingConfig();
            pendingConfig.camera = camera;
            pendingConfig.bufferSize = bufferSize;
            pendingConfig.previewSize = previewSize;
        }
        else {
            startPreview(camera, bufferSize, previewSize);
        }
    }

    void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    void releaseCamera() {
        setCamera(null, 0, null);
    }

    void startPreview(Camera camera, int bufferSize, Camera.Size previewSize) {
        this.camera = camera;
        this.previewSize = previewSize;
        try {
            this.camera.setPreviewTexture(surfaceTexture);
            this.camera.setPreviewCallbackWithBuffer(this);
            // A call with the same size keeps the existing buffers and queues nothing new;
            // releaseCamera sets bufferSize to 0, so the next start with any positive size
            // allocates and queues two new arrays.
            if (this.bufferSize != bufferSize) {
                clearBuffers();
                this.bufferSize = bufferSize;
                buffers = new ArrayList<byte[]>(2);
                int n;
                for (n = 0; n < 2; n++) {
                    byte[] buff = new byte[this.bufferSize];
                    buffers.add(buff);
                }
                for (n = 0; n < 2; n++) {
                    this.camera.addCallbackBuffer(buffers.get(n));
                }
            }
            this.camera.startPreview();
        }
        catch (Exception ex) {
            Log.e("Preview", "Configure preview", ex);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Capture.frame(data, previewSize.width, previewSize.height, rotation, mirror);
        // Returning the buffer to the camera's queue keeps frames coming; with only two buffers,
        // frames would stop reaching this callback after two without it.
        camera.addCallbackBuffer(data);
        frameListener.onFrame();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        if (pendingConfig != null) {
            startPreview(pendingConfig.camera, pendingConfig.bufferSize, pendingConfig.previewSize);
            pendingConfig = null;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseCamera();
        this.surfaceTexture = null;
        // Returning true tells TextureView to release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
