// Stand-in for the Consent SDK (not served by any registry here): only the members the app calls.
package com.google.ads.consent;

public class AdProvider {
    final String name;

    AdProvider(String name) {
        this.name = name;
    }
}
