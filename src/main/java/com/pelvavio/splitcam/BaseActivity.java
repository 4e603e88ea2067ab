/*
 * Base for the app's screens that sets up preferences, consent, analytics and ads, and offers
 * message dialogs and event logging. onCreate fetches the shared UserPrefs and ConsentManager and
 * calls initAnalytics. initAnalytics creates the AdGate only after consent has been checked; until
 * then every ad method returns early. Interstitials come in two flows. The start flow loads with
 * startAdListener and reports back through the overridable onAdStatus and onInterstitialClosed
 * hooks. The resume flow reloads itself through resumeAdListener and is gated by AdGate's enabled
 * flag and cooldown.
 */
package com.pelvavio.splitcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends Activity {
    FirebaseAnalytics analytics;
    UserPrefs userPrefs;
    ConsentManager consent;
    AdGate adGate;

    AdView bannerAd;
    InterstitialAd interstitialAd;

    DisplayMetrics displayMetrics;

    /**
     * Returns false only when there is no AdGate, or when this is a start load and the cooldown is
     * still running. Otherwise it returns true once a load has been attempted, and the listener
     * reports the outcome.
     */
    private boolean loadInterstitial(boolean start) {
        if (adGate == null)
            return false;

        if (start && !adGate.isCooldownOver())
            return false;

        try {
            interstitialAd = new InterstitialAd(this);
            // Start and resume loads use different ad unit ids from string resources.
            interstitialAd.setAdUnitId(getResources().getString(start ?
                    R.string.ad_start : R.string.ad_resume));
            // Start loads use startAdListener, whose callbacks drive onAdStatus and
            // onInterstitialClosed. Other loads use resumeAdListener, which reloads after a close.
            interstitialAd.setAdListener(start ? startAdListener : resumeAdListener);
            interstitialAd.loadAd(buildAdRequest().build());
        } catch (Exception e) {
            Log.e("BaseActivity", "Cannot load interstitial", e);
            logError("load_interstitial");
            // Clearing the field makes the next non-start showInterstitial call request a fresh
            // load.
            interstitialAd = null;
        }

        return true;
    }

    /**
     * A start show skips the enabled and cooldown checks because loadInterstitial already checked
     * the cooldown for start loads. A non-start show needs ads enabled and the cooldown over. If
     * no ad object exists, it starts loading one for a later call and returns false.
     */
    private boolean showInterstitial(boolean start) {
        if (adGate == null)
            return false;
        if (!start && (!adGate.isAdsEnabled() || !adGate.isCooldownOver()))
            return false;

        if (interstitialAd == null) {
            if (!start)
                requestInterstitial();
            return false;
        }

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            return false;
        }

        // After a successful show, the time is recorded and ads are disabled. Another resume show
        // then needs both a later setAdsEnabled(true) and a full cooldown.
        adGate.setLastAdTime(System.currentTimeMillis());
        adGate.setAdsEnabled(false);
        return true;
    }

    /**
     * Reads the consent field, so it must only run after onCreate has set it.
     */
    private AdRequest.Builder buildAdRequest() {
        final AdRequest.Builder request = new AdRequest.Builder();

        request.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        request.addTestDevice("2375D2062EBBA62DD86269346496A95E");
        request.addTestDevice("C33C0382A836A6B98160BE2122D8B57D");
        request.addTestDevice("048FD55AA5A13BAFECBAE33DB3531A07");
        request.addTestDevice("AC7B959B29CB9F91EAE13D3B46E1071B");
        request.addTestDevice("0A9955540EAD8697E9B8CB641DBBEC69");

        request.addTestDevice("D867077C6EC1283702BD8B0DBB1BD69B");
        request.addTestDevice("974BF5B945987E0D34E0122D67C9BDAD");
        request.addTestDevice("2ECA1615446458DE4AC6E09C0D6CB38F");
        request.addTestDevice("75FBF0AFA2C5F01DE24580C090F89AFF");
        request.addTestDevice("D25DC7CADED4E0E59D241ADA27EC7759");
        request.addTestDevice("4A0EBF7154FB8A687584323573F0FB0C");
        request.addTestDevice("A806D8B086599F0C782BD3A103729CEC");
        request.addTestDevice("339CCC7E1ECF6C5F88A7E91467A65DE4");

        request.addTestDevice("F74AF2BDDCE754F6DA2EC3FA04E7781B");
        request.addTestDevice("F814C15D252E066A838E547C616D1A27");
        request.addTestDevice("BFD8A9FF4356D0A3414DE37DE74494BC");
        request.addTestDevice("5B787E3215F5E97D2FFBA80169C43D8A");
        request.addTestDevice("E37082F7FC4286001CC733685EEDD76D");
        request.addTestDevice("165BAAF32DAE5045C02FAE19DBF645F7");
        request.addTestDevice("89298B0532C7C1E5C4C85C9A946D54A8");
        request.addTestDevice("B64C085654388DB278C9D3B0FE4841B8");
        request.addTestDevice("C2B2A5F6309D12AFADA3724A0A63C0B1");
        request.addTestDevice("970E2C7F1D3505ED06A7FB90CB82A29F");
        request.addTestDevice("A12C6AAA2E919A0954025DAFDD63292E");

        // When consent calls for non-personalized ads, the network extras carry "npa" = "1" for
        // the ads adapter.
        if (consent.isNonPersonalizedAds()) {
            final Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return request;
    }

    void showToast(int resId) {
        Toast.makeText(getApplicationContext(), getResources().getText(resId), Toast.LENGTH_SHORT).show();
    }

    void showMessage(String tag, int resId) {
        DialogFragment f = MessageDialog.newInstance(getString(resId));
        f.show(getFragmentManager(), tag);
    }

    void showSettingsMessage(String tag, int resId) {
        DialogFragment f = MessageDialog.newInstance(getString(resId), 1);
        f.show(getFragmentManager(), tag);
    }

    /**
     * Does nothing when analytics was never created. Events are named "wom_" plus the key, with
     * the value under "data"; for example, logError("err_save") logs "wom_error".
     */
    public void logEvent(String key, String val) {
        if (analytics == null)
            return;

        final Bundle params = new Bundle();
        params.putString("data", val);

        analytics.logEvent("wom_" + key, params);
    }

    public void setAdsEnabled(boolean value) {
        if (adGate != null)
            adGate.setAdsEnabled(value);
    }

    /**
     * Hook for subclasses, called with the dialog's fragment tag whenever a MessageDialog is
     * cancelled or one of its buttons is pressed.
     */
    void onDialogDismissed(String tag) {

    }

    /**
     * Dialog that keeps its message and flags in fragment arguments, so they survive the fragment
     * being recreated. Its host activity must be a BaseActivity because of the casts.
     */
    public static class MessageDialog extends DialogFragment {
        public static MessageDialog newInstance(String message) {
            return newInstance(message, 0);
        }

        public static MessageDialog newInstance(String message, int flags) {
            MessageDialog f = new MessageDialog();

            Bundle args = new Bundle();
            args.putString("message", message);
            args.putInt("flags", flags);

            f.setArguments(args);

            return f;
        }

        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            ((BaseActivity) getActivity()).onDialogDismissed(getTag());
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final BaseActivity activity = (BaseActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(
                            getArguments().getString("message"))
                    .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.onDialogDismissed(getTag());
                        }
                    });

            int flags = getArguments().getInt("flags");

            // Flag 1 adds a button that opens the app's system settings
            if ((flags & 1) != 0) {
                builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(i);

                        activity.onDialogDismissed(getTag());
                    }
                });
            }

            return builder.create();
        }
    }

    CamApplication getCamApplication() {
        return (CamApplication) getApplication();
    }

    public void logButtonEvent(String value) {
        logEvent("button", value);
    }

    public void logError(String value) {
        logEvent("error", value);
    }

    /**
     * Returns before consent is checked, leaving adGate null, so StartActivity calls this again
     * once consent finishes. Analytics starts only when consent is not required, but the AdGate is
     * created either way.
     */
    void initAnalytics() {
        if (!consent.isConsentChecked())
            return;
        if (!consent.isConsentRequired()) {
            this.analytics = FirebaseAnalytics.getInstance(this);
            analytics.setAnalyticsCollectionEnabled(true);
        }

        adGate = AdGate.getInstance(this);
    }

    public void logParams(String value) {
        logEvent("params", value);
    }

    public boolean tryShowInterstitial() {
        return showInterstitial(false);
    }

    public boolean showStartInterstitial() {
        return showInterstitial(true);
    }

    public boolean requestInterstitial() {
        return loadInterstitial(false);
    }

    public boolean loadStartInterstitial() {
        return loadInterstitial(true);
    }

    public void onInterstitialClosed() {
    }

    public void onAdStatus(boolean loaded) {
    }

    /**
     * Loads the banner at most once per activity, because a non-null bannerAd returns early. The
     * layout must contain R.id.ad_view.
     */
    public void loadBanner() {
        if (adGate == null)
            return;

        if (bannerAd != null)
            return;

        final long now = System.currentTimeMillis();
        if (now < 0)
            return;

        bannerAd = findViewById(R.id.ad_view);
        try {
            bannerAd.loadAd(buildAdRequest().build());
        } catch (Exception e) {
            Log.e("BaseActivity", "Cannot load banner", e);
            logError("load_banner");
        }
    }

    /**
     * The display metrics are read before super.onCreate, and EditActivity's touch handling uses
     * them. CamApplication.onCreate must already have run, or getInstance() returns null here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        displayMetrics = getResources().getDisplayMetrics();
        super.onCreate(savedInstanceState);
        userPrefs = CamApplication.getInstance().getUserPrefs();

        consent = ConsentManager.getInstance();

        initAnalytics();
    }

    @Override
    protected void onDestroy() {
        // Errors while destroying the banner are swallowed so super.onDestroy still runs.
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    AdListener startAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int error) {
            onAdStatus(false);
        }

        @Override
        public void onAdClosed() {
            onInterstitialClosed();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
            onAdStatus(true);
        }

        @Override
        public void onAdOpened() {
        }
    };

    AdListener resumeAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int error) {
            // With the field cleared, the next tryShowInterstitial starts a new load instead of
            // showing.
            interstitialAd = null;
        }

        @Override
        public void onAdClosed() {
            requestInterstitial();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdOpened() {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
