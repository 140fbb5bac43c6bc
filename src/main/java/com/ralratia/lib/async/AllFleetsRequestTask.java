/*
 * Collects the fleets of all known servers into one set. doInBackground checks that server data
 * exists. fetchNext then walks the server list recursively, building each server's all-fleets URL
 * and adding the parsed fleets to a shared set. A failing server sets hadError and the walk
 * continues, so onPostExecute can deliver partial results together with that flag. Only missing
 * app state or server data leads to onError.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AllFleetsRequestTask extends AsyncTask<Void, Integer, Set<PFleet>> {
    private final FleetManagerInterface.AllFleetsListener listener;
    private AppStateInterface appState;
    /**
     * Written on the worker thread and read in onPostExecute once the background work has
     * finished; true if any server failed with a handled exception.
     */
    private boolean hadError = false;

    public AllFleetsRequestTask(AppStateInterface appState,
                                FleetManagerInterface.AllFleetsListener listener) {
        this.appState = appState;
        this.listener = listener;
    }

    @Override
    protected Set<PFleet> doInBackground(Void... params) {
        Timber.i("Requesting all fleets");

        if (appState == null || appState.getServerData() == null) {
            Timber.w("Oops, app hasn't been initialised correctly");
            return null;
        }

        Set<PFleet> fleetList = new HashSet<>();
        List<RServerData> serverDataList = appState.getServerData();

        if (serverDataList == null || serverDataList.isEmpty()) {
            // An empty server list gives an empty set and a success callback with hadError false.
            return fleetList;
        }

        Iterator<RServerData> iterator = serverDataList.iterator();
        if (iterator.hasNext()) {
            fetchNext(fleetList, iterator);
        }

        return fleetList;
    }

    private void fetchNext(Set<PFleet> fleetList, Iterator<RServerData> iterator) {
        try {
            RServerData serverData = iterator.next();
            // The parts are concatenated with no separators added, so any slashes must come from
            // the parts themselves.
            String url = appState.getHttpPrefix() + serverData.getServerUrl()
                    + serverData.getRestPath() + appState.getAllFleetsServletEndpoint();

            HttpRequester requester = new HttpRequester.Builder(url)
                    .addParameter("token", appState.getServerRequestToken())
                    .addParameter("environment", appState.getEnvironment().name())
                    .build(appState.getNetworkLayer());

            JSONArray response = requester.getArrayResponse();
            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonFleet = response.getJSONObject(i);

                PFleet fleet = new PFleet();
                fleet.readObject(jsonFleet);
                fleetList.add(fleet);
            }

        } catch (JSONException | HttpRequesterException | HttpRequesterBuilderException e) {
            Timber.e(e, "Error getting serviceable fleets");
            // we might still have partial results but lets mark it
            hadError = true;
        }

        // Runs after both success and handled failure, so one failing server does not stop the
        // rest; recursion depth grows with the server count.
        if (iterator.hasNext()) {
            fetchNext(fleetList, iterator);
        }
    }

    @Override
    protected void onPostExecute(Set<PFleet> fleets) {
        if (fleets != null) {
            Timber.i("Retrieved %d fleets", fleets.size());
            listener.onSuccess(fleets, hadError);
        } else {
            listener.onError();
        }
    }
}
