/*
 * Decides at startup, from server app settings, whether the installed app must update or may be
 * offered an update. It calls the listener's onComplete when startup may carry on. A protocol
 * older than the server minimum opens the forced-update screen and finishes the activity. A newer
 * app version code shows a dismissible prompt, at most once per offered version.
 */
package com.ralratia.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.ui.ForceUpdateActivity;
import com.ralratia.lib.ui.util.ToastUtil;

import timber.log.Timber;

public class VersionChecker {
    /**
     * onComplete tells the caller to carry on; it is not called after a forced update or after the
     * store link opens.
     */
    public interface Listener {
        
        void onComplete();
    }

    public static void checkVersion(AppStateInterface appState, Activity activity, Listener listener) {
        RAppSettings appSettings = appState.getAppSettings();
        // Without settings there is nothing to compare, so startup carries on.
        if (appSettings == null) {
            listener.onComplete();
            return;
        }

        int latestProtocolVersion = appSettings.getMinimumProtocolVersion();
        int currentProtocolVersion = activity.getResources().getInteger(R.integer.ralratia_protocol_version);

        // The -1 remains when the server version is not an integer, so no upgrade prompt is shown.
        int latestAppVersionCode = -1;
        try {
            latestAppVersionCode = Integer.parseInt(appSettings.getCurrentVersion());
        } catch (NumberFormatException e) {
            Timber.w("Error parsing version code as int: %s", appSettings.getCurrentVersion());
        }

        // The protocol check comes first and outranks the version check: a server minimum of 5
        // against a built-in 4 forces the update.
        if (latestProtocolVersion > currentProtocolVersion) {
            Timber.i("Force update from protocol %s to %s", currentProtocolVersion, latestProtocolVersion);
            startForceUpdateAppVersionActivity(activity, appSettings.getAppstoreURL());
            activity.finish();
            return;
        }

        if (latestAppVersionCode > appState.getVersionCode()) {
            Timber.i("Prompt user to upgrade from %s to %s", appState.getVersionCode(), latestAppVersionCode);
            String previousOfferedUpdateVersion = appState.getOfferedUpdateVersion();
            String updateString = Integer.toString(latestAppVersionCode);

            // The same newer version is offered only once: a server version of 120 with "120"
            // already stored completes at once.
            if (updateString.equals(previousOfferedUpdateVersion)) {
                listener.onComplete();
                return;
            }

            promptForUpdate(appSettings.getAppstoreURL(), activity, listener);
            // Stored when the dialog is shown, so dismissing it still counts as offered.
            appState.setOfferedUpdateVersion(updateString);

            return;
        }

        listener.onComplete();
    }

    private static void startForceUpdateAppVersionActivity(Activity activity, String appstoreURL) {
        Intent intent = new Intent(activity, ForceUpdateActivity.class);
        if (appstoreURL != null) {
            intent.putExtra("updateUri", appstoreURL);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private static void promptForUpdate(String appstoreURL, Activity activity, Listener listener) {
        // Tapping update opens the store URL; the listener is called only when no activity can
        // open it.
        DialogInterface.OnClickListener updateListener = (dialogInterface, i) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appstoreURL));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.makeAndShowToast(activity, R.string.ralratia_update_activity_error_toast_message, Toast.LENGTH_SHORT);
                listener.onComplete();
            }
        };

        DialogInterface.OnClickListener dismissListener = (dialogInterface, i) -> listener.onComplete();
        DialogInterface.OnCancelListener cancelListener = dialogInterface -> listener.onComplete();

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.ralratia_newer_version_available_dialog_title)
                .setMessage(R.string.ralratia_newer_version_available_dialog_message)
                .setNegativeButton(R.string.ralratia_generic_dismiss_button_label, dismissListener)
                .setPositiveButton(R.string.ralratia_newer_version_available_dialog_update_button, updateListener)
                .setCancelable(true)
                .create();
        // Cancelling the dialog by back press or an outside tap also lets startup carry on.
        dlg.setOnCancelListener(cancelListener);
        dlg.show();
    }
}
