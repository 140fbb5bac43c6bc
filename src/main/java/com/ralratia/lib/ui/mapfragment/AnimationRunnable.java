/*
 * Moves a vehicle marker from its current location to a target over a given duration, one frame
 * per run. Each run takes the fraction of the duration that has passed since construction and
 * eases it. It turns the marker toward the target while it is at least 40 metres away, sets the
 * interpolated position, and then posts itself again on the handler every 16 ms. When the fraction
 * reaches 1, the listener is notified once.
 */
package com.ralratia.lib.ui.mapfragment;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ralratia.lib.core.model.VehicleMarker;

public class AnimationRunnable implements Runnable {
    /**
     * Fixed at construction, so any wait before the first post shortens the visible animation.
     */
    private final long start = SystemClock.uptimeMillis();
    private final float duration;
    private final LatLng startPosition;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private final Handler handler;
    private final VehicleMarker vehicleMarker;
    private final LatLng finalPosition;
    private final MarkerAnimator.AnimationFinishedListener listener;

    public AnimationRunnable(float duration, Handler handler, VehicleMarker vehicleMarker,
                             LatLng finalPosition, MarkerAnimator.AnimationFinishedListener listener) {
        this.duration = duration;
        // The path is always interpolated from this captured start, not from the marker's current
        // location.
        this.startPosition = vehicleMarker.getLocation();
        this.handler = handler;
        this.vehicleMarker = vehicleMarker;
        this.finalPosition = finalPosition;
        this.listener = listener;
    }


    @Override
    public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        // Clamped to 1; for example, a duration of 1000 ms with 250 ms elapsed gives t 0.25, which
        // the accelerate-decelerate curve maps to about 0.146.
        float t = Math.min(1f, (float)elapsed/duration);
        float v = interpolator.getInterpolation(t);

        // The distance is in metres; near the target the last heading is kept, so the marker does
        // not spin on tiny moves.
        if (SphericalUtil.computeDistanceBetween(vehicleMarker.getLocation(), finalPosition) >= 40) {
            double bearing = SphericalUtil.computeHeading(vehicleMarker.getLocation(), finalPosition);
            vehicleMarker.getMarker().setRotation((float) bearing);
            vehicleMarker.setBearing(bearing);
        }
        vehicleMarker.setLocation(interpolate(v, startPosition, finalPosition));

        // Repeat till progress is complete.
        if (t < 1) {
            // 16 ms gives roughly 60 frames per second.
            handler.postDelayed(this, 16);
        } else {
            if (listener != null)
                listener.animationFinished();
        }

    }

    /**
     * Returns the latlng between the start latlng and the end latlng for a given fraction (between
     * 0 and 1)
     *
     * @param fraction the fraction between the latlngs
     * @param start the start value
     * @param end the end value
     * @return the calculated latlng
     */
    private LatLng interpolate(float fraction, LatLng start, LatLng end) {
        double lat = (end.latitude - start.latitude) * fraction + start.latitude;
        double lngDelta = end.longitude - start.longitude;
        // Takes the short way across the 180° meridian. For example, from 170 to -170 the delta
        // -340 becomes 20, so halfway gives 180; LatLng then folds longitudes back into range.
        if (Math.abs(lngDelta) > 180) lngDelta -= Math.signum(lngDelta) * 360;
        double lng = lngDelta * fraction + start.longitude;
        return new LatLng(lat, lng);
    }
}
