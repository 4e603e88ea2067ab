/*
 * Wraps a private SharedPreferences file that stores whether a rating was requested and counts app
 * sessions, with the times of the first and last session.
 */
package com.pelvavio.splitcam;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    SharedPreferences prefs;

    UserPrefs(Context context) {
        prefs = context.getSharedPreferences("com.pelvavio.splitcam.userdata", Context.MODE_PRIVATE);
    }

    void setRatingRequested(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingRequested", flag);
        editor.apply();
    }

    boolean isRatingRequested() {
        return prefs.getBoolean("ratingRequested", false);
    }

    /**
     * Returns the new count, e.g. 1 on the very first call; "first" is written only while it is
     * still 0, "last" on every call, and apply saves the changes in the background.
     */
    public int incrementSessionCount() {
        int count = prefs.getInt("session", 0);
        long start = prefs.getLong("first", 0);
        SharedPreferences.Editor editor = prefs.edit();
        count++;
        editor.putInt("session", count);
        long now = System.currentTimeMillis();
        if (start == 0) {
            editor.putLong("first", now);
        }
        editor.putLong("last", now);

        editor.apply();
        return count;
    }
}
