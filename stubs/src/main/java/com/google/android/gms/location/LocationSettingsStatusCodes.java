// Stand-in for Play services' LocationSettingsStatusCodes (com.google.android.gms.location): the settings
// client needs the Play services host; SettingsClient fails with RESOLUTION_REQUIRED when location is off.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
