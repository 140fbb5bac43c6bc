/*
 * Acknowledges one server message by sending the token, phone ID and message ID as query
 * parameters, then reports the server's boolean reply to the listener.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import timber.log.Timber;

/**
 * Asynchronously acks a message.
 *
 */
public class MessageAckTask extends AsyncTask<Void, Integer, Boolean> {

    private String url;
    private String token;
    private String phoneId;
    private long serverMessageId;
    private NetworkLayerAbstract network;
    
    private Listener listener;

    public interface Listener {
        void acked(Boolean result);
    }

    public MessageAckTask(String url, String token,
            String phoneId, long serverMessageId, NetworkLayerAbstract network,
            Listener listener) {
        this.url = url;
        this.token = token;
        this.phoneId = phoneId;
        this.serverMessageId = serverMessageId;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Timber.i("Acking message %d", serverMessageId);

        // Stays false on any failure, since every exception is caught below, so the listener is
        // never passed null.
        Boolean acked = false;
        try {

            HttpRequester requester =
                    (new HttpRequester.Builder(url)).addParameter("token", token)
                            .addParameter("phoneId", phoneId)
                            .addParameter("serverMessageId", Long.toString(serverMessageId))
                            .build(network);
            // The reply counts as an acknowledgement only when its text parses as true, ignoring
            // case; any other body gives false.
            acked = requester.getBooleanResponse();

        } catch (Exception e) {
            Timber.e(e, "Error acking message");
        }
        return acked;
    }

    @Override
    public void onPostExecute(Boolean acked) {
        if (listener != null) {
            listener.acked(acked);
        }
    }
}
