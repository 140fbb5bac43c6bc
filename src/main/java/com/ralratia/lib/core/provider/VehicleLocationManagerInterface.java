package com.ralratia.lib.core.provider;

import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;

import java.beans.PropertyChangeListener;

/**
 * Gives listeners the vehicles around the map (FETCH) or the positions the server sends for a
 * booked vehicle (RECEIVE).
 */
public interface VehicleLocationManagerInterface extends VehicleLocationProvider {

    enum Mode {
        FETCH,
        RECEIVE
    }

    void setMode(Mode mode);

    void locationReceived(PVehicleLocation vehicleLocation);

    PropertyChangeListener getAppSettingsChangeListener();
}
