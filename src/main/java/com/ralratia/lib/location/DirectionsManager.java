/*
 * Hands route and driving-time requests to the shared AsyncTask thread pool so the lookups do not
 * run on the calling thread. Route points come back to the listener through a main-looper Handler,
 * while driving times are delivered by DrivingTimeTask.
 */
package com.ralratia.lib.location;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.async.DrivingTimeTask;
import com.ralratia.lib.core.directions.DirectionsInterface;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

/**
 * Routes from Directions and driving times from DriveTime, both requested off the main thread.
 */
public class DirectionsManager implements DirectionsInterface {

    private final DriveTime driveTime;
    private final Directions directions;
    /**
     * Bound to the main looper, so results are posted to the main thread whichever thread built
     * the manager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DirectionsManager(DriveTime driveTime, Directions directions) {
        this.driveTime = driveTime;
        this.directions = directions;
    }

    /**
     * Directions falls back to a straight line itself, so the listener always gets points.
     */
    @Override
    public void getRoutePoints(LatLng start, LatLng end, Resolution resolution, RoutePointsListener listener) {
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                List<LatLng> points = directions.getPoints(start, end, resolution);
                // The lookup runs on a pool thread; posting hands the points to the listener on
                // the main thread.
                handler.post(() -> listener.routePointsReceived(points));
            });
        } catch (RejectedExecutionException e) {
            Timber.w(e, "Unable to request route");
        }
    }

    @Override
    public void getDrivingTime(LatLng start, LatLng end, DriveTimeListener listener) {
        try {
            new DrivingTimeTask(start, end, driveTime, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Timber.w(e, "Unable to request driving time");
            // When the pool refuses the task, onError is called at once on the caller's thread.
            listener.onError();
        }
    }
}
