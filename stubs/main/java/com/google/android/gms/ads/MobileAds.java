// Stand-in for Google Mobile Ads (not served by any registry here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        // Only logs, while the real call starts the SDK.
        Log.i("MobileAds", "initialized for " + appId);
    }
}
