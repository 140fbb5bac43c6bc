/*
 * Collects the fleets operating at a location by asking every configured server in turn and
 * merging their replies into one set. Each server's URL joins the app's HTTP prefix, the server
 * URL, its REST path and the fleet endpoint. A failure on one server is logged and sets hadError,
 * but the next server is still asked. The listener gets the set and that flag on success, or
 * onError when app state or server data is missing.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Task used for requesting all fleets available at a given location.
 *
 */
public class LocationFleetRequestTask extends AsyncTask<Void,Integer,Set<PFleet>> {

    private PGPSCoordinates location;
    private AppStateInterface appState;
    private FleetManagerInterface.AllFleetsListener listener;
    /**
     * Written in the background and read in onPostExecute; true when at least one server failed,
     * even if others returned fleets.
     */
    private boolean hadError = false;

    public LocationFleetRequestTask(PGPSCoordinates location, AppStateInterface appState, FleetManagerInterface.AllFleetsListener listener) {
        this.location = location;
        this.appState = appState;
        this.listener = listener;
    }

    @Override
    protected Set<PFleet> doInBackground(Void... params) {
        Timber.i("Requesting fleets at location: %s",location != null ? location.toString() : "null");
        // With no servers configured this empty set is returned, and the listener gets success
        // with no fleets.
        Set<PFleet> fleets = new HashSet<>();

        if(appState == null || appState.getServerData() == null) {
            Timber.e("Oops, application was not initialised correctly");
            // Null makes onPostExecute call onError rather than onSuccess.
            fleets = null;
        } else {
            Iterator<RServerData> iterator = appState.getServerData().iterator();

            if(iterator.hasNext()) {
                fetchNext(fleets, iterator);
            }
        }
        return fleets;
    }

    /**
     * Handles one server per call and calls itself for the next, each call adding its fleets into
     * the shared set. Example: with three servers where the second fails, fleets from the first
     * and third are kept and hadError is true.
     */
    private void fetchNext(Set<PFleet> fleets, Iterator<RServerData> iterator) {
        try {
            RServerData serverData = iterator.next();

            String serverUrl = appState.getHttpPrefix()
                    + serverData.getServerUrl()
                    + serverData.getRestPath()
                    + appState.getLocationFleetsServletEndpoint();

            JSONArray locationFleetResponseJSON;
            HttpRequester requester = new HttpRequester.Builder(serverUrl)
                    .addParameter("token", appState.getServerRequestToken())
                    .addParameter("lat", Double.toString(location.getLatitude()))
                    .addParameter("lon", Double.toString(location.getLongitude()))
                    .addParameter("phoneId",appState.getDeviceId())
                    .addParameter("environment", appState.getEnvironment().name())
                    .build(appState.getNetworkLayer());
            locationFleetResponseJSON = requester.getArrayResponse();

            for (int i = 0; i < locationFleetResponseJSON.length(); ++i) {
                PFleet fleet = new PFleet();
                fleet.readObject(locationFleetResponseJSON.getJSONObject(i));
                fleets.add(fleet);
            }
        } catch (JSONException | HttpRequesterException | HttpRequesterBuilderException | IllegalArgumentException e) {
            hadError = true;
            Timber.e(e, "Error getting location fleets");
        }

        // This check sits outside the try, so the next server is still asked after a failure here.
        if(iterator.hasNext()) {
            fetchNext(fleets, iterator);
        }
    }

    @Override
    protected void onPostExecute(Set<PFleet> fleets) {
        if (fleets != null) {
            listener.onSuccess(fleets, hadError);
        } else {
            listener.onError();
        }
    }
}
