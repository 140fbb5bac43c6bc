package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PRatingResponse;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.data.Rating;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Asynchronous task for sending a booking rating to the server.
 */
public class RatingSendTask extends AsyncTask<Void, Integer, PRatingResponse> {

    /**
     * Interface for communicating results.
     */
    public interface Listener {
        void onSuccess();
        void onError();
    }

    private String url;
    private String token;
    private long bookingRowId;
    private Rating rating;
    private DataStoreInterface dataStore;
    private NetworkLayerAbstract network;
    private Listener listener;

    /**
     * bookingRowId identifies the local booking row that gets marked as rated; the booking id sent
     * to the server comes from the rating itself.
     */
    public RatingSendTask(String url, String token, long bookingRowId, Rating rating,
                          DataStoreInterface dataStore, NetworkLayerAbstract network, Listener listener) {
        this.url = url;
        this.token = token;
        this.bookingRowId = bookingRowId;
        this.rating = rating;
        this.dataStore = dataStore;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected PRatingResponse doInBackground(Void... params) {
        // Request, decode and argument failures are logged and turned into a null result rather
        // than propagated.
        try {
            Timber.i("Sending rating: %s", rating);
            return decodeResponse(
                    new HttpRequester.Builder(url)
                            .addParameter("token", token)
                            .addParameter("fleetId", Integer.toString(rating.getFleetId()))
                            .addParameter("bookingId", Long.toString(rating.getBookingId()))
                            .addParameter("ratingTime", Integer.toString(rating.getRatingTime()))
                            .addParameter("ratingDriver", Integer.toString(rating.getRatingDriver()))
                            .addParameter("ratingVehicle", Integer.toString(rating.getRatingVehicle()))
                            .addParameter("userComment", rating.getComment())
                            .build(network)
                            .getObjectResponse());
        } catch (HttpRequesterBuilderException | HttpRequesterException | JSONException | IllegalArgumentException e) {
            Timber.e(e, "Error sending rating");
        }

        return null;
    }

    /**
     * Decodes the server's json response.
     *
     * @param object The json object.
     *
     * @return The decoded response.
     *
     * @throws JSONException If the response cannot be decoded.
     */
    private PRatingResponse decodeResponse(JSONObject object) throws JSONException {

        PRatingResponse response = new PRatingResponse();
        response.readObject(object);

        return response;
    }

    @Override
    public void onPostExecute(PRatingResponse response) {
        // A null response means the send failed: onError fires and nothing is stored. Otherwise
        // the rating is stored against the local booking and onSuccess fires; onError also fires
        // when the local save fails. The listener must be non-null.
        if (response == null) {
            listener.onError();
            return;
        }
        dataStore.setBookingRating(bookingRowId, rating, this, new DataStoreInterface.RequestListener<Integer>() {
            @Override
            public void onException(DataStoreException exception) {
                Timber.e(exception, "Error saving booking as rated");
                listener.onError();
            }

            @Override
            public void onComplete(Integer result) {
                listener.onSuccess();
            }
        });
    }
}
