package com.ralratia.lib.core.provider;

import com.ralratia.lib.core.model.VehicleMarker;

import java.util.List;

/**
 * Anything that hands vehicle positions to listeners.
 */
public interface VehicleLocationProviderBase {

    interface VehicleLocationListener {
        /**
         * Gives every vehicle currently known; a vehicle left out is gone. animate tells whether
         * markers should move to the new positions.
         */
        void vehicleLocationsReceived(List<VehicleMarker> vehicleMarkers, boolean animate);
    }

    void addVehicleLocationListener(VehicleLocationListener listener);

    void removeVehicleLocationListener(VehicleLocationListener listener);
}
