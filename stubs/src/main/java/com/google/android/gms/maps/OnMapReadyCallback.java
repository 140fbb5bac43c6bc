// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): the real Maps SDK is a
// renderer that needs the Play services host, so the map screen runs on a small recording stand-in
// (see MapView).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
