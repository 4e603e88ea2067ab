/*
 * Java bridge to a native library named Capture, loaded once when the class initializes. Its
 * static native methods pass lifecycle events, GL surface and draw calls, camera frames, split
 * settings, filter choice, JPEG data and save and play requests to native code.
 */
package com.pelvavio.lib;

import com.pelvavio.splitcam.SplitSettings;

public class Capture {

	static {
		// This runs in the static initializer, so the library is loaded before any native method
		// here can be called; if loading fails, class initialization fails.
		System.loadLibrary("Capture");
	}

	public static native void onCreate(Object context, Object assets, String docPath, String color);

	public static native void onResume();

	public static native void onPause();

	public static native void draw(int id);

	public static native void surface(int id, int w, int h);

	public static native void camera(int state);

	public static native void frame(byte[] data, int w, int h, int rotation, boolean flip);

	public static native void save(String path, String previewPath, int previewWidth);

	public static native void play(String file);

	public static native void setJpeg(byte[] data, int stage);

	public static native void setParams(SplitSettings p);

	public static native void reset();

	public static native void setFilter(int filter);
}
