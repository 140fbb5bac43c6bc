// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model): the real Maps SDK is a
// renderer that needs the Play services host, so the map screen runs on a small recording stand-in
// (see MapView). Only the members the app reads: target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
