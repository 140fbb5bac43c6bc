/*
 * Requests a static map image for a booking from the server, decodes the response into a bitmap
 * and saves it to the given file. It then reports success or failure to an optional listener.
 */
package com.ralratia.lib.async;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralratia.lib.util.ImageUtil;

import java.io.File;

import timber.log.Timber;

/**
 * Asynchronous task for fetching a static map bitmap from the server.
 */
public class StaticMapRequestTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Interface for communicating bitmap result.
     */
    public interface Listener {
        void complete(boolean mapRequestSuccessful);
    }

    private String staticMapsUrl;
    private String token;
    private int fleetId;
    private long bookingId;
    private File file;
    private String pathColour;
    private NetworkLayerAbstract network;
    private Listener listener;

    public StaticMapRequestTask(String staticMapsUrl, String token, int fleetId, long bookingId,
                                File file, String colour, NetworkLayerAbstract network, Listener listener) {
        this.staticMapsUrl = staticMapsUrl;
        this.token = token;
        this.fleetId = fleetId;
        this.bookingId = bookingId;
        this.file = file;
        // Every '#' becomes "0x", so "#FF8800" is sent as "0xFF8800"; a null colour stays null.
        this.pathColour = (colour != null ? colour.replace("#", "0x") : null);
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Stays false when building or sending the request fails, so the listener then gets false.
        boolean success = false;
        Timber.i("Requesting static map for booking %d, fleet %d", bookingId, fleetId);
        try {
            // The response bytes are decoded and saved to the file in one step, and the result is
            // whatever saving reports.
            success = ImageUtil.saveImage(BitmapFactory.decodeStream(new HttpRequester.Builder(staticMapsUrl)
                    .addParameter("token", token)
                    .addParameter("fleetId", Integer.toString(fleetId))
                    .addParameter("bookingId", Long.toString(bookingId))
                    .addParameter("pathColour", pathColour)
                    .build(network)
                    .getResponseContent()), file);
        } catch (HttpRequesterBuilderException | HttpRequesterException | IllegalArgumentException e) {
            Timber.e(e, "Error fetching bitmap");
        }

        return success;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // With a null listener the outcome is simply not reported.
        if (listener != null) {
            listener.complete(success);
        }
    }
}
