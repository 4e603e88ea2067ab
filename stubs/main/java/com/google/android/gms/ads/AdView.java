// Stand-in for Google Mobile Ads (not served by any registry here): only the members the app calls.
// A banner is an empty view that keeps the request it was loaded with.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** The request of the last load. */
    public AdRequest getRequest() {
        return request;
    }

    public void destroy() {
        request = null;
    }
}
