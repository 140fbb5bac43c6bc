// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps): the real Maps SDK is a
// renderer that needs the Play services host; the recording stand-in (see MapView) needs no set-up, so
// this only answers success (ConnectionResult.SUCCESS, 0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
