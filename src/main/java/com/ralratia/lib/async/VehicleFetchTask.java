package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PAvailableVehiclesResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Asynchronous task for fetching available vehicles from a server.
 */
public class VehicleFetchTask extends AsyncTask<Void, Integer, List<PVehicleLocation>> {

    /**
     * Interface for receiving the vehicles list.
     */
    public interface Listener {
        /**
         * opt carries the flag given to the constructor, unchanged.
         */
        void onResult(List<PVehicleLocation> vehicles, boolean opt);
    }

    private boolean forced;
    private String token;
    private int passengers, radius;
    private List<Integer> fleetIds;
    private LatLng location;
    private List<String> urls;
    private NetworkLayerAbstract network;
    private Listener listener;

    public VehicleFetchTask(boolean opt, String token, int passengers,
                            List<Integer> fleetIds, int radius, LatLng location,
                            List<String> urls, NetworkLayerAbstract network, Listener listener) {
        this.forced = opt;
        this.token = token;
        this.passengers = passengers;
        this.fleetIds = fleetIds;
        this.radius = radius;
        this.location = location;
        this.network = network;
        this.listener = listener;
        this.urls = urls;
    }

    /**
     * After clearing, the fetch still runs, but its result is not delivered.
     */
    public void clearListener() {
        listener = null;
    }

    @Override
    protected List<PVehicleLocation> doInBackground(Void... params) {

        // Vehicles from every fleet and server accumulate in this one list, in request order.
        List<PVehicleLocation> vehicles = new ArrayList<>();

        // For each fleet, fetch vehicles. If fleetIds is empty, does a single fetch without fleet info.
        if (fleetIds.isEmpty()) {
            startFetch(0, vehicles);
        } else {
            for (Integer fleetId : fleetIds) {
                startFetch(fleetId, vehicles);
            }
        }

        return vehicles;
    }

    /**
     * Iterates the network nodes and initiates a fetch from each.
     *
     * @param fleetId The fleet id (0 if None).
     * @param vehicles The list to which any received vehicles will be added.
     */
    private void startFetch(int fleetId, List<PVehicleLocation> vehicles) {

        // Iterate over a copy of the urls.
        Iterator<String> iterator = new ArrayList<>(urls).iterator();
        // Working on a copy means later changes to the caller's list cannot affect this pass. An
        // empty url list fetches nothing.
        if (iterator.hasNext()) {
            fetchNext(iterator, vehicles, fleetId);
        }
    }

    /**
     * Performs a fetch from the given server.
     * Requests vehicles near the location provided in either the specified fleet
     * (if fleetId > 0) or all fleets.
     *
     * @param iterator An iterator over server URLs
     * @param vehicles The list to which any received vehicles will be added.
     * @param fleetId The fleet id (0 if None).
     */
    private void fetchNext(Iterator<String> iterator, List<PVehicleLocation> vehicles, int fleetId) {

        boolean received = false;
        String url = iterator.next();
        try {
            HttpRequester.Builder builder = new HttpRequester.Builder(url);
            builder.addParameter("token", token);
            builder.addParameter("lat", Double.toString(location.latitude));
            builder.addParameter("lon", Double.toString(location.longitude));
            builder.addParameter("radius", Integer.toString(radius));
            // The passenger count is sent only when it is positive.
            if (passengers > 0) {
                builder.addParameter("pass", Integer.toString(passengers));
            }
            // A fleet id of zero or below sends no fleet filter, so a 0 entry in fleetIds queries
            // all fleets.
            if (fleetId > 0) {
                // Only fetch vehicles for the selected fleet.
                builder.addParameter("requestedFleetId", Integer.toString(fleetId));
            }
            JSONObject json = builder.build(network).getObjectResponse();
            PAvailableVehiclesResponse response = new PAvailableVehiclesResponse();
            response.readObject(json);
            if (response.getAvailableVehicles() != null && response.getAvailableVehicles().getVehicleLocations() != null) {
                received = response.getAvailableVehicles().getVehicleLocations().size() > 0;
                vehicles.addAll(response.getAvailableVehicles().getVehicleLocations());
            }
        } catch (HttpRequesterBuilderException e) {
            Timber.e(e,"Error constructing request: %s",url);
        } catch (HttpRequesterException | JSONException | IllegalArgumentException e) {
            Timber.e(e,"Error decoding response: %s",url);
        }

        // We'll try the remaining nodes if we didn't get vehicles or if this isn't a fleet
        // specific query.
        if (iterator.hasNext() && (fleetId == 0 || !received)) {
            // Example: with urls A, B and C and fleet 5, if A fails and B returns two vehicles, C
            // is never asked. With fleet 0, all three are queried and their results are merged
            // without removing duplicates. A failed request counts as receiving nothing. Recursion
            // depth grows with the number of urls.
            fetchNext(iterator, vehicles, fleetId);
        }
    }

    @Override
    protected void onPostExecute(List<PVehicleLocation> result) {
        // result is never null, because doInBackground always returns a list, possibly empty.
        Timber.i("Vehicle locations fetched: %s", result.size());
        if (listener != null) {
            listener.onResult(result, forced);
        }
    }
}
