/*
 * Wraps a fused location provider client for one activity, tracking the location permission state
 * and passing location fixes to listeners. Permission requests go out through
 * getLocationPermission and come back through onRequestPermissionsResult. The device settings
 * check in checkLocationSettings comes back through onSettingsRequestResult. Their outcomes go to
 * the single PermissionListener under the fine-location request code. permissionResult gates
 * requestLocationUpdates, removeLocationUpdates and requestLastLocation, and the shared
 * locationCallback keeps lastLocation current for getLastLocation.
 */
package com.ralratia.lib.location;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.location.LocationListener;
import com.ralratia.lib.core.location.LocationManagerInterface;
import com.ralratia.lib.core.location.PermissionListener;

import timber.log.Timber;

public class LocationManager implements LocationManagerInterface {

    private static final long LOCATION_REQUEST_INTERVAL_MS = 1000;
    /**
     * Request code passed to startResolutionForResult in checkLocationSettings.
     */
    public static final int REQUEST_CHECK_LOCATION_SETTINGS = 0xCC;
    private final LocationRequest locationRequest;
    private Activity activity;
    private FusedLocationProviderClient locationProviderClient;
    private LocationListener locationListener;

    private PermissionListener permissionListener;
    private PermissionResult permissionResult = PermissionResult.UNKNOWN;

    private Location lastLocation;
    private AppStateInterface appState;
    /**
     * Set while a system permission dialog is pending. It makes getLocationPermission do nothing,
     * and onRequestPermissionsResult clears it.
     */
    private boolean waiting = false;


    public LocationManager(FusedLocationProviderClient locationProviderClient, Activity activity, AppStateInterface appState) {
        this.locationProviderClient = locationProviderClient;
        this.activity = activity;
        this.appState = appState;

        // Interval and fastest interval are both 1000 ms, with balanced power priority.
        // checkLocationSettings checks the device against this same request.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_REQUEST_INTERVAL_MS);
        locationRequest.setFastestInterval(LOCATION_REQUEST_INTERVAL_MS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Permission already held at construction is recorded, so updates can start without a
        // request; otherwise the state stays UNKNOWN.
        if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionResult = PermissionResult.GRANTED;
        }
    }

    @Override
    public void setMockMode(boolean enabled) {
        locationProviderClient.setMockMode(enabled);
    }

    @Override
    public void setMockLockation(Location location) {
        locationProviderClient.setMockLocation(location);
    }

    @Override
    public void getLocationPermission() {
        // While a request is pending, repeated calls are ignored, so only one dialog is shown. If
        // permission is already held, the listener is told GRANTED at once. Otherwise the request
        // is recorded in appState and the system dialog is opened.
        if(waiting){
            //ignore this
        }else if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionResult = PermissionResult.GRANTED;
            if (permissionListener != null) {
                permissionListener.permissionResult(PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, permissionResult);
            }
            waiting = false;
        } else {
                waiting = true;
                appState.setLocationPermissionRequested();
                ActivityCompat.requestPermissions(activity,new String[]{ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared for any request code, so an unrelated result also ends the waiting state.
        waiting = false;
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // An empty grantResults, which Android delivers when the request is cancelled, leaves
            // the state UNKNOWN.
            permissionResult = PermissionResult.UNKNOWN;
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionResult = PermissionResult.GRANTED;
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a rationale being due means the user may be asked again
                    // (DENIED). No rationale means further requests will not show the dialog,
                    // recorded as DISABLED.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(activity,ACCESS_FINE_LOCATION)){
                        permissionResult = PermissionResult.DENIED;
                    }else{
                        permissionResult = PermissionResult.DISABLED;
                    }
                }
            }
            if(permissionListener!=null){
                permissionListener.permissionResult(requestCode,permissionResult);
            }
        }
    }

    @Override
    public boolean isPermissionGranted() {
        return permissionResult == PermissionResult.GRANTED;
    }

    @Override
    public boolean isPermissionDisabled() {
        return permissionResult == PermissionResult.DISABLED;
    }

    @Override
    public void requestLocationUpdates(LocationListener locationListener) {
        // Without granted permission this does nothing and the listener is not stored. Updates
        // arrive on the calling thread's Looper, so that thread needs one.
        if(isPermissionGranted()) {
            this.locationListener = locationListener;
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void removeLocationUpdates() {
        if (isPermissionGranted()) {
            locationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public Location getLastLocation() {
        return this.lastLocation;
    }

    @Override
    public void requestLastLocation(LocationListener listener) {
        // A cached fix from the update callback is delivered synchronously. Otherwise the
        // provider's last known location is fetched asynchronously and passed on only if the task
        // succeeded, and that location can still be null. Without permission the listener is never
        // called.
        if (isPermissionGranted()) {
            if (lastLocation != null) {
                listener.locationReceived(lastLocation);
            } else {
                try {
                    locationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                        if (listener != null && task.isSuccessful()) {
                            listener.locationReceived(task.getResult());
                        }
                    });
                } catch(SecurityException e){
                    Timber.e(e, "Failed to request last location");
                }
            }
        }
    }

    @Override
    public void onSettingsRequestResult(int resCode) {
        if(permissionListener!=null){
            // Maps the result of the resolution dialog started by checkLocationSettings: OK
            // becomes GRANTED, CANCELED becomes DISABLED, and other codes are ignored. Nothing
            // happens without a listener.
            switch (resCode){
                case Activity.RESULT_OK:
                    permissionListener.permissionResult(PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,PermissionResult.GRANTED);
                    break;
                case Activity.RESULT_CANCELED:
                    permissionListener.permissionResult(PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,PermissionResult.DISABLED);
                    break;
            }
        }
    }

    @Override
    public void setPermissionListener(PermissionListener listener) {
        this.permissionListener = listener;
    }

    @Override
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task =client.checkLocationSettings(locationSettingsRequest);

        // Success means the device settings already satisfy locationRequest, and it is reported as
        // GRANTED. RESOLUTION_REQUIRED opens the system dialog, whose outcome returns to the
        // activity under REQUEST_CHECK_LOCATION_SETTINGS. Other failure codes, and a dialog that
        // cannot be started, produce no callback.
        task.addOnCompleteListener(task1 -> {
            try {
                LocationSettingsResponse response =task1.getResult(ApiException.class);
                if (permissionListener != null) {
                    permissionListener.permissionResult(PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,PermissionResult.GRANTED);
                }
            } catch (ApiException e) {

                switch(e.getStatusCode()){
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException apiException = (ResolvableApiException) e;
                            apiException.startResolutionForResult(activity, REQUEST_CHECK_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException | ClassCastException ex){}
                        break;
                }
            }
        });
    }

    @Override
    public boolean waitingForPermissionResult() {
        return waiting;
    }

    /**
     * Shared by requestLocationUpdates and removeLocationUpdates, since removal needs the same
     * callback instance. Each batch keeps only its newest fix, which is stored in lastLocation
     * before being forwarded.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            lastLocation = locationResult.getLastLocation();
            if (locationListener != null) {
                locationListener.locationReceived(lastLocation);
            }
        }
    };
}
