/*
 * Runs a countdown on a background thread that sleeps in steps of at most intervalMs and posts a
 * progress update after each step. Because AsyncTask delivers progress updates and onPostExecute
 * through the main thread in order, every listener callback runs there and completed() comes after
 * the last interval().
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

/**
 * Calls interval() every intervalMs on the main thread until timeoutMs has passed, then
 * completed(). A cancelled task stops calling.
 */
public class PeriodicWaitTask extends AsyncTask<Void, Void, Void> {

    public interface Listener {
        void interval();

        void completed();
    }

    private final long timeoutMs;
    private final long intervalMs;
    private final Listener listener;

    public PeriodicWaitTask(long timeoutMs, long intervalMs, Listener listener) {
        this.timeoutMs = timeoutMs;
        this.intervalMs = intervalMs;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isCancelled() && System.currentTimeMillis() < end) {
            try {
                // Sleeps a full interval, or only the time left until end, but never less than 1
                // ms. For example, with intervalMs 1000 and 300 ms left it sleeps 300 ms, so the
                // loop never overshoots end by a whole interval.
                Thread.sleep(Math.min(intervalMs, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // An interrupt, such as the one cancel(true) sends, ends the loop early.
                break;
            }
            publishProgress();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // An update queued before cancel can still be delivered afterwards, and this check drops
        // it.
        if (!isCancelled()) {
            listener.interval();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask skips this method for a cancelled task, so a cancelled task never calls
        // completed().
        listener.completed();
    }
}
