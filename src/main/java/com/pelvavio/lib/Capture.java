package com.pelvavio.lib;

import com.pelvavio.splitcam.SplitSettings;

public class Capture {

	static {
		// The native methods below work only once this library is loaded, so it loads when the
		// class is first used, before any of them can run.
		System.loadLibrary("Capture");
	}

	public static native void onCreate(Object activity, Object ren, String docPath, String color);

	public static native void onResume();

	public static native void onPause();

	public static native void draw(int f);

	public static native void surface(int w, int h, int rot);

	public static native void camera(int state);

	public static native void frame(byte[] imgb, int w, int h, int inc, boolean flip);

	public static native void save(String path, String appath, int w);

	public static native void play(String file);

	public static native void setJpeg(byte[] imgb, int l);

	public static native void setParams(SplitSettings p);

	public static native void reset();

	public static native void setFilter(int i);
}
