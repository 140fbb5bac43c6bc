/*
 * Checks an externally booked trip. An ExternalBookingStatusFetchTask reads its status, and
 * terminal statuses report cancelled. A booked vehicle with a known position gets a drive-time
 * request whose duration is compared with thresholdSeconds. Both tasks run on the AsyncTask thread
 * pool, and failures are reported through Listener.error. Only the latest status task and ETA task
 * are held, so cancelTasks affects the most recent check.
 */
package com.ralratia.lib.provider;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;
import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.async.DrivingTimeTask;
import com.ralratia.lib.async.ExternalBookingStatusFetchTask;
import com.ralratia.lib.async.NetworkLayerAbstract;
import com.ralratia.lib.core.directions.DirectionsInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.location.DriveTime;
import com.ralratia.lib.location.Eta;

import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

/**
 * Checks the status of an externally booked vehicle and whether its driving time to the pickup point is within a
 * threshold
 */
public class VehicleLocationMonitor implements VehicleLocationMonitorInterface {

    private ExternalBookingStatusFetchTask fetchTask;
    private int thresholdSeconds;
    private DrivingTimeTask etaTask;
    private DriveTime driveTime;
    private NetworkLayerAbstract network;

    public VehicleLocationMonitor(int thresholdSeconds, DriveTime driveTime, NetworkLayerAbstract network) {
        this.thresholdSeconds = thresholdSeconds;
        this.driveTime = driveTime;
        this.network = network;
    }

    @Override
    public void checkVehicleLocation(String externalId, long cdId, int fleetId, String token, double lat, double lng,
                                     Listener listener) {
        fetchTask = new ExternalBookingStatusFetchTask(token, fleetId, cdId, externalId, network, status -> {
            // A missing response or a missing booking status is treated as a failure.
            if (status == null || status.getBookingStatus() == null) {
                Timber.e("Failed to fetch booking status");
                listener.error();
                return;
            }
            try {
                Timber.i("Got booking status: " + status.getBookingStatus().getStatus());
                PhoneBookingStatus bookingStatus = null;
                // A status name with no matching enum constant leaves bookingStatus null, which
                // falls through to getEta and there yields completed(false).
                try {
                    bookingStatus = PhoneBookingStatus.valueOf(status.getBookingStatus().getStatus());
                } catch (IllegalArgumentException e) {
                    // Unknown status
                }
                // NoShow, Cancelled and Complete end the check with cancelled; any other status,
                // including an unknown one, goes on to the ETA step.
                if (bookingStatus != null &&
                        (bookingStatus == PhoneBookingStatus.NoShow
                                || bookingStatus == PhoneBookingStatus.Cancelled
                                || bookingStatus == PhoneBookingStatus.Complete)) {
                    listener.cancelled();
                } else {
                    getEta(status, lat, lng, listener);
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to get eta");
                listener.error();
            }
        });
        try {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Timber.e("Failed to fetch booking status");
            listener.error();
        }
    }

    public void getEta(RExternalBookingStatus status, double lat, double lng, Listener listener) {

        // Only Booked with a vehicle position gets an ETA; any other status reports
        // completed(false) without a drive-time request.
        if (PhoneBookingStatus.Booked.name().equals(status.getBookingStatus().getStatus())
                && status.getVehicleLocation() != null) {
            Timber.i("Determining ETA");
            // The route runs from the vehicle's reported position to the pickup point passed in.
            LatLng from = new LatLng(status.getVehicleLocation().getVehicleLatitude(), status.getVehicleLocation().getVehicleLongitude());
            LatLng to = new LatLng(lat, lng);
            etaTask = new DrivingTimeTask(from, to, driveTime, new DriveListener(listener));
            try {
                etaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                Timber.e("Error Determining ETA");
                listener.error();
            }
        } else {
            listener.completed(false);
        }
    }

    public void cancelTasks() {
        // Cancels only the tasks stored by the latest check; tasks from earlier checks are no
        // longer referenced here.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (etaTask != null) {
            etaTask.cancel(true);
        }
    }

    private class DriveListener implements DirectionsInterface.DriveTimeListener {
        private Listener listener;

        private DriveListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void driveTimeReceived(Eta eta) {
            Timber.i("Received ETA: %s", eta);
            if (eta == null || eta.getDurationSeconds() == null) {
                onError();
                return;
            }
            // The bound is inclusive: with a 300 s threshold, a 300 s ETA passes and a 301 s ETA
            // fails.
            if (eta.getDurationSeconds() <= thresholdSeconds) {
                listener.completed(true);
            } else {
                listener.completed(false);
            }
        }

        @Override
        public void onError() {
            Timber.e("Failed to get eta");
            listener.error();
        }
    }

}
