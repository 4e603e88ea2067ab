/*
 * Draws one capture, chosen by an integer id, into a GL surface through the Capture library, and
 * records the GPU's limits the first time any surface is sized. The GL queries run here because
 * they need the renderer thread's current context; GlInfo.initialized makes later surfaces skip
 * them.
 */
package com.pelvavio.splitcam;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelvavio.lib.Capture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CaptureRenderer implements GLSurfaceView.Renderer {

    int captureId;

    CaptureRenderer(int id) {
        captureId = id;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Capture.draw(captureId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GlInfo info = GlInfo.getInstance();
        if (!info.initialized) {
            int[] params = new int[2];
            // Both integers go into one array, slot 0 for the texture size and slot 1 for the unit
            // count.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, params, 1);
            info.vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            info.renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            info.maxTextureSize = params[0];
            info.maxTextureUnits = params[1];
            info.initialized = true;
        }
        Capture.surface(captureId, width, height);
    }
}
