/*
 * Robolectric tests of the launch path: StartActivity, the consent lookup, the start interstitial
 * and the hand-off to CamActivity, plus consent storage and analytics logging. Most tests keep the
 * debug consent mode that newDevice sets; the consent tests turn it off so the form and stored
 * answers matter, and set the stored answer through ConsentInformation before calling
 * requestConsent. Analytics events are read back from the log lines written under the
 * FirebaseAnalytics tag, in the order logged.
 */
package com.pelvavio.splitcam;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.pelvavio.splitcam.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        newDevice(true);
    }

    static List<String> analyticsEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.add(item.msg);
        return events;
    }

    /** Job 1: splash, consent lookup, start interstitial shown and closed, then the camera. */
    @Test
    public void launchShowsTheStartAdThenTheCamera() {
        StartActivity start = start(StartActivity.class, null);
        assertTrue(start.consent.isConsentChecked());
        // Showing the start interstitial starts the cooldown.
        assertFalse(start.adGate.isCooldownOver());
        // StartActivity finishes itself once it has started the camera screen.
        assertTrue(start.isFinishing());
        CamActivity cam = follow(start, CamActivity.class);
        // Compare the consent-form test, where analytics stays null after the form's positive
        // answer.
        assertNotNull(cam.analytics);
    }

    /** A second launch within the cooldown skips the start interstitial. */
    @Test
    public void launchInTheCooldownSkipsTheStartAd() {
        // The first launch starts the cooldown, so the second StartActivity makes no interstitial.
        launch();
        StartActivity again = start(StartActivity.class, null);
        assertNull(again.interstitialAd);
        follow(again, CamActivity.class);
    }

    /**
     * Job 2: in the EEA with no answer yet, the form shows and its answer sets personalized or
     * non-personalized ads (npa=1); the menu offers Ad settings, which shows the form again.
     */
    @Test
    public void consentFormAnswerSetsPersonalizedAds() {
        ConsentManager.debugMode = false;
        StartActivity start = start(StartActivity.class, null);
        // With debug mode off the form is needed, so StartActivity stays open until it is
        // answered.
        assertFalse(start.isFinishing());
        click(latestDialog(), BUTTON_POSITIVE);
        CamActivity cam = follow(start, CamActivity.class);
        // The positive answer gives personalized ads, so the request carries no AdMob extras.
        assertNull(cam.interstitialAd.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        assertNull(cam.analytics);

        ListView menu = CamActivityTest.openMenu(cam);
        // The third item, Ad settings, is shown because consent is required here.
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 2, 2);
        idle();
        click(latestDialog(), BUTTON_NEGATIVE);
        // A new request is made so it carries the answer just given.
        cam.requestInterstitial();
        assertEquals("1", cam.interstitialAd.getRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /** A stored answer is applied without the form; outside the EEA none is needed. */
    @Test
    public void storedConsentIsAppliedWithoutTheForm() {
        ConsentManager.debugMode = false;
        ConsentManager consent = ConsentManager.getInstance();
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        // A one-element array lets the lambdas count calls.
        final int[] finished = {0};
        consent.requestConsent(RuntimeEnvironment.getApplication(), () -> finished[0]++);
        idle();
        // The callback runs once per request, with no form shown.
        assertEquals(1, finished[0]);
        assertFalse(consent.isNonPersonalizedAds());
        assertTrue(consent.isConsentRequired());

        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        consent.requestConsent(RuntimeEnvironment.getApplication(), () -> finished[0]++);
        idle();
        assertEquals(2, finished[0]);
        assertTrue(consent.isNonPersonalizedAds());
        // A stored answer is applied without any dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestDialog());

        ConsentManager.debugMode = true;
        consent.requestConsent(RuntimeEnvironment.getApplication(), () -> finished[0]++);
        idle();
        // In debug mode consent is neither required nor non-personalized.
        assertFalse(consent.isConsentRequired() || consent.isNonPersonalizedAds());
    }

    /** Job 14: button, error and params events are logged once analytics has started. */
    @Test
    public void eventsAreLoggedOnlyOnceAnalyticsStarted() {
        BaseActivity early = start(SavedActivity.class, new android.content.Intent()
                .putExtra("uri", "content://media/1").putExtra("previewPath", "none"));
        early.logButtonEvent("early");
        // Nothing logged before analytics has started is kept.
        assertTrue(analyticsEvents().isEmpty());

        CamActivity cam = cameraScreen();
        cam.orientationButton.performClick();
        cam.logError("err_x");
        cam.logParams("o1");
        // Each event is prefixed "wom_", and the orientation button is logged as "ori".
        assertEquals(java.util.Arrays.asList("wom_button ori", "wom_error err_x", "wom_params o1"), analyticsEvents());
    }
}
