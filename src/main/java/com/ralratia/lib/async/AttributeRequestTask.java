/*
 * Fetches the attribute list from the attribute servlet and hands it to a listener with a default
 * attribute in front. doInBackground checks that server data, settings and fleet ids exist. fetch
 * then sends one request with the token, fleet id and server id and parses the returned array.
 * onPostExecute decides the outcome: null is always an error, and an empty list is accepted only
 * when exactly one fleet id is configured.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class AttributeRequestTask extends AsyncTask<Void, Integer, List<PAttribute>> {

    private AppStateInterface appState;
    private FleetManagerInterface.AttributeListener listener;

    public AttributeRequestTask(AppStateInterface appState,
                                FleetManagerInterface.AttributeListener listener) {
        this.appState = appState;
        this.listener = listener;
    }

    @Override
    protected List<PAttribute> doInBackground(Void... params) {
        Timber.i("Fetching attributes");

        if (appState == null || appState.getServerData() == null ||  appState.getAppSettings() == null
                || appState.getAppSettings().getFleetIds() == null) {
            Timber.e("Oops, app hasn't been initialised correctly");
            return null;
        }

        List<PAttribute> attributes = null;

        if (appState.getServerData() != null && appState.getAppSettings() != null) {
            attributes = fetch(appState.getAttributeServletUrl());
        }

        return attributes;
    }

    private List<PAttribute> fetch(String url) {

        try {

            // Let the server handle the default fleet and server handling for non-rebranded
            int fleetId = 0;
            // The fleet id is sent only when exactly one is configured; zero or several fleets
            // send 0.
            if (appState.getAppSettings().getFleetIds().size() == 1) {
                fleetId = appState.getAppSettings().getFleetIds().get(0);
            }
            int serverId = 0;
            // Likewise, a server id is sent only for a branded app with exactly one server entry.
            // For example, branded with one server of id 4 gives serverId 4, and a non-branded app
            // always sends 0.
            if (appState.isBrandedApp() && appState.getAppSettings().getServerData().size() == 1) {
                serverId = appState.getAppSettings().getServerData().get(0).getServerId();
            }

            HttpRequester requester = new HttpRequester.Builder(url)
                    .addParameter("token", appState.getServerRequestToken())
                    .addParameter("fleetId", Integer.toString(fleetId))
                    .addParameter("serverId", Integer.toString(serverId))
                    .build(appState.getNetworkLayer());

            JSONArray response = requester.getArrayResponse();

            List<PAttribute> attributes = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);

                PAttribute attribute = new PAttribute();
                attribute.readObject(obj);

                attributes.add(attribute);
            }

            return attributes;
        } catch (Exception e) {
            Timber.e(e, "Failed to fetch attributes");
            return null;
        }
    }

    @Override
    public void onPostExecute(final List<PAttribute> attributes) {
        // For example, an empty list with fleet ids [12] succeeds and yields just the default
        // attribute, while the same empty list with no fleet ids or two of them is an error.
        if (attributes == null || (attributes.isEmpty() &&
                (appState.getAppSettings() == null ||
                appState.getAppSettings().getFleetIds() == null ||
                appState.getAppSettings().getFleetIds().size() != 1))) {
            listener.onError();
        } else {
            // The default attribute is inserted at index 0 of the returned list itself, so it
            // always comes first.
            attributes.add(0, PAttribute.getDefaultAttribute());
            listener.onSuccess(attributes);
        }
    }

}
