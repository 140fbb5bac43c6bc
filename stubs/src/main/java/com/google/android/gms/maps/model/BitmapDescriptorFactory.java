// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model): the real Maps
// SDK is a renderer that needs the Play services host, so the map screen runs on a small recording
// stand-in (see MapView). Only the two factories the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
