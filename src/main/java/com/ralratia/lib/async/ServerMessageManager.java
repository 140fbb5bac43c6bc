/*
 * Relays server traffic to the app's message handler and booking manager. Unread messages are
 * fetched and prioritised, pushed vehicle locations and log requests are decoded, and the status
 * of the current and future bookings is requested from each booking's own server. Each request
 * this class starts runs as an AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR, and its result comes
 * back through a listener lambda. Status fetches share lastStatusFetch as a one-second debounce.
 * When no messageHandler is set, results that need it are dropped.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PRequestLogsResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocationResponse;
import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.util.MessageUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServerMessageManager implements MessageManagerInterface, PropertyChangeListener {
    /**
     * Attempt 0 plus at most three delayed retries, so there are up to four attempts when the
     * executor keeps rejecting the task.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Used both as the minimum gap between unforced status fetches and as the delay before a
     * message fetch retry.
     */
    private static final long STATUS_FETCH_DEBOUNCE = 1000L; // one second

    private AppStateInterface appState;
    private BookingManagerInterface bookingManager;
    private final ProblemReportInterface problemReporter;

    private MessageHandlerInterface messageHandler;
    /**
     * Starts at construction time, so an unforced status fetch within one second of creating the
     * manager is skipped.
     */
    private long lastStatusFetch = System.currentTimeMillis();

    public ServerMessageManager(AppStateInterface appState, BookingManagerInterface bookingManager, ProblemReportInterface problemReporter) {
        this.appState = appState;
        this.bookingManager = bookingManager;
        this.problemReporter = problemReporter;
        // Registers this instance with the booking manager so it can call back in, which means the
        // booking manager must be non-null.
        bookingManager.setServerMessageManager(this);
    }

    public void setMessageHandler(MessageHandlerInterface messageHandler) {
        this.messageHandler = messageHandler;
        Timber.i("Message handler set");

        // Setting a handler triggers an immediate fetch so messages waiting on the server reach
        // it; setting null fetches nothing.
        if (messageHandler != null) {
            fetchUnreadMessages();
        }
    }

    @Override
    public void fetchUnreadMessages() {
        // Posting to the main looper means the task is always started from the main thread,
        // whatever thread calls this method.
        new Handler(Looper.getMainLooper()).post(() -> fetchUnreadMessages(0));
    }

    private void fetchUnreadMessages(int numRetry) {
        try {
            Timber.i("fetchUnreadMessages");
            String endpoint = appState.getUnreadMessagesEndpoint();

            // The callback discards a null or empty list, and also discards results that arrive
            // while no handler is set.
            new MessageFetchTask(endpoint, appState.getServerRequestToken(), appState.getDeviceId(), appState.getNetworkLayer(), responses -> {
                Timber.i("Messages retrieved: %s", (responses != null ? responses.size() : -1));
                // Prioritise messages and send them for processing
                if (responses != null && !responses.isEmpty()) {
                    List<PResponse> prioritisedMessages = MessageUtil.prioritiseMessages(responses);
                    if (messageHandler != null) {
                        messageHandler.processMessages(prioritisedMessages);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e1) {
            Timber.e(e1, "Message fetching failed at attempt %d", numRetry);
            // Only a rejection by the executor is retried here, each retry after a one-second
            // delay; for example, rejections at attempts 0, 1, 2 and 3 end with the fourth logged
            // and nothing further posted.
            if (numRetry < MAX_RETRIES) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> fetchUnreadMessages(numRetry + 1), STATUS_FETCH_DEBOUNCE);
            }
        }
    }

    @Override
    public void fetchExternalBookingStatus(boolean force) {
        try {
            // Unless forced, skip the fetch if the last one was too recent
            Timber.i("fetchExternalBookingStatus: %s", force);
            long now = System.currentTimeMillis();
            // With the last fetch at 10000 ms, an unforced call at 10800 is skipped and one at
            // 11001 proceeds; a forced call always proceeds and also restarts the window.
            if (force || now - lastStatusFetch > STATUS_FETCH_DEBOUNCE) {
                lastStatusFetch = now; // so we don't run it over and over
            } else {
                Timber.i("Not fetching status based on internal state change--too soon");
                return;
            }

            final List<Booking> externalBookings = new ArrayList<>();
            Booking current = bookingManager.getCurrentBooking();
            if (current != null) {
                externalBookings.add(current);
            }
            externalBookings.addAll(bookingManager.getFutureBookings());

            Timber.i("There are %d bookings to fetch", externalBookings.size());

            // Request status update for all external booking from their
            // respective servers.
            for (final Booking booking : externalBookings) {
                // Bookings without a positive server id, or whose server data is unknown, are
                // skipped silently; each remaining booking gets its own task.
                if (booking != null && booking.getServerId() > 0) {
                    final RServerData serverData = appState.getServerData(booking.getServerId());
                    if (serverData != null) {
                        Timber.i("Fetching status for booking %d, server %d", booking.getBookingId(), booking.getServerId());
                        // The parts are concatenated with no separator added, so each part must
                        // carry its own slashes.
                        final String statusUrl = appState.getHttpPrefix() + serverData.getServerUrl() + serverData.getRestPath() + appState.getExternalBookingStatusEndpoint();
                        // Each lambda captures its own booking and server data, so a result is
                        // matched to its booking even when tasks finish out of order.
                        new ExternalBookingStatusFetchTask(appState.getServerRequestToken(), booking.getFleetId(), booking.getBookingId(), statusUrl,
                                appState.getNetworkLayer(), status -> handleStatusResult(booking, status, serverData))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        } catch (RejectedExecutionException e1) {
            Timber.w(e1, "Failed to fetch external booking status");
        }
    }

    @Override
    public void vehiclePushReceived(JSONObject json) {
        try {
            // Handle vehicle locations here:
            PVehicleLocationResponse vehicleResponse = new PVehicleLocationResponse();
            vehicleResponse.readObject(json);
            if (messageHandler != null) {
                // A single pushed location is wrapped in a one-element list so it goes through the
                // same processing as fetched messages.
                messageHandler.processMessages(Collections.singletonList(vehicleResponse));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleStatusResult(Booking booking, RExternalBookingStatus status, RServerData serverData) {
        // Every result, including a null status, restarts the debounce window.
        lastStatusFetch = System.currentTimeMillis();
        if (messageHandler != null) {
            Timber.i("Received status %s", status);
            // The handler receives the status even when it is null or unchanged; only the booking
            // update below is conditional.
            messageHandler.externalBookingStatusReceived(status);
            if (status != null && status.getBookingStatus() != null && status.getBookingStatus().getStatus() != null) {
                // The booking is updated only when the reported status string differs from the one
                // stored on the booking.
                if (!status.getBookingStatus().getStatus().equals(booking.getStatusStr())) {
                    // Populate the server id if the response lacks it.
                    if (status.getBookingStatus().getServerId() == 0) {
                        status.getBookingStatus().setServerId(serverData.getServerId());
                    }
                    // Status has changed, so update the booking
                    bookingManager.bookingStatusReceived(System.currentTimeMillis(), status.getBookingStatus(), null);
                }
            }
        }
    }

    @Override
    public void ackMessage(long messageId) {
        try {
            // The empty lambda ignores the response, so the acknowledgement is fire-and-forget.
            new MessageAckTask(appState.getMessageAckEndpoint(), appState.getServerRequestToken(), appState.getDeviceId(), messageId, appState.getNetworkLayer(), response -> {})
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Timber.w(e, "Failed to ack message");
        }
    }

    @Override
    public void requestLogsReceived(JSONObject jsonObject) {
        try {
            PRequestLogsResponse logResponse = new PRequestLogsResponse();
            logResponse.readObject(jsonObject);
            logsRequested(logResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logsRequested(PRequestLogsResponse logsRequestedData) {
        String requestedBy = logsRequestedData.getRequestedBy();
        String reason = logsRequestedData.getReason();
        // The report is sent from the main thread, and a missing requester or reason becomes
        // "Unknown": requester null and reason "crash" give "Logs requested by: Unknown, reason:
        // crash".
        new Handler(Looper.getMainLooper()).post(() ->
                problemReporter.sendProblemReport("Logs requested by: " + (requestedBy == null ? "Unknown" : requestedBy)
                        + ", reason: " + (reason == null ? "Unknown" : reason), null, new Date()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("serverConnection")) {
            // Only a change to connected triggers a fetch; other property names and false values
            // are ignored.
            if ((Boolean) evt.getNewValue()) {
                fetchUnreadMessages();
            }
        }
    }
}
