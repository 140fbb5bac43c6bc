package com.ralratia.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message that the user cannot dismiss, shown while a request runs.
 */
public class IndeterminateBlockingDialog extends ProgressDialog {

    public IndeterminateBlockingDialog(Context context, int messageResId) {
        super(context);
        setMessage(context.getString(messageResId));
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
