/*
 * Declares location access for the app: permission checks and requests, location settings checks,
 * the last known and ongoing location through LocationListener, and a mock mode that supplies a
 * set Location.
 */
package com.ralratia.lib.core.location;

import android.location.Location;

public interface LocationManagerInterface {

    /**
     * Request code for the fine location permission request; results come back through
     * onRequestPermissionsResult as requestCode.
     */
    int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 203;

    enum PermissionResult {
        UNKNOWN,
        GRANTED,
        DENIED,
        DISABLED
    }

    boolean isPermissionGranted();
    boolean isPermissionDisabled();
    void setPermissionListener(PermissionListener permissionListener);
    void getLocationPermission();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void setMockMode(boolean mockMode);
    void setMockLockation(Location location);
    boolean waitingForPermissionResult();
    void checkLocationSettings();
    void onSettingsRequestResult(int result);
    Location getLastLocation();
    void requestLocationUpdates(LocationListener listener);
    void requestLastLocation(LocationListener listener);
    void removeLocationUpdates();

    interface AddressListener {
        void addressReceived(String address);
        void error();
    }
}
