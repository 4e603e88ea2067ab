// Stand-in for Google Mobile Ads (not served by any registry here): only the members the app calls.
// There is no ad server: every load succeeds on the main looper, and show() opens and closes the
// ad at once, so the app's own flow runs on.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    String adUnitId;
    AdListener listener = new AdListener() { };
    AdRequest request;
    boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        // Every load succeeds on a later main-looper turn, while the real SDK fetches over the
        // network and may report a failure instead.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                loaded = true;
                Log.i("InterstitialAd", "loaded " + adUnitId);
                listener.onAdLoaded();
            }
        });
    }

    /** The request of the last load. */
    public AdRequest getRequest() {
        return request;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        // Opens and closes at once with nothing drawn, while the real onAdClosed waits for the
        // user.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                Log.i("InterstitialAd", "shown and closed " + adUnitId);
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }
}
