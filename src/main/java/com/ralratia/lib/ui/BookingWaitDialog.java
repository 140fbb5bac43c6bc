package com.ralratia.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Builds the dialog shown while a booking is being created: a spinner the user cannot dismiss.
 */
public class BookingWaitDialog {

    public static AlertDialog newInstance(Context context, int themeResId) {
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        return new AlertDialog.Builder(context, themeResId)
                .setView(progress)
                .setCancelable(false)
                .create();
    }
}
