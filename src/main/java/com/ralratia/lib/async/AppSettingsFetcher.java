/*
 * Requests the app settings and reports them with a validity flag. fetch builds an
 * RAppSettingsRequest from app state and runs an AppSettingsRequestTask on the serial executor. It
 * then adapts that task's callbacks: received settings are passed on together with the result of
 * appSettingsValid. Any error, including an exception while preparing the request, becomes a plain
 * onError.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RAppSettingsRequest;
import com.braromex.smartMove.common.ralratia.model.PhoneType;
import com.ralratia.lib.core.AppStateInterface;

import timber.log.Timber;

public class AppSettingsFetcher {
    private final AppStateInterface appState;

    public AppSettingsFetcher(AppStateInterface appState) {
        this.appState = appState;
    }

    public void fetch(Listener listener) {
        Timber.i("Fetching app settings");

        if (appState == null) {
            Timber.w("Oops, app hasn't been initialised correctly");
            listener.onError();
            return;
        }

        try {
            RAppSettingsRequest settingsRequest = new RAppSettingsRequest();
            // Branded apps identify themselves by package name; other apps send no package name.
            settingsRequest.setAppId(appState.isBrandedApp() ? appState.getPackageName() : "");
            settingsRequest.setEnvironment(appState.getEnvironment());
            settingsRequest.setPhoneId(appState.getDeviceId());
            settingsRequest.setToken(appState.getServerRequestToken());
            settingsRequest.setPhoneType(PhoneType.ANDROID);

            AppSettingsRequestTask task = new AppSettingsRequestTask(appState.getAppSettingsRequestUrl(), settingsRequest, appState.getNetworkLayer(),
                    new AppSettingsRequestTask.Listener() {
                        @Override
                        public void onAppSettingsReceived(RAppSettings settings) {
                            listener.onAppSettingsReceived(settings, appSettingsValid(settings));
                        }

                        @Override
                        public void onError(int errorMessageId) {
                            listener.onError();
                        }
                    });
            // The serial executor runs queued tasks one at a time in submission order; the
            // callbacks arrive later on the main thread, after fetch has returned.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } catch (Exception e) {
            listener.onError();
        }
    }

    /**
     * Valid if the store block is complete (current version, store URL and at least one fleet id).
     * For non-branded apps only, the server block also counts: a logging URL, a protocol version
     * above 0 and at least one server entry.
     */
    private boolean appSettingsValid(RAppSettings settings) {
        return (settings.getCurrentVersion() != null &&
                !settings.getCurrentVersion().isEmpty() &&
                settings.getAppstoreURL() != null &&
                !settings.getAppstoreURL().isEmpty() &&
                !settings.getFleetIds().isEmpty()) ||

                (!appState.isBrandedApp() &&
                settings.getLoggingServletURL() != null &&
                !settings.getLoggingServletURL().isEmpty() &&
                settings.getMinimumProtocolVersion() > 0 &&
                settings.getServerData() != null &&
                !settings.getServerData().isEmpty());
    }

    public interface Listener {
        void onAppSettingsReceived(RAppSettings appSettings, boolean valid);

        void onError();
    }
}
