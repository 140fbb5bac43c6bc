/*
 * Runs app start-up as a fixed queue of steps: database migration, push registration, settings,
 * attribute and fleet fetches, a Play services check, data purging, crash-log handling and a
 * version check. Each step is posted to the main handler and must call resumeInitSequence when it
 * finishes, often from an async callback or a dialog button, which takes the next step. The
 * listener's onComplete fires once the queue is empty. Every resume checks the network first and
 * shows a retry/exit dialog if it is down. Failures in the settings, user-settings, attribute or
 * fleet steps restart the whole queue up to MAX_RETRIES times, then show an error dialog.
 */
package com.ralratia.lib.init;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PUserSettings;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RResponse;
import com.braromex.smartMove.common.ralratia.json.RSetUserSettingsRequest;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.model.PhoneType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.VersionChecker;
import com.ralratia.lib.async.AppSettingsFetcher;
import com.ralratia.lib.async.UserSettingsSendTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.smartmove.androidfilelogger.ApiConfig;
import com.smartmove.androidfilelogger.CrashLogger;
import com.smartmove.androidfilelogger.LogManagerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class AppInitialiser {

	public interface Listener {
		void onComplete();
	}

	/**
	 * Starting from 0, the first failure restarts with 1 and the second with 2. The third fails
	 * the 2 < 2 test and shows the dialog, so there are three attempts in all.
	 */
	private static final int MAX_RETRIES = 2;
	private Activity activity;
	private AppStateInterface appState;
	private Listener listener;
	private DataStoreInterface dataStore;
	private CrashLogger crashLogger;

	private int retries;
	/**
	 * Stays true for this instance's lifetime, so a restart that reaches the Play services step
	 * again skips the prompt.
	 */
	private boolean googlePlayServicesPrompted;

	private FleetManagerInterface fleetManager;
	/**
	 * Steps still to run in this pass; resumeInitSequence takes them from the head one at a time.
	 */
	private List<Runnable> initSequenceTasks = new ArrayList<>();
	private Handler mainThreadHandler = null;


	/**
	 * The migration step does not resume by itself; the sequence moves on only when the data store
	 * reports through this listener.
	 */
	private DataStoreInterface.Listener datastoreMigrateListener = () -> resumeInitSequence();

    public AppInitialiser(AppStateInterface appState, Activity activity, DataStoreInterface dataStore, FleetManagerInterface fleetManager, LogManagerInterface logManager, Listener listener) {

		this.activity = activity;
		this.appState = appState;
		this.fleetManager = fleetManager;
		this.listener = listener;
        this.dataStore = dataStore;
		// A no-argument Handler binds to the looper of the thread running the constructor, so the
		// steps are posted to that thread.
		mainThreadHandler = new Handler();

		// A labelRes of 0 means the app label has no string resource, so a placeholder goes into
		// the log subject instead.
		String appName = activity.getApplicationInfo().labelRes != 0
				? activity.getString(activity.getApplicationInfo().labelRes)
				: "<undef>";
		String subject = String.format("RalraTia Logs Uploaded (Android %s %s)", appName, appState.getEnvironment());
		Map<String,String> headers = new HashMap<>();
		headers.put("subject", subject);
		// Uploads target the problem-report URI with a subject header that names the app and its
		// environment.
		crashLogger = new CrashLogger(activity, logManager, activity.getString(R.string.crash_log_file), new ApiConfig(appState.getProblemReportUri(), headers));
    }

	public void startInitSequence(int retries) {
		Timber.i("Starting app init sequence: %s", retries);
		// Keeps the count passed by a retry, so restarts caused by failures accumulate toward
		// MAX_RETRIES.
		this.retries = retries;

		Runnable[] tasks = {
				this::migrateDatabase,
				this::firebaseCloudMessagingRegistration,
				this::fetchAppSettings,
				this::sendUserSettings,
				this::fetchAttributes,
				this::fetchFleets,
				this::verifyGooglePlayServices,
				this::purgeOldData,
				this::checkCrashLog,
				this::checkVersion
		};

		// Drops any steps left from an earlier pass, so every start or retry begins again with
		// migration.
		initSequenceTasks.clear();
		Collections.addAll(initSequenceTasks, tasks);

		resumeInitSequence();
	}

    private void resumeInitSequence() {
	    // Checked before every step, so losing the network mid-sequence stops progress until the
	    // user retries from the start.
	    if (!appState.isNetworkAvailable()) {
	        showNoInternetDialog();
        } else if (initSequenceTasks.isEmpty()) {
			listener.onComplete();
		} else {
			// Each step is removed before it is posted, so it runs once per pass. Posting instead
			// of calling directly also keeps steps that resume synchronously from nesting on the
			// call stack.
			Runnable task = initSequenceTasks.remove(0);
			mainThreadHandler.post(task);
		}
	}

    private void migrateDatabase() {
	    // The listener is registered before migrate is called, so the completion report has
	    // somewhere to go.
	    dataStore.addMigrationListener(datastoreMigrateListener);
        dataStore.migrate(activity.getApplicationContext());
    }

    private void showNoInternetDialog() {
        // Posted to the main looper so the dialog is built on the UI thread, whichever thread
        // resumed the sequence.
        new Handler(Looper.getMainLooper()).post(() -> {
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
						.setTitle(R.string.dialog_title_error)
						.setCancelable(false)
						.setMessage(R.string.dialog_no_internet)
						.setPositiveButton(R.string.button_retry, (dialog, which) -> {
							dialog.dismiss();
							// Retry resets the count to 0, which gives a fresh set of automatic
							// restarts.
							startInitSequence(0);
						})
						.setNegativeButton(R.string.button_exit, (dialog, which) -> {
							dialog.dismiss();
							activity.finishAffinity();
						})
						.create().show();
			}
        });
    }

	private void firebaseCloudMessagingRegistration() {
		Timber.i("Registering for push notifications");
		appState.registerPushNotifications();
		// Resumes immediately; registration is not waited on.
		resumeInitSequence();
	}


	private void fetchAppSettings() {
		Timber.i("Fetching app settings");
		AppSettingsFetcher fetcher = new AppSettingsFetcher(appState);
		fetcher.fetch(new AppSettingsFetcher.Listener() {
			@Override
			public void onAppSettingsReceived(RAppSettings settings, boolean isValid) {
				Timber.i("%s app settings received: %s", isValid ? "Valid" : "Invalid", settings);
				// Invalid settings are handled like a failed request and go down the same retry
				// path.
				if (isValid) {
					appState.setAppSettings(settings);
					resumeInitSequence();
				} else {
					showFetchSettingsErrorDialog();
				}
			}

			@Override
			public void onError() {
				showFetchSettingsErrorDialog();
			}
		});
	}

	private void showFetchSettingsErrorDialog() {
		// Automatic restarts come before any dialog; the user sees the error only once the count
		// reaches MAX_RETRIES.
		if (retries < MAX_RETRIES) {
			retries++;
			startInitSequence(retries);
		} else {
			new Handler(Looper.getMainLooper()).post(() -> {
				RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("Show Initialiser Error Dialog")
						.build());

				Bundle bundle = new Bundle();
				bundle.putInt("version", appState.getVersionCode());
				RalraTiaApp.firebaseAnalytics.logEvent("show_initialiser_error_dialog", bundle);

				// Clearing the settings before showing the dialog means checkCrashLog will skip
				// the crash log on a later pass until settings are fetched again.
				appState.setAppSettings(null);
				if (!activity.isFinishing() && !activity.isDestroyed()) {
					new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)
							.setTitle(R.string.dialog_title_error)
							.setCancelable(false)
							.setMessage(R.string.dialog_config_request_error)
							.setPositiveButton(R.string.button_retry, (dialog, which) -> {
								dialog.dismiss();
								startInitSequence(0);
							})
							.setNegativeButton(R.string.button_exit, (dialog, which) -> {
								dialog.dismiss();
								activity.finishAffinity();
							})
							.create().show();
				}
			});
		}
	}

	private void checkCrashLog() {

		Timber.i("Checking crash log");

		// Without app settings the crash log is neither sent nor offered, and the sequence just
		// continues.
		if (appState.getAppSettings() == null) {
			resumeInitSequence();
			return;
		}

		if (crashLogger.crashLogExists()) {
			// Developer and test builds, or an enabled debug UI, get a choice; everywhere else the
			// log is sent without asking.
			if (appState.getEnvironment() == Environment.DEV
					|| appState.getEnvironment() == Environment.TEST
					|| appState.isDebugUiEnabled()) {
				promptToSendCrashLogs();
			} else {
				sendCrashLog();
				resumeInitSequence();
			}
		} else {
			resumeInitSequence();
		}
	}

	private void sendCrashLog() {
		Timber.i("Sending crash log");
		// A fixed prefix is passed as the message identifier for the prepared log.
		String messageId = "Message:";
		crashLogger.prepareCrashLog(messageId);
	}


	private void promptToSendCrashLogs() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!activity.isFinishing() && !activity.isDestroyed()) {

				// All three buttons resume the sequence. Clear also deletes the log, and Keep
				// leaves it to be found again on the next start.
				DialogInterface.OnClickListener posListener = (dialog, id) -> {
					sendCrashLog();
					resumeInitSequence();
				};
				DialogInterface.OnClickListener negListener = (dialog, which) -> {
					crashLogger.deleteCrashLog();
					resumeInitSequence();
				};
				DialogInterface.OnClickListener neutListener = (dialog, which) -> {
					resumeInitSequence();
				};

				Dialog dialog = new AlertDialog.Builder(activity)
						.setTitle("Exiting RalraTia")
						.setMessage("What to do with crash log?")
						.setPositiveButton("Send", posListener)
						.setNegativeButton("Clear", negListener)
						.setNeutralButton("Keep", neutListener)
						.setCancelable(false)
						.create();
				// With cancel and outside-touch disabled, only the buttons can close the dialog,
				// so the sequence cannot stall because the dialog was dismissed silently.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	private void checkVersion() {
		Timber.i("Checking version");
		VersionChecker.checkVersion(appState, activity, () -> resumeInitSequence());
	}

	private void verifyGooglePlayServices() {
		Timber.i("Verify Google Play services");
		if (googlePlayServicesPrompted) {
			resumeInitSequence();
		} else {
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
			if (status != ConnectionResult.SUCCESS) {
				Timber.i("Play services no good: %s", status);
				Dialog dialog = getGooglePlayServicesNotAvailableDialog(status);
				// The sequence resumes however the dialog is closed; start-up is not blocked when
				// Play services are unavailable.
				dialog.setOnDismissListener((dismissedDialog) -> resumeInitSequence());
				dialog.show();
				googlePlayServicesPrompted = true;
			} else {
				resumeInitSequence();
			}
		}
	}

	private Dialog getGooglePlayServicesNotAvailableDialog(int status) {
		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, status, 105);
		// getErrorDialog can return null when the status has no resolution dialog, so a plain
		// message with a dismiss-only button is built instead.
		if (dialog != null) {
			return dialog;
		} else {
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.google_play_services_error_fallback_dialog_title)
					.setMessage(R.string.google_play_services_error_fallback_dialog_message)
					.setNegativeButton(R.string.ralratia_generic_dismiss_button_label, (dialogInterface, which) -> {

					})
					.create();
		}
	}

	private void purgeOldData() {

		Timber.i("Purging old data");

		// Resource values are in seconds and are multiplied by 1000 to get milliseconds. For
		// example, 3600 becomes 3,600,000, so the cutoff is one hour before now.
		long currentTime = System.currentTimeMillis();
		long expiryTime = activity.getResources().getInteger(R.integer.booking_request_expiry_seconds);
		expiryTime *= 1000;
		dataStore.deleteBookingRequestsDueBeforeTime(currentTime - expiryTime, null);

		expiryTime = activity.getResources().getInteger(R.integer.deleted_booking_expiry_seconds);
		expiryTime *= 1000;
		dataStore.purgeDeletedBookingsWithMessages(currentTime - expiryTime, this, null);

		expiryTime = activity.getResources().getInteger(R.integer.keep_messages_without_bookings_seconds);
		expiryTime *= 1000;
		dataStore.deleteBookingMessagesWithoutBooking(currentTime - expiryTime, this, null);

		// The purge calls are not waited on; the next step starts straight away.
		resumeInitSequence();
	}

	private void sendUserSettings() {

        PUserSettings settings = new PUserSettings();
		settings.setName(appState.getContactName());
		settings.setPhoneNumber(appState.getContactPhone());
		settings.setPhoneType(PhoneType.ANDROID.name());
		settings.setEnvironment(appState.getEnvironment().toString());
		settings.setEmail(appState.getContactEmail());
		settings.setPushNotificationId(appState.getFirebaseCloudMessagingToken());
		settings.setSoftwareVersion(Integer.toString(appState.getVersionCode()));
		settings.setPhoneHardware(Build.MANUFACTURER + " " + Build.MODEL);
		settings.setPhoneOS(Build.VERSION.RELEASE);
		Configuration config = activity.getResources().getConfiguration();
		// Emulators and devices without a usable ID report a fixed MCC/MNC
        if (appState.getDeviceId() == null
                || appState.getDeviceId().equals("000000000000000")
                || Build.FINGERPRINT.contains("generic")) {
            settings.setMcc(505);
            settings.setMnc(1);
        } else {
            settings.setMcc(config.mcc);
            settings.setMnc(config.mnc);
        }

		Timber.i("Sending user settings: %s", settings);

		RSetUserSettingsRequest request = new RSetUserSettingsRequest();
		// Only branded apps send their package name; other builds send an empty app ID.
		request.setAppId(appState.isBrandedApp() ? appState.getPackageName() : "");
		request.setPhoneId(appState.getDeviceId());
		request.setToken(appState.getServerRequestToken());
		request.setSettings(settings);

		UserSettingsSendTask sendTask = new UserSettingsSendTask(appState.getUserSettingsRequestUrl(), request, appState.getNetworkLayer(), new UserSettingsSendTask.Listener() {
			@Override
			public void onResponseReceived(RResponse response) {
				resumeInitSequence();
			}

			@Override
			public void onError(int errorCode) {
				showFetchSettingsErrorDialog();
			}
		});

		try {
			sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			// A refused executor is treated the same as a failed send.
			showFetchSettingsErrorDialog();
		}
	}

	private void fetchAttributes() {

		Timber.i("Fetching attributes");
		fleetManager.requestAttributes(new FleetManagerInterface.AttributeListener() {

			@Override
			public void onSuccess(List<PAttribute> attributes) {
				appState.setAvailableAttributes(attributes);
				resumeInitSequence();
			}

			@Override
			public void onError() {
				showFetchSettingsErrorDialog();
			}
		});
	}

	private void fetchFleets() {

		Timber.i("Fetching fleets");
		fleetManager.getAllFleets(new FleetManagerInterface.AllFleetsListener() {

			@Override
			public void onSuccess(Collection<PFleet> fleets, boolean fromCache) {
				// A cached fleet list counts as a failure, so start-up goes on only with a fresh
				// list from the server.
				if (fromCache) {
					onError();
				} else {
					List<PFleet> fleetList = new ArrayList<>(fleets);
					// String.compareTo orders names by character code, so uppercase names sort
					// before lowercase ones.
					Collections.sort(fleetList, (o1, o2) -> o1.getName().compareTo(o2.getName()));
					appState.setFleetList(fleetList);
					resumeInitSequence();
				}
			}

			@Override
			public void onError() {
				showFetchSettingsErrorDialog();
			}
		});
	}

}
