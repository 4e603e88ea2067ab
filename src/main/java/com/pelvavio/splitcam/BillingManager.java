/*
 * Builds a Play Billing client as soon as the manager is constructed and opens its service
 * connection straight away; disconnect ends that connection. Purchase updates and the setup result
 * do reach callbacks here, but nothing is stored or acted on, so this class keeps no purchase
 * state.
 */
package com.pelvavio.splitcam;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class BillingManager {

    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                      List<Purchase> list) { }
    };

    BillingClient billingClient;

    BillingManager(Context context) {
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(context);
        billingBuilder.setListener(purchaseListener);
        billingBuilder.enablePendingPurchases();

        billingClient = billingBuilder.build();
        // The connection starts asynchronously and onBillingSetupFinished runs later, so the
        // client may not be ready when the constructor returns.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    void disconnect() {
        billingClient.endConnection();
    }
}
