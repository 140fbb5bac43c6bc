package com.ralratia.lib.provider;

import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.ralratia.lib.core.model.VehicleMarker;
import com.ralratia.lib.core.provider.VehicleLocationProviderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Passes vehicle positions that are given to it on to its listeners as map markers.
 */
public class VehicleLocationReceiver implements VehicleLocationProviderBase {

    protected final Set<VehicleLocationListener> listeners = new HashSet<>();

    /**
     * A single pushed position, e.g. of the booked vehicle, replaces whatever was shown.
     */
    public void locationReceived(PVehicleLocation vehicleLocation) {
        locationsReceived(Collections.singletonList(vehicleLocation), true);
    }

    public void locationsReceived(List<PVehicleLocation> vehicleLocations, boolean animate) {
        List<VehicleMarker> markers = new ArrayList<>();
        for (PVehicleLocation vehicleLocation : vehicleLocations) {
            markers.add(new VehicleMarker(vehicleLocation));
        }
        informListeners(markers, animate);
    }

    /**
     * Iterates a copy, so a listener may remove itself while being told.
     */
    public void informListeners(List<VehicleMarker> markers, boolean animate) {
        for (VehicleLocationListener listener : new ArrayList<>(listeners)) {
            listener.vehicleLocationsReceived(markers, animate);
        }
    }

    @Override
    public void addVehicleLocationListener(VehicleLocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeVehicleLocationListener(VehicleLocationListener listener) {
        listeners.remove(listener);
    }
}
