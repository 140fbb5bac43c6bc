package com.ralratia.lib.core.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A route from start to end, with the road points once they are known.
 */
public class Route {

    private final LatLng start;
    private final LatLng end;
    private List<LatLng> routePoints;

    public Route(LatLng start, LatLng end) {
        this.start = start;
        this.end = end;
    }

    public LatLng getStart() {
        return start;
    }

    public LatLng getEnd() {
        return end;
    }

    public List<LatLng> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(List<LatLng> routePoints) {
        this.routePoints = routePoints;
    }
}
