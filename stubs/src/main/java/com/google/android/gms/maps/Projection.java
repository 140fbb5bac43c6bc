// Stand-in for Google Maps' Projection (com.google.android.gms.maps): the real Maps SDK is a renderer
// that needs the Play services host, so the map screen runs on a small recording stand-in (see MapView).
// Only getVisibleRegion, from the stand-in's Web Mercator camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        int width = map.view.getWidth();
        int height = map.view.getHeight();
        return new VisibleRegion(new LatLngBounds(map.fromScreen(0, height), map.fromScreen(width, 0)));
    }
}
