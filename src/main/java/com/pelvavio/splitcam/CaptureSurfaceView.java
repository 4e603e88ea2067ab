/*
 * An OpenGL ES 2 view for a CaptureRenderer with 8-bit RGBA, no depth or stencil buffer and a
 * translucent surface; it draws only when a render is requested.
 */
package com.pelvavio.splitcam;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

class CaptureSurfaceView extends GLSurfaceView {

    public CaptureSurfaceView(Context context, CaptureRenderer renderer) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }
}
