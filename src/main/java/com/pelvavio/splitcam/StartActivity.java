/*
 * Splash screen that spins the logo while consent is requested, then starts analytics and tries to
 * load the start interstitial. It opens CamActivity directly when no load can start, after the ad
 * closes, or when the ad fails, arrives while paused or cannot be shown. Each path calls
 * openCamera, which also finishes this screen.
 */
package com.pelvavio.splitcam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class StartActivity extends BaseActivity implements ConsentManager.ConsentCallback {
    ImageView logoView;
    /**
     * Starts as true and is only cleared in onResume, so an ad that loads while this screen is not
     * in the foreground is skipped.
     */
    boolean paused = true;

    RotateAnimation spinner;

    @Override
    public void onFinished() {
        Log.d("StartActivity", "consentDone");

        // Consent has been checked by now, so this call creates the AdGate that the earlier call
        // in onCreate skipped.
        initAnalytics();

        // False means no AdGate exists or the cooldown is running, and no listener callback will
        // follow.
        if (!loadStartInterstitial()) {
            stopSpinner();
            openCamera();
        }
    }

    @Override
    public void onInterstitialClosed() {
        openCamera();
    }

    @Override
    public void onAdStatus(boolean loaded) {
        stopSpinner();
        boolean shown;

        // Showing needs both a loaded ad and a resumed activity; otherwise the app goes straight
        // to the camera.
        if (!paused && loaded) {
            shown = showStartInterstitial();
            if (!shown)
                logError("show_interstitial");
        } else
            shown = false;

        if (!shown)
            openCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        logoView = findViewById(R.id.start_image);

        spinner = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatCount(Animation.INFINITE);
        spinner.setDuration(1000);

        startSpinner();
        ConsentManager.getInstance().requestConsent(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    void stopSpinner() {
        logoView.clearAnimation();
        spinner.reset();
    }

    void startSpinner() {
        logoView.startAnimation(spinner);
    }

    void openCamera() {
        startActivity(new Intent(this, CamActivity.class));
        finish();
    }
}
