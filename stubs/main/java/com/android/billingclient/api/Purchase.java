// Stand-in for Play Billing (not served by any registry here): only the members the app calls.
// The stand-in sells nothing, so no Purchase is ever made.
package com.android.billingclient.api;

public class Purchase {
    Purchase() {
    }
}
