/*
 * Process-wide store of the GPU vendor, renderer and texture limits, filled once by
 * CaptureRenderer; check initialized before reading the other fields.
 */
package com.pelvavio.splitcam;

public class GlInfo {

    volatile boolean initialized;
    int maxTextureSize;
    int maxTextureUnits;
    String vendor;
    String renderer;

    private static GlInfo instance;
    protected GlInfo() { }
    public static synchronized GlInfo getInstance() {
        if (instance == null) {
            instance = new GlInfo();
        }
        return instance;
    }
}
