package com.ralratia.lib.location;

/**
 * Driving time and distance between two points. Either is null when the server did not give it.
 */
public class Eta {

    private final Integer durationSeconds;
    private final Integer distanceMetres;

    public Eta(Integer durationSeconds, Integer distanceMetres) {
        this.durationSeconds = durationSeconds;
        this.distanceMetres = distanceMetres;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public Integer getDistanceMetres() {
        return distanceMetres;
    }

    @Override
    public String toString() {
        return "Eta[durationSeconds=" + durationSeconds + ", distanceMetres=" + distanceMetres + "]";
    }
}
