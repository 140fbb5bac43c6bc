/*
 * Checks whether a host accepts TCP connections on port 80 within five seconds and reports the
 * yes-or-no result to an optional listener on completion.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

import timber.log.Timber;

/**
 * Asynchronous task for checking server availability.
 */
public class ServerPingTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Interface to communicate result.
     */
    public interface Listener {
        void onResultReceived(boolean available);
    }

    private static final int DEFAULT_PORT = 80;

    private final String url;
    private final Listener listener;

    public ServerPingTask(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (Socket socket = new Socket()) {
            // The url is used as a host name, not a full URL. Any failure, including a timeout
            // after 5000 ms, yields false, and the socket is closed either way.
            socket.connect(new InetSocketAddress(url, DEFAULT_PORT), 5000);
            return true;
        } catch (Exception e) {
            Timber.e(e, "Error checking server availability");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean available) {
        if (listener != null) {
            listener.onResultReceived(available);
        }
    }
}
