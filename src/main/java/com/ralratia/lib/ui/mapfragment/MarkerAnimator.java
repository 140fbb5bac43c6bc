/*
 * Moves vehicle markers smoothly toward new positions: it asks DirectionsInterface for a coarse
 * route between the marker and its target, then animates through the route points one after
 * another, posting each step to a main-looper Handler. animationMap marks vehicles whose animation
 * is running and destinationMap holds one pending target per vehicle, so a position that arrives
 * mid-animation is replayed once the current run ends. Only the newest pending target is kept.
 */
package com.ralratia.lib.ui.mapfragment;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.ralratia.lib.core.directions.DirectionsInterface;
import com.ralratia.lib.core.model.VehicleMarker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MarkerAnimator {
    public final static int BEARING_UPDATE_DELTA_M = 40;

    /**
     * Total time for a whole route; it is divided evenly between route points, e.g. 5 points give
     * 5900 ms per step.
     */
    private final static float ANIMATION_DURATION_MS = 29500.0F;

    private final DirectionsInterface directions;
    private final Handler handler;

    private Map<Integer, Boolean> animationMap = new HashMap<>(); // keeps track of what vehicles are animating
    /**
     * The newest target received while a vehicle is animating; a later target overwrites an
     * earlier one.
     */
    private Map<Integer, LatLng> destinationMap = new HashMap<>();

    MarkerAnimator(
            DirectionsInterface directions
    ) {
        this.directions = directions;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public interface AnimationFinishedListener {
        void animationFinished();
    }

    /**
     * Moves of 100 metres or less are ignored, so an 80 m jump leaves the marker where it is. A
     * vehicle already animating only records its new target.
     */
    void animateMarkerWithDirections(VehicleMarker marker, LatLng toPosition, AnimationFinishedListener finishedListener) {
        if ((marker == null ? null : marker.getMarker()) != null && toPosition != null) {
            LatLng fromPosition = marker.getLocation();

            double distance = SphericalUtil.computeDistanceBetween(fromPosition, toPosition);
            if (distance <= 100) {
                return;
            }
            if (animationMap.containsKey(marker.getVehicleId())) {
                destinationMap.put(marker.getVehicleId(), toPosition);
                return;
            }
            // add marker to animation map
            animationMap.put(marker.getVehicleId(), true);

            directions.getRoutePoints(fromPosition, toPosition, DirectionsInterface.Resolution.COARSE, route -> {
                // A route of fewer than two points is replaced by the target alone, so the marker
                // still moves in one step.
                if (route.size() < 2) {
                    animateMarker(marker, Collections.singletonList(toPosition), finishedListener);
                } else {
                    animateMarker(marker, route, finishedListener);
                }
            });
        }
    }

    void animateMarker(VehicleMarker marker, final LatLng toPosition, AnimationFinishedListener finishedListener) {
        animateMarker(marker, toPosition, ANIMATION_DURATION_MS, finishedListener);
    }
    /**
     * Each finished step starts the next route point from the same listener; after the last point
     * the caller is told, the busy flag is cleared and any pending target is animated from the
     * marker's current location.
     */
    private void animateMarker(final VehicleMarker vMarker, List<LatLng> route, final AnimationFinishedListener finishedListener) {
        // route.size() is at least 1 here, so the division is safe and next() below has an
        // element.
        float duration = ANIMATION_DURATION_MS / route.size();
        Iterator<LatLng> routeIterator = route.iterator();
        AnimationFinishedListener fl = new AnimationFinishedListener() {
            @Override
            public void animationFinished() {
                if (routeIterator.hasNext()) {
                    animateMarker(vMarker, routeIterator.next(), duration, this);
                } else {
                    if (finishedListener != null) {
                        finishedListener.animationFinished();
                    }

                    LatLng nextDestination = destinationMap.remove(vMarker.getVehicleId());
                    if (nextDestination != null) {
                        animationMap.remove(vMarker.getVehicleId());
                        animateMarkerWithDirections(vMarker, nextDestination, finishedListener);
                    } else {
                        animationMap.remove(vMarker.getVehicleId());
                    }
                }
            }
        };
        animateMarker(vMarker, routeIterator.next(), duration, fl);
    }

    void updateMarker(VehicleMarker marker, LatLng toPosition) {
        // Update the bearing to indicate the direction of travel
        double movementHeading = SphericalUtil.computeHeading(marker.getLocation(), toPosition);
        // A zero heading leaves rotation and bearing unchanged; otherwise the marker is rotated by
        // the heading minus 90 degrees.
        if (movementHeading != 0) {
            marker.getMarker().setRotation((float) movementHeading - 90);
            marker.setBearing(movementHeading);
        }
        marker.setLocation(toPosition);
    }

    /**
     * Steps with no marker view or no target are skipped silently, and their finished listener is
     * never called.
     */
    private void animateMarker(final VehicleMarker marker, final LatLng toPosition, float duration, final AnimationFinishedListener finishedListener) {
        if ((marker == null ? null : marker.getMarker()) != null && toPosition != null) {
            final AnimationRunnable runnable =
                    new AnimationRunnable(duration, handler, marker, toPosition, finishedListener);
            handler.post(runnable);
        }
    }

}
