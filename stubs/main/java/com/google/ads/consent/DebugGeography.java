// Stand-in for the Consent SDK (not served by any registry here): only the members the app calls.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_NOT_EEA
}
