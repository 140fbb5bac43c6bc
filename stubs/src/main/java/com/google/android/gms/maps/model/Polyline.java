// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model): the real Maps SDK is a renderer
// that needs the Play services host, so the map screen runs on a small recording stand-in (see MapView):
// a polyline stays in its map's list until remove().
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> owner;
    private final View view;

    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        this.points = options.getPoints();
        this.owner = owner;
        this.view = view;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }
}
