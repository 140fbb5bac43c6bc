// Stand-in for Play services' LocationSettingsResponse (com.google.android.gms.location): the settings
// client needs the Play services host; SettingsClient answers with this when location is switched on.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
