/*
 * Runs an address autocompletion query off the main thread and hands the parsed candidates to a
 * listener on the main thread. The constructor captures every query parameter. doInBackground
 * builds a request from them, reads a JSON array and turns each element into a PAddressCompletion.
 * onPostExecute then reports the list or a fixed error message. Every handled request or parse
 * failure becomes a null result, which onPostExecute treats as an error, and calling cancel before
 * the result arrives silences the callback.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AddressCompletionRequestTask extends AsyncTask<Void, Integer, List<PAddressCompletion>> {
    private String newQuery;
    private int addressAutocompleteCandidatesMaxCount;
    /**
     * Latitude, longitude and radius are boxed so that null can mean "not given"; null values are
     * left out of the request.
     */
    private Double latitude;
    private Double longitude;
    private Double radius;
    private int fleetId;
    private String token;
    private String baseUrl;
    private Listener listener;
    private NetworkLayerAbstract network;

    public AddressCompletionRequestTask(String newQuery,
                                        int addressAutocompleteCandidatesMaxCount,
                                        Double latitude,
                                        Double longitude,
                                        Double radius,
                                        int fleetId,
                                        String token,
                                        String baseUrl,
                                        NetworkLayerAbstract network,
                                        Listener listener) {

        this.newQuery = newQuery;
        this.addressAutocompleteCandidatesMaxCount = addressAutocompleteCandidatesMaxCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.fleetId = fleetId;
        this.baseUrl = baseUrl;
        this.network = network;
        this.listener = listener;
        this.token = token;
    }

    /**
     * Only clears the listener: the background request keeps running, and onPostExecute then
     * reports nothing because it checks the listener for null. This overload is separate from
     * AsyncTask's cancel(boolean).
     */
    public void cancel() {
        this.listener = null;
    }

    @Override
    public String toString() {
        return "searchAddressTextCompletion for \"" + newQuery + "\"";
    }

    @Override
    protected List<PAddressCompletion> doInBackground(Void... params) {
        try {
            Timber.i("Requesting address completion for text %s, fleet id %d", newQuery, fleetId);
            HttpRequester.Builder builder = new HttpRequester.Builder(baseUrl)
                    .addParameter("token", token)
                    .addParameter("searchText", newQuery)
                    .addParameter("fleetId", Integer.toString(fleetId))
                    .addParameter("requireHighAccuracy", Boolean.toString(true))
                    .addParameter("maxCount", Integer.toString(addressAutocompleteCandidatesMaxCount));

            // Both coordinates must be set or neither is sent, so a latitude without a longitude
            // is dropped.
            if (latitude != null && longitude != null) {
                builder
                    .addParameter("latitude", Double.toString(latitude))
                    .addParameter("longitude", Double.toString(longitude));
            }

            // The radius is sent on its own terms, with or without coordinates.
            if (radius != null) {
                builder.addParameter("radius", Double.toString(radius));
            }
            HttpRequester requester = builder.build(network);

            List<PAddressCompletion> outList = new ArrayList<>();
            JSONArray response = requester.getArrayResponse();
            // Elements are read in response order, so candidates keep the server's ordering; an
            // empty array gives an empty list, which is reported as success.
            for (int i = 0; i < response.length(); i++) {
                JSONObject jObj = response.getJSONObject(i);

                PAddressCompletion addr = new PAddressCompletion();
                addr.readRawObject(jObj);

                outList.add(addr);
            }

            Timber.i("Got %d results", outList.size());
            return outList;
        } catch (HttpRequesterException | HttpRequesterBuilderException | JSONException | IllegalArgumentException e) {
            Timber.e(e, "Error requesting address completion");
            // Null marks failure for onPostExecute and is distinct from an empty successful list.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<PAddressCompletion> list) {
        if (listener != null) {
            if (list != null) {
                listener.onSuccessResponse(list);
            } else {
                listener.error("Error completing address query");
            }
        }
    }

    public interface Listener {
        void onSuccessResponse(List<PAddressCompletion> list);
        void error(String error);
    }
}
