/*
 * Links a shared booking to this device as a chain of asynchronous steps. link() resolves the
 * server from the code and runs BookingLinkTask, getStatus() runs ExternalBookingStatusFetchTask
 * for the linked booking, and updateBookingOnServer() stores the booking through the booking
 * manager. Each step starts from the previous step's callback, which runs on the main thread, and
 * keeps its result in fields that the later steps read. One retries counter is shared by the link
 * and status steps.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;
import com.braromex.smartMove.common.ralratia.json.RLinkBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.MessageCode;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.List;

import timber.log.Timber;

public class BookingLinker {
    public interface Listener {
        public void success(PBookingStatus verifiedStatus);
        public void invalidServerError();
        public void invalidCodeError();
        public void fetchFailed();
        public void statusFetchFailed();
        public void dataStoreError();
        public void bookingUpdateFailed();
        public void bookingStatusInvalid(PhoneBookingStatus newStatus);
    }

    private static final int MAX_RETRIES = 2;

    private AppStateInterface appState;
    private BookingManagerInterface bookingManager;

    /**
     * Counts retries of both the link and the status steps together. It is never reset, so each
     * retry used while linking leaves one fewer for the status fetch; with MAX_RETRIES of 2, the
     * two steps together get at most two repeats.
     */
    private int retries = 0;

    private String code;
    private RServerData serverData;
    /**
     * Set by the link callback and read later by getStatus and updateBookingOnServer for the
     * fleet, booking and server ids.
     */
    private RLinkBookingResponse response;
    /**
     * Holds the last status reply; updateBookingOnServer re-reads its status string.
     */
    private RExternalBookingStatus externalBookingStatus;

    private Listener listener;

    public BookingLinker(AppStateInterface appState, BookingManagerInterface bookingManager, String code, Listener listener) {
        this.appState = appState;
        this.bookingManager = bookingManager;

        this.code = code;
        this.listener = listener;
    }

    public void link() {
        if (code == null || code.isEmpty()) {
            Timber.e("Unable to link to invalid code");
            listener.invalidCodeError();
        } else {
            Timber.i("Attempting to link to booking with code %s", code);

            try {
                // The server id is the code's first character; for example, code "3XYZ" resolves
                // server 3. A non-digit first character gives no server data and ends in
                // invalidServerError.
                int serverId = Integer.parseInt(code.substring(0, 1));
                serverData = appState.getServerData(serverId);
            } catch (NumberFormatException e) {
                serverData = null;
            }

            if (serverData == null) {
                Timber.e("Unable to link to code -- invalid server data");
                listener.invalidServerError();
            } else {
                String url = appState.getHttpPrefix()
                            + serverData.getServerUrl()
                            + serverData.getRestPath()
                            + appState.getBookingLinkEndpoint();

                new BookingLinkTask(appState.getServerRequestToken(),
                        code,
                        appState.getDeviceId(),
                        url,
                        appState.getNetworkLayer(),
                        new BookingLinkTask.Listener() {

                            @Override
                            public void onResult(RLinkBookingResponse response_) {
                                response = response_;

                                // A null reply means the request or decoding failed. link() is
                                // called again, which rebuilds the URL and starts a new task.
                                if (response_ == null) {
                                    if (retries < MAX_RETRIES) {
                                        Timber.e("Failed to link to code -- retrying");
                                        ++retries;
                                        BookingLinker.this.link();
                                    } else {
                                        Timber.e("Failed to link to code -- no more retries left");
                                        listener.invalidCodeError();
                                    }
                                } else if (response_.getMessageCode() != 0) {
                                    Timber.e("Failed to link to code: response was %s",
                                                MessageCode.getMessageCode(response_.getMessageCode()));
                                    listener.fetchFailed();
                                } else {
                                    //Check fleet IDs
                                    List<Integer> fleetIds = appState.getAppSettings().getFleetIds();

                                    // An empty or missing fleet list in the settings accepts any
                                    // fleet. Otherwise the linked booking's fleet must be one of
                                    // the configured ids.
                                    if (fleetIds == null
                                            || fleetIds.isEmpty()
                                            || fleetIds.contains(response.getFleetId())) {
                                        getStatus();
                                    } else {
                                        Timber.e("Failed to link to code -- wrong fleet (%s)", response.getFleetId());
                                        listener.invalidCodeError();
                                    }
                                }
                            }

                            @Override
                            public void onException() {
                                listener.invalidServerError();
                            }
                        }
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Relies on link() having set serverData and response. It is reached only from the link
     * callback or from its own retry.
     */
    private void getStatus() {
        Timber.i("Fetching status for linked booking");

        String url = appState.getHttpPrefix()
                        + serverData.getServerUrl()
                        + serverData.getRestPath()
                        + appState.getExternalBookingStatusEndpoint();

        new ExternalBookingStatusFetchTask(appState.getServerRequestToken(),
                response.getFleetId(),
                response.getBookingId(),
                url,
                appState.getNetworkLayer(),
                result -> {_onGetStatusResult(result);}
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null reply, or one without a booking status, is retried under the shared counter. An
     * unparseable status, or a Cancelled or NoShow status, ends the chain with a listener error.
     * Any other status moves on to updateBookingOnServer.
     */
    private void _onGetStatusResult(RExternalBookingStatus externalBookingStatusResponse) {
        externalBookingStatus = externalBookingStatusResponse;

        if (externalBookingStatusResponse == null
                || externalBookingStatusResponse.getBookingStatus() == null) {
            if (retries < MAX_RETRIES) {
                Timber.e("Failed to get status for linked booking. Retrying...");
                ++retries;
                getStatus();
            } else {
                Timber.e("Failed to get status for linked booking. No more retries.");
                listener.statusFetchFailed();
            }
        } else {
            // Copies the server id from the link reply onto the status object, which is the object
            // later handed to success.
            externalBookingStatusResponse.getBookingStatus().setServerId(response.getServerId());
            PhoneBookingStatus status;

            try {
                // valueOf throws for any string that is not a PhoneBookingStatus constant name,
                // including null, and that is caught as a bad status.
                status = PhoneBookingStatus.valueOf(externalBookingStatusResponse.getBookingStatus().getStatus());
            } catch (Exception e) {
                Timber.e(e, "Failed to get status for linked booking. Bad status.");
                listener.statusFetchFailed();
                return;
            }

            switch (status) {
            case Cancelled:
            case NoShow:
                Timber.e("Failed to get status for linked booking. Invalid status: %s", status);
                listener.bookingStatusInvalid(status);
                break;
            default:
                updateBookingOnServer();
                break;
            }
        }
    }

    /**
     * Builds a PFleet from the link reply's fleet fields and passes it, with the booking, ids and
     * parsed status, to the booking manager. Its callback maps confirmation to success and any
     * error to bookingUpdateFailed.
     */
    private void updateBookingOnServer() {
        Timber.i("Attempting to update linked booking");
        PFleet fleet = new PFleet();
        fleet.setFleetId(response.getFleetId());
        fleet.setPhoneNumber(response.getFleetPhoneNumber());
        fleet.setName(response.getFleetName());
        fleet.setTimeZone(response.getFleetTimezone());
        fleet.setServerId(response.getServerId());

        // Parsing cannot fail here, because _onGetStatusResult already parsed the same stored
        // string before calling this method.
        PhoneBookingStatus status = PhoneBookingStatus.valueOf(externalBookingStatus.getBookingStatus().getStatus());
        bookingManager.updateBooking(response.getBooking(),
                                     response.getBookingId(),
                                     response.getServerId(),
                                     fleet,
                                     status,
                null,
                new BookingManagerInterface.CreateBookingListener() {
                    @Override
                    public void bookingConfirmed(Booking booking) {
                        listener.success(externalBookingStatus.getBookingStatus());
                    }

                    @Override
                    public void onError(int code, int state, String message) {
                        listener.bookingUpdateFailed();
                    }
                }
        );
    }
}
