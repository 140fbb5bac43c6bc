// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): the real Maps SDK is a renderer
// that needs the Play services host, so the map screen runs on a small recording stand-in (see MapView).
// Holds a move made by CameraUpdateFactory: a new target, a new zoom (NaN keeps it) or bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
