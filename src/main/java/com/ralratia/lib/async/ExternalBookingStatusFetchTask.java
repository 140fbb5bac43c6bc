/*
 * Fetches the status of one external booking with a GET request. The token, fleet ID and booking
 * ID are sent as query parameters. The parsed status, or null on any failure, is handed to the
 * listener on the main thread, and clearListener can detach the listener before the result
 * arrives.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Task for fetching external booking status
 *
 */
public class ExternalBookingStatusFetchTask extends AsyncTask<Void, Integer, RExternalBookingStatus> {

    private long bookingId;
    private int fleetId;
    private String token;
    private String url;
    private NetworkLayerAbstract network;

    private Listener listener;

    public interface Listener {
        void onResult(RExternalBookingStatus result);
    }

    public ExternalBookingStatusFetchTask(String token, int fleetId, long bookingId, String url, NetworkLayerAbstract network, Listener listener) {
        this.token = token;
        this.fleetId = fleetId;
        this.bookingId = bookingId;
        this.network = network;
        this.listener = listener;
        this.url = url;
    }

    /**
     * After this call the task still runs to the end but delivers its result to nobody, because
     * onPostExecute checks for a null listener.
     */
    public void clearListener() {
        this.listener = null;
    }

    @Override
    protected RExternalBookingStatus doInBackground(Void... params) {
        Timber.i("Fetching external booking status for fleet %d, booking %d",fleetId, bookingId);

        RExternalBookingStatus result = null;

        try {
            JSONObject responseJSON;
            HttpRequester requester;
            HttpRequester.Builder requesterBuilder = new HttpRequester.Builder(url);

            // addParameter encodes each name and value, so the token may hold characters that are
            // not valid in a URL.
            requesterBuilder.addParameter("token", token);
            requesterBuilder.addParameter("fleetId", Integer.toString(fleetId));
            requesterBuilder.addParameter("bookingId", Long.toString(bookingId));

            requester = requesterBuilder.build(network);

            responseJSON = requester.getObjectResponse();

            RExternalBookingStatus status = new RExternalBookingStatus();
            status.readObject(responseJSON);
            result = status;

        } catch (HttpRequesterBuilderException e) {
            Timber.e(e, "Error constructing request");
        } catch (HttpRequesterException | JSONException | IllegalArgumentException e) {
            Timber.e(e, "Error decoding response");
        }

        // Null here covers both a request that could not be built and a reply that could not be
        // fetched or decoded.
        return result;
    }

    @Override
    protected void onPostExecute(RExternalBookingStatus response) {
        if (listener != null) {
            listener.onResult(response);
        }
    }
}
