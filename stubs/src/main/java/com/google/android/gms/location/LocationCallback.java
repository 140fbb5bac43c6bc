// Stand-in for Play services' LocationCallback (com.google.android.gms.location): the fused location
// client needs the Play services host; here FusedLocationProviderClient feeds it from Android's
// LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
