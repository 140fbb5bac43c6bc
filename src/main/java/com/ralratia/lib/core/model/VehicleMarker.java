package com.ralratia.lib.core.model;

import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A vehicle shown on the map: its position and heading, and the map marker drawn for it.
 */
public class VehicleMarker {

    private final int vehicleId;
    private final int fleetId;
    private final String vehicleDesc;
    private LatLng location;
    private double bearing;
    private Marker marker;

    public VehicleMarker(PVehicleLocation vehicleLocation) {
        this.vehicleId = vehicleLocation.getVehicleId();
        this.fleetId = vehicleLocation.getFleetId();
        this.vehicleDesc = vehicleLocation.getVehicleDescription();
        this.location = new LatLng(vehicleLocation.getVehicleLatitude(), vehicleLocation.getVehicleLongitude());
        this.bearing = vehicleLocation.getVehicleBearing();
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getVehicleDesc() {
        return vehicleDesc;
    }

    public LatLng getLocation() {
        return location;
    }

    /** Moves the drawn marker too, so an animation step shows on the map. */
    public void setLocation(LatLng location) {
        this.location = location;
        if (marker != null) {
            marker.setPosition(location);
        }
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * The same vehicle of the same fleet gives the same hash wherever it is, so markers are kept
     * across polls.
     */
    @Override
    public int hashCode() {
        return 31 * fleetId + vehicleId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VehicleMarker && ((VehicleMarker) other).vehicleId == vehicleId
                && ((VehicleMarker) other).fleetId == fleetId;
    }
}
