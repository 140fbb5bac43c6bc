// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location): the real one
// needs the Play services host. This one hands on to Android's LocationManager: updates are requested
// from every enabled provider but the passive one and passed to the LocationCallback; the last location
// is the newest last known fix. In mock mode, setMockLocation feeds a fix to the callbacks directly.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private boolean mockMode;
    private Location mockLocation;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            // Only the request's interval is used, with no minimum distance; its priority and
            // fastest interval are ignored, unlike the fused provider, which honours both.
            manager.requestLocationUpdates(provider, request.getInterval(), 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        if (mockMode && mockLocation != null) {
            return Tasks.forResult(mockLocation);
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return Tasks.forResult(best);
    }

    public Task<Void> setMockMode(boolean enabled) {
        mockMode = enabled;
        return Tasks.forResult(null);
    }

    public Task<Void> setMockLocation(Location location) {
        if (!mockMode) {
            return Tasks.forException(new IllegalStateException("Mock mode is off"));
        }
        mockLocation = location;
        for (LocationCallback callback : listeners.keySet().toArray(new LocationCallback[0])) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
        return Tasks.forResult(null);
    }
}
