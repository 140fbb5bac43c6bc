/*
 * Polls the vehicle location servlet on a scheduled executor and hands each result to the
 * inherited listener list. Setters store query parameters and start the periodic schedule once
 * shouldRun holds. Each scheduled fetch checks shouldRun again and cancels the schedule when it no
 * longer holds. Only the last started VehicleFetchTask is kept: each fetch or forced update
 * cancels it before launching a new task on the AsyncTask pool, and removing the last listener
 * stops both the task and the schedule.
 */
package com.ralratia.lib.provider;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.async.NetworkLayerAbstract;
import com.ralratia.lib.async.VehicleFetchTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.provider.VehicleLocationProvider;
import com.ralratia.lib.core.provider.VehicleLocationProviderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Gets the list of vehicles from the server at a regular interval
 */
public class VehicleLocationFetcher extends VehicleLocationReceiver implements VehicleLocationProvider {

    public static final long FETCH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Exclusive upper bound on the radius that shouldRun accepts.
     */
    private static final int MAX_RADIUS = 50000;

    private List<String> urls;
    private String token;
    private LatLng location;
    /**
     * Starts at -1 so shouldRun stays false until a positive radius is set.
     */
    private int radius = -1;
    /**
     * Unlike radius, this is not checked by shouldRun, so -1 goes to the task until a value is
     * set.
     */
    private int passengers = -1;
    private List<Integer> fleetIds = new ArrayList<>();

    private NetworkLayerAbstract network;

    /**
     * The task's completed flag is inverted before it reaches locationsReceived: a finished fetch
     * is delivered with false, an unfinished one with true.
     */
    private VehicleFetchTask.Listener listener = (vehicleLocations, completed) -> locationsReceived(vehicleLocations, !completed);

    private VehicleFetchTask task;
    private Future future;
    private ScheduledExecutorService executorService;
    private AppStateInterface appState;

    public VehicleLocationFetcher(AppStateInterface appState) {
        urls = appState.getVehicleLocationServletUrl();
        token = appState.getServerRequestToken();
        network = appState.getNetworkLayer();
        this.appState = appState;
        executorService = appState.getScheduledExecutor();
    }

    public void setBaseUrls(List<String> baseUrls) {
        this.urls = baseUrls;
        if (shouldRun()) {
            start();
        }
    }

    public void setToken(String token) {
        this.token = token;
        if (shouldRun()) {
            start();
        }
    }

    @Override
    public void setLocation(LatLng location) {
        this.location = location;
        if (shouldRun()) {
            start();
        }
    }

    @Override
    public void setRadius(int radius) {
        this.radius = radius;
        if (shouldRun()) {
            start();
        }
    }

    @Override
    public void setPassengers(int passengers) {
        this.passengers = passengers;
        if (shouldRun()) {
            start();
        }
    }

    @Override
    public void setFleetIds(List<Integer> fleetIds) {
        // Does not start fetching; the new IDs are read only when the next task is built.
        this.fleetIds = fleetIds;
    }

    /**
     * Every condition must hold: a radius of 0 or 50000, an empty URL list, a null token or
     * location, or no registered listener each keeps fetching off.
     */
    private boolean shouldRun() {
        return urls != null && !urls.isEmpty()
                && token != null
                && radius > 0 && radius < MAX_RADIUS
                && location != null
                && listeners.size() > 0;
    }

    private boolean isRunning() {
        // A null, cancelled or finished future counts as stopped, so start may schedule again.
        return future != null && !future.isCancelled() && !future.isDone();
    }

    private void start() {
        Timber.i("Starting vehicle location fetcher");

        if (!isRunning()) {
            // The first fetch runs after 200 ms, then every 30000 ms; the isRunning guard stops a
            // second schedule from stacking on a live one.
            future = executorService.scheduleAtFixedRate(this::fetch, 200, FETCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void fetch() {
        // Conditions are read again on every tick, so a lost listener or cleared token ends the
        // schedule from inside it; a later setter that restores them calls start again.
        if (shouldRun()) {
            cancelRunningTask();

            boolean forceReload = false;
            task = new VehicleFetchTask(forceReload, token, passengers, fleetIds, radius, location, urls, network, listener);
            try {
                // A rejected submission is only logged; the schedule keeps running and tries again
                // at the next tick.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                Timber.w("Error fetching vehicles");
            }
        } else {
            if (isRunning()) {
                future.cancel(false);
            }
        }
    }

    private void cancelRunningTask() {
        // The field keeps its reference after cancelling, so a later call repeats clearListener
        // and cancel on the same task.
        if (task != null) {
            task.clearListener();
            task.cancel(true);
        }
    }

    @Override
    public void forceUpdate() {
        Timber.i("Forced fetch");
        // Runs once on the scheduled executor with forceReload set, leaving the periodic timing
        // unchanged; nothing happens if shouldRun is false at that moment.
        executorService.execute(() -> {
            if (shouldRun()) {
                cancelRunningTask();

                boolean forceReload = true;
                task = new VehicleFetchTask(forceReload, token, passengers, fleetIds, radius, location, urls, network, listener);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    Timber.w("Error fetching vehicles");
                }
            }
        });
    }

    @Override
    public void addVehicleLocationListener(VehicleLocationProviderBase.VehicleLocationListener listener) {
        listeners.add(listener);
        if (shouldRun()) {
            start();
        }
    }

    @Override
    public void removeVehicleLocationListener(VehicleLocationProviderBase.VehicleLocationListener listener) {
        listeners.remove(listener);
        // Removing the last listener makes shouldRun false and stops fetching; adding a listener
        // restarts it only if every other condition still holds.
        if (!shouldRun()) {
            stop();
        }
    }

    private void stop() {
        Timber.i("Stopping vehicle location fetcher");
        cancelRunningTask();
        if (future != null) {
            // Passing false lets a fetch tick already in progress finish instead of interrupting
            // it.
            future.cancel(false);
        }
    }

}
