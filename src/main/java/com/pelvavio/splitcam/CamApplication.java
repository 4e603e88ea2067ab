/*
 * Application singleton that owns the shared UserPrefs and turns callback calls into local
 * broadcasts with the action "callback". Each broadcast carries a type, two ints and two strings.
 * EditActivity registers for them and acts only on type 1.
 */
package com.pelvavio.splitcam;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Application;
import android.content.Intent;

public class CamApplication extends Application {
	static CamApplication instance;

	/**
	 * Returns null until onCreate has stored the instance.
	 */
	public static CamApplication getInstance() {
		return instance;
	}

	UserPrefs userPrefs;

	UserPrefs getUserPrefs() {
		return userPrefs;
	}

	public void callback(int type, int intArg0, int intArg1, String strArg0,
						 String strArg1) {

		Intent intent = new Intent("callback");

		intent.putExtra("type", type);
		intent.putExtra("intArg0", intArg0);
		intent.putExtra("intArg1", intArg1);
		intent.putExtra("strArg0", strArg0);
		intent.putExtra("strArg1", strArg1);

		// Local broadcasts reach only receivers registered through LocalBroadcastManager in this
		// process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		userPrefs = new UserPrefs(this);
	}
}
