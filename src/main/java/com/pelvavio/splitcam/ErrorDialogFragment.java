/*
 * Shows a non-cancelable alert for an error code that arrives through setArguments under "error"
 * and survives recreation through saved state. Code -10 gets its own message, and its dismiss
 * button also closes the host activity; any other code shows a generic message and leaves the
 * activity open.
 */
package com.pelvavio.splitcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {

    int errorCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            errorCode = savedInstanceState.getInt("error");
        }
        // The host must be a CamActivity, or this cast throws.
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        String msg;
        // -10: the camera could not be opened
        if (errorCode == -10) {
            msg = res.getString(R.string.msg_err_camera_not_available);
        }
        else {
            msg = res.getString(R.string.msg_err_unknown);
        }
        alertBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (errorCode == -10) {
                                    activity.finish();
                                }
                            }
                        });

        return alertBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("error", errorCode);
    }

    @Override
    public void setArguments(Bundle args) {
        errorCode = args.getInt("error");
    }
}
