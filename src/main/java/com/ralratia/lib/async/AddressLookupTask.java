/*
 * Looks up addresses near a coordinate by querying one or more lookup servlets and merging their
 * answers. doInBackground picks the URL list: the SmartMove deployment URLs when app settings name
 * fleet ids, otherwise the single default lookup URL. fetchNext then walks that list recursively,
 * sending one GET per URL, once per fleet id or once with fleet id 0, and adds the decoded
 * addresses to a shared set. A failure at one URL is logged and the walk continues, so the result
 * can be partial or empty; only the early network and settings check yields null.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AddressLookupTask extends AsyncTask<Void, Integer, List<PPhoneAddress>> {

    private int addressAutocompleteCandidatesMaxCount;
    private AppStateInterface appState;
    private Double latitude;
    private Double longitude;
    private Listener listener;
    /**
     * Error shown when doInBackground returns null; the early network check replaces it with the
     * no-internet message.
     */
    private int errorMessageId = R.string.dialog_address_resolve_error;

    public AddressLookupTask(int addressAutocompleteCandidatesMaxCount,
                             Double latitude,
                             Double longitude,
                             AppStateInterface appState,
                             Listener listener) {
        this.addressAutocompleteCandidatesMaxCount = addressAutocompleteCandidatesMaxCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.appState = appState;
        this.listener = listener;
    }

    @Override
    protected List<PPhoneAddress> doInBackground(Void... params) {
        Timber.i("Requesting address lookup for lat %s, lon %s",
                latitude != null ? latitude.toString() : "null",
                longitude != null ? longitude.toString() : "null");

        // Missing settings are reported with the same no-internet message as an absent network.
        if (!appState.isNetworkAvailable() || appState.getAppSettings() == null) {
            errorMessageId = R.string.dialog_no_internet;
            return null;
        }

        List<Integer> fleetIds = appState.getAppSettings().getFleetIds();
        List<String> urls = new ArrayList<>();
        // A set merges results from all URLs and fleets, so addresses equal under PPhoneAddress
        // equality appear once, and the final list has no defined order.
        Set<PPhoneAddress> lookups = new HashSet<>();

        if (fleetIds.size() > 0) {
            // Use the specified SmartMove deployments
            urls.addAll(appState.getAddressLookupSmartMoveServletUrl());
        } else {
            // Use the default address lookup
            urls.add(appState.getAddressLookupServletUrl());
        }

        // Fetch lookups for each fleet
        if (fleetIds.size() > 0) {
            // Each fleet gets a fresh iterator so every URL is queried for it; with fleets 3 and 5
            // and two URLs this makes four requests.
            for (int id : fleetIds) {
                Iterator<String> iter = urls.iterator();
                if (iter.hasNext()) {
                    fetchNext(iter, lookups, id);
                }
            }
        } else {
            Iterator<String> iter = urls.iterator();
            if (iter.hasNext()) {
                // Fleet id 0 is sent when no fleet ids are configured.
                fetchNext(iter, lookups, 0);
            }
        }

        return new ArrayList<>(lookups);
    }

    /**
     * Each call consumes one URL and recurses while more remain, whether or not its own request
     * succeeded, so recursion depth equals the number of URLs.
     */
    private void fetchNext(Iterator<String> iterator, Set<PPhoneAddress> lookups, int fleetId) {
        try {
            HttpRequester requester = new HttpRequester.Builder(iterator.next())
                    .setRequestType(HttpRequester.Builder.RequestType.GET)
                    .addParameter("token", appState.getServerRequestToken())
                    .addParameter("lat", Double.toString(latitude))
                    .addParameter("lon", Double.toString(longitude))
                    .addParameter("max", Integer.toString(addressAutocompleteCandidatesMaxCount))
                    .addParameter("radius", Integer.toString(100))
                    .addParameter("fleetId", Integer.toString(fleetId))
                    .build(appState.getNetworkLayer());

            lookups.addAll(decodeResponse(requester.getArrayResponse()));
        } catch (Exception e) {
            Timber.e(e, "Failed to resolve addresses");
        }

        // Fetch for the next URL
        if (iterator.hasNext()) {
            fetchNext(iterator, lookups, fleetId);
        }
    }

    private List<PPhoneAddress> decodeResponse(JSONArray response) throws JSONException {
        List<PPhoneAddress> addresses = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            PPhoneAddress address = new PPhoneAddress();
            address.readRawObject(jsonObject);

            // Addresses without coordinates get the lookup's own latitude and longitude, so every
            // returned address carries a position.
            if (address.getGpsCoordinates() == null) {
                address.setGpsCoordinates(new PGPSCoordinates(latitude, longitude));
            }

            addresses.add(address);
        }

        return addresses;
    }

    @Override
    public void onPostExecute(List<PPhoneAddress> addresses) {
        // An empty list is still a success; only the null from the early check reaches onError.
        if (addresses != null) {
            listener.onLookupResponse(addresses);
        } else {
            listener.onError(errorMessageId);
        }
    }

    public interface Listener {
        void onLookupResponse(List<PPhoneAddress> list);
        void onError(int errorMessageId);
    }
}
