/*
 * Asks the ads consent SDK whether the device is in or near the EEA, shows a consent form when it
 * is and the user has not chosen yet, and then records whether ads must be non-personalized. One
 * process-wide instance holds the results, which start cautious: consent is required and ads are
 * non-personalized until a lookup says otherwise. The callback is invoked when the lookup fails,
 * when no form is needed, and when the form closes, fails to load or cannot be shown.
 */
package com.pelvavio.splitcam;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Manages ad consent.
 */

public class ConsentManager {

    public interface ConsentCallback {
        void onFinished();
    }

    /**
     * Set on both success and failure of the lookup, so it means a lookup has answered, not that
     * consent was given.
     */
    boolean consentChecked = false;
    boolean requiresConsent = true;
    boolean nonPersonalizedAds = true;

    /**
     * While true, each request forces a non-EEA test geography and registers a test device before
     * asking for consent status.
     */
    static boolean debugMode = true;
    private ConsentForm form;

    private static ConsentManager instance;
    private ConsentManager() {  }
    public static ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public void requestConsent(final Context context, final ConsentCallback callback) {

        final ConsentInformation info = ConsentInformation.getInstance(context);
        if (debugMode) {
            info.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
            info.addTestDevice("970E2C7F1D3505ED06A7FB90CB82A29F");
        }
        String pubId = context.getString(R.string.ad_pub_id);
        String[] pubIds = new String[] {pubId};

        // On failure, requiresConsent and nonPersonalizedAds keep their earlier values.
        ConsentInfoUpdateListener consentListener = new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                consentChecked = true;
                if (info.isRequestLocationInEeaOrUnknown()) {
                    List<AdProvider> providers = info.getAdProviders();
                    // A provider count outside 1 to 12 is logged and treated as finished without a
                    // form, and the consent flags keep their previous values.
                    if (providers.size() < 1 || providers.size() > 12) {
                        Log.e("Consent", "invalid provider list");
                        callback.onFinished();
                        return;
                    }

                    // UNKNOWN means no choice is recorded yet, so the form decides; any other
                    // status is final, and only PERSONALIZED allows personalized ads, e.g.
                    // NON_PERSONALIZED sets nonPersonalizedAds to true.
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm(context, callback);
                    }
                    else {
                        nonPersonalizedAds = consentStatus != ConsentStatus.PERSONALIZED;
                        callback.onFinished();
                    }
                }
                else {
                    // Outside the EEA no form is shown and personalized ads are allowed.
                    requiresConsent = false;
                    nonPersonalizedAds = false;
                    callback.onFinished();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                consentChecked = true;
                callback.onFinished();
            }
        };

        // The listener runs later, so this method returns before any callback; callback must not
        // be null, because the lookup listeners call it without a check.
        info.requestConsentInfoUpdate(pubIds, consentListener);
    }

    boolean isConsentRequired() {
        return requiresConsent;
    }

    /**
     * Throws a RuntimeException if the privacy URL resource is malformed; otherwise the form loads
     * asynchronously and shows itself once loaded, and callback may be null here.
     */
    void showConsentForm(Context context, final ConsentCallback callback) {
        URL privacyUrl;
        try {
            privacyUrl = new URL(context.getString(R.string.url_privacy));
        }
        catch (MalformedURLException ex) {
            throw new RuntimeException("Invalid URL");
        }

        // form is assigned before load so that onConsentFormLoaded can reach it through the field.
        form = new ConsentForm.Builder(context, privacyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                try {
                    form.show();
                }
                catch (Exception ex) {
                    Log.e("Consent", "form.show", ex);
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus,
                    Boolean userPrefersAdFree) {
                // Maps the status the same way as requestConsent; the ad-free flag is not read.
                nonPersonalizedAds = consentStatus != ConsentStatus.PERSONALIZED;
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onConsentFormOpened() { }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.e("Consent", "onConsentFormError " + errorDescription);
                if (callback != null) {
                    callback.onFinished();
                }
            }

        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();

        form.load();
    }

    boolean isNonPersonalizedAds() {
        return nonPersonalizedAds;
    }

    boolean isConsentChecked() {
        return consentChecked;
    }
}
