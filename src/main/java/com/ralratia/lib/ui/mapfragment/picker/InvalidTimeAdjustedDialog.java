/*
 * Shows a single-button error with no state or callbacks; the message's format argument comes from
 * an integer resource holding the future booking limit in minutes.
 */
package com.ralratia.lib.ui.mapfragment.picker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralratia.lib.R;

/**
 * Tells the user that the chosen pickup time was not allowed and has been replaced.
 */
public class InvalidTimeAdjustedDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK only dismisses, and nothing is reported back to the caller.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_title_error)
                .setMessage(getString(R.string.booking_time_error,
                        getResources().getInteger(R.integer.future_booking_limit_minutes)))
                .setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
