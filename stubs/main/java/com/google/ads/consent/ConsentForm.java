// Stand-in for the Consent SDK (not served by any registry here): only the members the app calls.
// The form is a plain dialog that offers the options the builder asked for; the choice is kept in
// ConsentInformation and reported through onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    final Context context;
    final ConsentFormListener listener;
    final boolean personalizedOption, nonPersonalizedOption;

    ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    /**
     * Shows a plain dialog whether or not load ran; the Consent SDK reports onConsentFormError
     * instead when the form has not loaded.
     */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setMessage("May we use your data to show you ads that suit you?")
                .setCancelable(false);
        if (personalizedOption)
            dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        if (nonPersonalizedOption)
            dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
        dialog.show();
        listener.onConsentFormOpened();
    }

    DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static class Builder {
        final Context context;
        ConsentFormListener listener = new ConsentFormListener() { };
        boolean personalizedOption, nonPersonalizedOption;

        /**
         * The privacy URL is ignored here, even when null, whereas the Consent SDK refuses to
         * build a form without one.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
