/*
 * Callback that PreviewView invokes after handing each camera preview frame to Capture.
 */
package com.pelvavio.splitcam;

interface FrameListener {

    void onFrame();
}
