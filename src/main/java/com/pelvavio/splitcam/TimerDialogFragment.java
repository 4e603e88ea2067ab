/*
 * Lets the user pick one of three timer options from radio buttons and starts the timer on the
 * host CamActivity with the chosen index. The index travels under "sel": setArguments reads it in,
 * the saved state keeps it across recreation, and it preselects the matching button when the
 * dialog is built.
 */
package com.pelvavio.splitcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class TimerDialogFragment extends DialogFragment implements View.OnClickListener {

    int selectedOption;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedOption = savedInstanceState.getInt("sel");
        }
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        View view = activity.getLayoutInflater().inflate(R.layout.radio, null);

        int radioId = -1;
        // Options 0 to 2 map to the three buttons; any other value leaves every button unchecked.
        switch (selectedOption) {
            case 0: radioId = R.id.radio_one; break;
            case 1: radioId = R.id.radio_two; break;
            case 2: radioId = R.id.radio_three; break;
        }
        final RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        if (radioId >= 0) {
            RadioButton button = radioGroup.findViewById(radioId);
            button.setChecked(true);
        }

        alertBuilder.setView(view)
            .setPositiveButton(res.getText(R.string.start_timer), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If no button is checked, checkedId is -1 and selectedOption keeps its
                    // earlier value, which is still passed to startTimer.
                    int checkedId = radioGroup.getCheckedRadioButtonId();
                    switch (checkedId) {
                        case R.id.radio_one: selectedOption = 0; break;
                        case R.id.radio_two: selectedOption = 1; break;
                        case R.id.radio_three: selectedOption = 2; break;
                    }
                    activity.startTimer(selectedOption);
                }
            });
        return alertBuilder.create();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sel", selectedOption);
    }

    @Override
    public void setArguments(Bundle args) {
        selectedOption = args.getInt("sel");
    }
}
