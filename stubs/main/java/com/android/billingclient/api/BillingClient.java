// Stand-in for Play Billing (not served by any registry here): only the members the app calls.
// The connection is set up on the main looper and never reports a purchase: the user has not paid.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    static final int OK = 0;

    final PurchasesUpdatedListener listener;
    boolean connected;

    BillingClient(Builder builder) {
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                connected = true;
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    public static class Builder {
        PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or without enablePendingPurchases; Play Billing's build
         * throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
