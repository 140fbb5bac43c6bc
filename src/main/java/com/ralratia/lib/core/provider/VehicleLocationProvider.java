package com.ralratia.lib.core.provider;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A provider that looks vehicles up itself, around a location and within a radius.
 */
public interface VehicleLocationProvider extends VehicleLocationProviderBase {

    void setLocation(LatLng location);

    void setRadius(int radius);

    void setPassengers(int passengers);

    void setFleetIds(List<Integer> fleetIds);

    void forceUpdate();
}
