// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): the real Maps SDK is a renderer
// that needs the Play services host, so the map screen runs on a small recording stand-in (see MapView).
// The stand-in has no gestures or map buttons; it only records the settings the app makes.
package com.google.android.gms.maps;

import java.util.HashMap;
import java.util.Map;

public final class UiSettings {

    private final Map<String, Boolean> settings = new HashMap<>();

    public boolean isEnabled(String name) {
        return !Boolean.FALSE.equals(settings.get(name));
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        settings.put("myLocationButton", enabled);
    }

    public void setCompassEnabled(boolean enabled) {
        settings.put("compass", enabled);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        settings.put("rotateGestures", enabled);
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        settings.put("tiltGestures", enabled);
    }

    public void setMapToolbarEnabled(boolean enabled) {
        settings.put("mapToolbar", enabled);
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        settings.put("zoomGestures", enabled);
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        settings.put("scrollGestures", enabled);
    }
}
