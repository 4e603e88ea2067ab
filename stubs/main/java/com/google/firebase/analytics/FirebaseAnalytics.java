// Stand-in for Firebase Analytics (not served by any registry here): only the members the app
// calls. Events go to the log, tag "FirebaseAnalytics", while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    /**
     * Starts false, so nothing logs until enabled, while Firebase collects by default.
     */
    boolean collectionEnabled;

    FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // Returns a new instance each call, while Firebase returns a shared one.
        return new FirebaseAnalytics();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled)
            Log.i("FirebaseAnalytics", name + " " + params.getString("data"));
    }
}
