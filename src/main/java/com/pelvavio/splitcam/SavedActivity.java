/*
 * Shows the saved result and lets the user share it. It expects the "uri" and "previewPath" extras
 * that EditActivity sets, and displays the preview bitmap decoded from previewPath. Both share
 * buttons send the image uri through a chooser, either to any handler or only to one specific
 * package. Ads are re-enabled each time the screen resumes.
 */
package com.pelvavio.splitcam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class SavedActivity extends BaseActivity implements View.OnClickListener {
    Uri imageUri;
    String previewPath;

    BitmapDrawable preview;

    @Override
    public void onClick(View v) {
        String buttonName;
        switch (v.getId()) {
            case R.id.share_instagram:
                buttonName = "share_instagram";
                shareInstagram();
                break;
            case R.id.share_any:
                buttonName = "share_any";
                shareAny();
                break;
            default:
                return;
        }
        // Only the two share buttons are logged; other ids return early.
        logButtonEvent(buttonName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved);

        Bundle extras = getIntent().getExtras();

        // Getting the extras fails when the activity is started without them.
        imageUri = Uri.parse(extras.getString("uri"));
        previewPath = extras.getString("previewPath");

        findViewById(R.id.share_instagram).setOnClickListener(this);
        findViewById(R.id.share_any).setOnClickListener(this);

        Bitmap rawImage = BitmapFactory.decodeFile(previewPath, null);
        preview = new BitmapDrawable(getResources(), rawImage);
        ((ImageView) findViewById(R.id.image)).setImageDrawable(preview);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the next tryShowInterstitial show again, because showInterstitial disables ads
        // after every show.
        setAdsEnabled(true);
    }

    void shareAny() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, imageUri);

        startActivity(Intent.createChooser(share, getResources().getString(R.string.prompt_share)));
    }

    /**
     * Searches the default-category activities that accept an image/jpeg SEND for one exact
     * package name. If it is found, the intent is pinned to that package; if not, a toast is shown
     * and nothing is sent.
     */
    void shareInstagram() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean found = false;

        for (int i = 0; i < resInfos.size(); i++) {
            String pack = resInfos.get(i).activityInfo.packageName;
            if (pack == null)
                continue;
            if (pack.equals("com.instagram.android")) {
                intent.setPackage(pack);
                found = true;
                break;
            }
        }

        if (!found) {
            showToast(R.string.no_instgram);
            return;
        }

        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.prompt_share)));
    }
}
