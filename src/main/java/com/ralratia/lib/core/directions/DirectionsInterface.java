package com.ralratia.lib.core.directions;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.location.Eta;

import java.util.List;

/**
 * Road routes and driving times between two points. Results arrive on the main thread.
 */
public interface DirectionsInterface {

    /**
     * FINE follows the road in detail, for drawing; COARSE gives the turns only, for animation.
     */
    enum Resolution {
        FINE,
        COARSE
    }

    interface RoutePointsListener {
        void routePointsReceived(List<LatLng> routePoints);
    }

    interface DriveTimeListener {
        void driveTimeReceived(Eta eta);

        void onError();
    }

    void getRoutePoints(LatLng start, LatLng end, Resolution resolution, RoutePointsListener listener);

    void getDrivingTime(LatLng start, LatLng end, DriveTimeListener listener);
}
