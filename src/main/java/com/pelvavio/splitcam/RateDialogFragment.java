/*
 * Builds a cancelable rating prompt for a CamActivity host with three buttons, each logging its
 * own event name. OK logs rate_yes and calls openMarketPage, Never logs rate_never and calls
 * markRatePrompted, and Not now only logs rate_no; closing the dialog with back or a touch outside
 * logs nothing.
 */
package com.pelvavio.splitcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

public class RateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CamActivity, or this cast throws.
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        alertBuilder.setMessage(res.getString(R.string.help_rate))
                .setCancelable(true)
                .setPositiveButton(res.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.logButtonEvent("rate_yes");
                                activity.openMarketPage();
                            }
                        })
                .setNeutralButton(res.getString(R.string.never),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.logButtonEvent("rate_never");
                                // Only this button calls markRatePrompted; Not now and cancelling
                                // do not call it.
                                activity.markRatePrompted();
                            }
                        })
                .setNegativeButton(res.getString(R.string.not_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.logButtonEvent("rate_no");
                            }
                        });

        return alertBuilder.create();
    }
}
