// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): the real Maps SDK is a
// renderer that needs the Play services host, so the map screen runs on a small recording stand-in
// (see MapView). Holds a marker's bitmap, or the hue of a default marker when the bitmap is null.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    public final Bitmap bitmap;
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
