package com.ralratia.lib;

import android.provider.Settings;

/**
 * The app as the tests' host runs it: a phone has a device id before any app starts, which
 * Robolectric's device lacks, so it is set first. Each app is a new process, with no old booking
 * file store read by an earlier one.
 */
public class TestRalraTiaApp extends RalraTiaApp {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        TestHost.newProcess();
        super.onCreate();
    }
}
