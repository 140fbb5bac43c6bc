package com.ralratia.lib.core.model;

/**
 * Centre and radius of the visible map, set each time the camera settles.
 */
public class MapParameters {

    private final double latitude;
    private final double longitude;
    /**
     * Metres from the centre to the edge of the visible area.
     */
    private final double radius;

    public MapParameters(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
