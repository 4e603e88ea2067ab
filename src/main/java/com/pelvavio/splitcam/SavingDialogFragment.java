/*
 * A progress dialog with the saving message that the user cannot cancel, so it stays up until the
 * host dismisses the fragment.
 */
package com.pelvavio.splitcam;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

public class SavingDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Resources res = activity.getResources();
        ProgressDialog progDialog = new ProgressDialog(activity);
        progDialog.setMessage(res.getString(R.string.msg_saving));
        // Back press cannot dismiss it; only code can.
        progDialog.setCancelable(false);
        return progDialog;
    }
}
