/*
 * Routes vehicle location listeners to one of two sources depending on mode: a
 * VehicleLocationFetcher that polls the server, or a VehicleLocationReceiver fed by pushed updates
 * through locationReceived. Every listener is also kept in its own set so setMode can move them
 * all between sources. Query parameters and app settings changes go only to the fetcher, which
 * decides itself when to poll.
 */
package com.ralratia.lib.provider;

import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.provider.VehicleLocationManagerInterface;
import com.ralratia.lib.core.provider.VehicleLocationProviderBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages vehicle location listeners
 *
 * If not in fetch mode, will passively receive location updates
 *
 * If in fetch mode, will actively fetch for the listeners, using all the set params
 */
public class VehicleLocationManager implements VehicleLocationManagerInterface {
    private VehicleLocationFetcher vehicleLocationFetcher;
    private VehicleLocationReceiver vehicleLocationReceiver;

    /**
     * Holds listeners from both modes; the mode only decides which source they are registered
     * with.
     */
    private Set<VehicleLocationProviderBase.VehicleLocationListener> listeners = new HashSet<>();
    private Mode mode = Mode.FETCH;
    private AppStateInterface appState;

    public VehicleLocationManager(AppStateInterface appState) {
        this.vehicleLocationFetcher = new VehicleLocationFetcher(appState);
        this.vehicleLocationReceiver = new VehicleLocationReceiver();

        // The event's new value only chooses between an empty list and the IDs read back from
        // appState.getAppSettings().
        appState.addAppSettingsChangeListener(event -> {
            RAppSettings appSettings = (RAppSettings) event.getNewValue();
            vehicleLocationFetcher.setFleetIds(appSettings != null ? appState.getAppSettings().getFleetIds() : new ArrayList<>());
        });
        // Seeds the fetcher with the current fleet IDs, or an empty list when no settings are
        // loaded yet.
        List<Integer> fleetIds = appState.getAppSettings() != null ? appState.getAppSettings().getFleetIds() : new ArrayList<>();
        vehicleLocationFetcher.setFleetIds(fleetIds);
        this.appState = appState;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        // Inside the loop the old source's listeners get an empty list with true once per tracked
        // listener, before each move; with no tracked listeners only the mode field changes.
        for (VehicleLocationProviderBase.VehicleLocationListener listener : listeners) {
            if (mode == Mode.FETCH) {
                // change to fetch mode
                vehicleLocationReceiver.informListeners(new ArrayList<>(), true);
                vehicleLocationReceiver.removeVehicleLocationListener(listener);
                vehicleLocationFetcher.addVehicleLocationListener(listener);
            } else {
                vehicleLocationFetcher.informListeners(new ArrayList<>(), true);
                vehicleLocationFetcher.removeVehicleLocationListener(listener);
                vehicleLocationReceiver.addVehicleLocationListener(listener);
            }
        }
    }

    @Override
    public void locationReceived(PVehicleLocation vehicleLocation) {
        // Posting to the main looper makes the receiver handle pushed locations on the main
        // thread, whatever thread called this.
        new Handler(Looper.getMainLooper()).post(() -> {
            vehicleLocationReceiver.locationReceived(vehicleLocation);
        });
    }

    @Override
    public PropertyChangeListener getAppSettingsChangeListener() {
        // It is not registered here; the caller must add it so URL and token changes reach the
        // fetcher.
        return this.appSettingsChangeListener;
    }

    private PropertyChangeListener appSettingsChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            RAppSettings appSettings = (RAppSettings) evt.getNewValue();
            // Each of these setters may start the fetcher once all of its conditions hold.
            vehicleLocationFetcher.setBaseUrls(appState.getVehicleLocationServletUrl());
            vehicleLocationFetcher.setToken(appState.getServerRequestToken());
            vehicleLocationFetcher.setFleetIds(appSettings != null ? appSettings.getFleetIds() : new ArrayList<>());
        }
    };

    @Override
    public void addVehicleLocationListener(VehicleLocationProviderBase.VehicleLocationListener listener) {
        listeners.add(listener);
        if (mode == Mode.FETCH) {
            vehicleLocationFetcher.addVehicleLocationListener(listener);
        } else {
            vehicleLocationReceiver.addVehicleLocationListener(listener);
        }
    }

    @Override
    public void removeVehicleLocationListener(VehicleLocationProviderBase.VehicleLocationListener listener) {
        // The listener gets an empty list before it is dropped, and it is removed from both
        // sources so its registration is cleared whichever mode it was added in.
        listener.vehicleLocationsReceived(Collections.emptyList(), false);
        listeners.remove(listener);
        vehicleLocationFetcher.removeVehicleLocationListener(listener);
        vehicleLocationReceiver.removeVehicleLocationListener(listener);
    }

    @Override
    public void setLocation(LatLng location) {
        // Location, radius, fleet IDs and passengers go to the fetcher only; pushed updates
        // through the receiver do not use them.
        vehicleLocationFetcher.setLocation(location);
    }

    @Override
    public void setRadius(int radius) {
        vehicleLocationFetcher.setRadius(radius);
    }

    @Override
    public void setFleetIds(List<Integer> fleetIds) {
        vehicleLocationFetcher.setFleetIds(fleetIds);
    }

    @Override
    public void forceUpdate() {
        vehicleLocationFetcher.forceUpdate();
    }

    @Override
    public void setPassengers(int passengers) {
        vehicleLocationFetcher.setPassengers(passengers);
    }

}
