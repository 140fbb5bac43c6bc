/*
 * Creates a toast, shows it at once and returns it to the caller.
 */
package com.ralratia.lib.ui.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast in one call.
 */
public class ToastUtil {

    public static Toast makeAndShowToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
        return toast;
    }

    public static Toast makeAndShowToast(Context context, int textResId, int duration) {
        // Resolves the text resource with the context, then delegates to the string overload.
        return makeAndShowToast(context, context.getString(textResId), duration);
    }
}
