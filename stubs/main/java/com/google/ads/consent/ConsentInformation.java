// Stand-in for the Consent SDK (not served by any registry here): only the members the app calls.
// There is no consent server: the location counts as in the EEA or unknown unless the debug
// geography says NOT_EEA, the publisher has one ad provider, and the status is the one last chosen
// in the form, kept in the app's preferences (UNKNOWN at first).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class ConsentInformation {
    final SharedPreferences prefs;
    DebugGeography debugGeography;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * Makes a new object on every call, so a debug geography set on one is not seen through the
     * next; the Consent SDK returns one shared instance.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public void addTestDevice(String deviceId) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Log.i("ConsentInformation", "status " + getConsentStatus() + ", in EEA or unknown: "
                        + isRequestLocationInEeaOrUnknown());
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }

    public List<AdProvider> getAdProviders() {
        return Collections.singletonList(new AdProvider("Google"));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }
}
