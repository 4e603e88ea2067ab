/*
 * Process-wide gate for interstitial ads that tracks whether ads are currently allowed and when
 * the last one was shown. BaseActivity checks both values before showing an interstitial and
 * updates them after a show.
 */
package com.pelvavio.splitcam;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdGate {
    private boolean adsEnabled;
    private long lastAdTime;

    private static AdGate instance;

    /**
     * Creates the singleton on first use and initializes the mobile ads library once, with the app
     * id string resource. Later calls ignore the context.
     */
    public static AdGate getInstance(Context context) {
        if (instance == null) {
            instance = new AdGate();
            MobileAds.initialize(context, context.getResources().getString(R.string.ad_app_id));
        }
        return instance;
    }

    private AdGate() {
    }

    // At least three minutes between interstitials
    public boolean isCooldownOver() {
        long now = System.currentTimeMillis();
        if (now < 0)
            return false;
        // lastAdTime starts at 0, so the first check passes. After an ad shown at time T, this is
        // false until T + 180000 ms.
        return (now - lastAdTime >= 180000);
    }

    public void setLastAdTime(long value) {
        lastAdTime = value;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }
}
