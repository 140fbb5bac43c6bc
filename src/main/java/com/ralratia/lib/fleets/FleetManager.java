/*
 * Starts fleet and attribute lookups as background AsyncTasks and passes the caller's listener
 * straight to each task, so results come back through that listener. Attribute, booking and
 * all-fleet requests go on the serial executor, so they run one after another. The location lookup
 * goes on the thread pool and can run alongside them. If an executor refuses a task, the
 * listener's onError is called at once on the calling thread.
 */
package com.ralratia.lib.fleets;

import android.content.Context;
import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.ralratia.lib.async.AllFleetsRequestTask;
import com.ralratia.lib.async.AttributeRequestTask;
import com.ralratia.lib.async.BookingFleetRequestTask;
import com.ralratia.lib.async.LocationFleetRequestTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;

import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class FleetManager implements FleetManagerInterface {

    /**
     * Both are kept for the manager's lifetime; the context is only read when a booking request is
     * built, to supply resources and the files directory.
     */
    private AppStateInterface appState;
    private Context context;

    public FleetManager(AppStateInterface appState, Context context) {

        this.appState = appState;
        this.context = context;
    }


    @Override
    public void requestAttributes(final AttributeListener listener) {

        try {
            AttributeRequestTask task = new AttributeRequestTask(appState, listener);
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (RejectedExecutionException rejectedExecutor) {
            listener.onError();
        }
    }


    @Override
    public void getServiceableFleets(final PBooking booking, final ServiceableFleetsListener listener) {

        try {
            Timber.i("Get servicable fleets");
            BookingFleetRequestTask fleetRequestTask = new BookingFleetRequestTask(booking, appState, context.getResources(), context.getFilesDir(), listener);
            fleetRequestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (Exception ex) {
            listener.onError();
        }
    }


    @Override
    public void getAllFleets(AllFleetsListener listener) {

        try {
            new AllFleetsRequestTask(appState, listener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        catch (RejectedExecutionException e) {
            listener.onError();
        }
    }


    @Override
    public void getAllFleetsAtLocation(PGPSCoordinates location, AllFleetsListener listener) {

        try {
            LocationFleetRequestTask locationFleetRequestTask = new LocationFleetRequestTask(location, appState, listener);
            // Uses the thread pool rather than the serial executor, so a location lookup is not
            // queued behind attribute, booking or all-fleet requests.
            locationFleetRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (RejectedExecutionException ex) {
            listener.onError();
        }
    }

}
