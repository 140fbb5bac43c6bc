/*
 * Records a booking on the device from a re-sent new-booking response, then tells the listener
 * whether the server message may be acknowledged. start looks up the stored booking request by
 * message, server and fleet. If one matches, a booking is built from it and added to the data
 * store, and on success that request is deleted. If no request exists, the booking store is
 * checked instead. Each step runs in a data store callback, so the constructor fields and the
 * request saved in bookingRequest are shared across them.
 */
package com.ralratia.lib.async;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.data.DuplicateBookingIdException;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Task is responsible for creating recovered booking.
 *
 */
public class CreateRecoveredBookingTask {

    /**
     * Server-assigned booking ID from the response; it becomes the ID of the created booking and
     * is the key for the fallback lookup in the booking store.
     */
    private final long bookingId;
    private final int fleetId;
    private final int serverId;
    /**
     * ID of the message that carried the original booking request, used only to find that stored
     * request.
     */
    private long messageId;
    /**
     * Time carried with the response; zero means unset and is replaced with the current time when
     * the booking is added.
     */
    private long messageTime;

    private DataStoreInterface dataStore;
    private ProblemReportInterface problemReporter;
    private Listener listener;
    /**
     * Set by the request lookup and read again after the booking is added, to delete that same
     * request; it stays null on the fallback path.
     */
    private BookingRequest bookingRequest;

    public interface Listener {
        /**
         * False is passed only after a data store exception; every other path that reaches the
         * listener passes true.
         */
        void complete(boolean ack);
    }

    public CreateRecoveredBookingTask(long bookingId, int fleetId, int serverId, long messageId, long messageTime, DataStoreInterface dataStore, ProblemReportInterface problemReporter, Listener listener) {
        this.bookingId = bookingId;
        this.fleetId = fleetId;
        this.serverId = serverId;
        this.messageId = messageId;
        this.messageTime = messageTime;
        this.dataStore = dataStore;
        this.problemReporter = problemReporter;
        this.listener = listener;
    }

    /**
     * Every step runs through asynchronous callbacks, so this returns before any lookup finishes
     * and the result arrives only through the listener.
     */
    public void start() {
        Timber.i("Creating recovered booking %d, server %d, fleet %d", bookingId, serverId, fleetId);
        dataStore.getBookingRequest(messageId, serverId, fleetId, getBookingRequestListener);
    }

    /**
     * Protected, so a subclass can change what happens when no stored request matches the message.
     */
    protected void onBookingRequestNotFound() {
        // now we try to access the BookingStore and see if there is booking that matches
        // NewBookingResponse server, fleet, bookingId
        dataStore.getBooking(serverId, fleetId, bookingId, getBookingListener);
    }

    private final DataStoreInterface.RequestListener<BookingRequest> getBookingRequestListener =
            new DataStoreInterface.RequestListener<BookingRequest>() {
                @Override
                public void onException(DataStoreException exception) {
                    Timber.w(
                            "DataStore error while trying to find BookingRequest for re-sent NewBookingResponse messageId=%s",
                            messageId);
                    listener.complete(false);
                }

                @Override
                public void onComplete(BookingRequest result) {
                    // A null result means no request was stored for this message, which is not an
                    // error; the booking store is checked next.
                    if (result == null) {
                        Timber.i("Booking request not found");
                        onBookingRequestNotFound();
                        return;
                    }

                    bookingRequest = result;
                    // The stored request must belong to the same server and fleet as the response;
                    // on a mismatch a problem report is sent and no booking is added.
                    if (bookingRequest.getServerId() != serverId
                            || bookingRequest.getFleetId() != (fleetId)) {
                        Timber.i(
                                "responseType=%s does not match requested IDs, "
                                        + "requested[serverId=%s, fleetId=%d] response[serverId=%d, fleetId=%d]",
                                "newBooking", bookingRequest.getServerId(),
                                bookingRequest.getFleetId(), serverId, fleetId);


                        String msgStr = String.format(Locale.getDefault(),
                                "responseType=%s does not match requested IDs, "
                                + "requested[serverId=%s, fleetId=%d] response[serverId=%d, fleetId=%d]",
                                "newBooking", bookingRequest.getServerId(),
                                bookingRequest.getFleetId(), serverId, fleetId);

                        // This exception is never thrown; it only carries the current stack into
                        // the problem report.
                        Exception e = new Exception("dummy for stack trace only");
                        problemReporter.sendProblemReport(msgStr, e, new Date());
                        return;
                    }

                    final PBooking b = bookingRequest.getBooking();

                    // Example: a messageTime of 0 becomes the current time in milliseconds, while
                    // a nonzero value such as 5000 is passed through unchanged; the creation time
                    // argument is always the current time.
                    long timestamp = messageTime;
                    if (timestamp == 0) {
                        timestamp = new Date().getTime();
                    }
                    // The new booking is keyed by the response's server, fleet and booking IDs
                    // with status Created, and its pickup, destination and fleet details come from
                    // the stored request; the result arrives in addBookingListener.
                    dataStore.addBooking(bookingRequest.getRequestMessageId(),
                            serverId, fleetId, bookingId, (new Date()).getTime(),
                            b, bookingRequest.getPickupAddressSource(),
                            bookingRequest.getDestinationAddressSource(),
                            PhoneBookingStatus.Created.name(), timestamp,
                            bookingRequest.getFleetName(),
                            bookingRequest.getFleetTimeZoneId(),
                            bookingRequest.getFleetPhoneNumber(), false, true, null,
                            false, false, CreateRecoveredBookingTask.this, addBookingListener);
                }
            };

    private final DataStoreInterface.RequestListener<Booking> addBookingListener = new DataStoreInterface.RequestListener<Booking>() {

        @Override
        public void onException(DataStoreException exception) {
            // A duplicate ID means this booking is already stored, so the response counts as
            // handled and is acknowledged.
            if (exception instanceof DuplicateBookingIdException) {
                Timber.w("Server confirmed newBooking, but booking already exists",
                        exception);
                // We can still ACK this, since the actual operation has been done
                listener.complete(true);
                return;
            }

            Timber.w(exception, "Server confirmed newBooking, "
                    + "but client failed to save the booking to persistent storage");
            listener.complete(false);
        }

        @Override
        public void onComplete(Booking result) {
            Timber.i("Created booking from a re-sent newBooking response bookingId=%s",
                    result.getBookingId());

            // Need to clean up booking REQUEST, because we just re-created booking from the
            // response.
            dataStore.deleteBookingRequest(bookingRequest.getRequestMessageId(), null);

            // The request is deleted with a null listener, so completion is reported without
            // waiting for the deletion or learning whether it failed.
            listener.complete(true);
        }
    };

    // RequestListener for accessing BookingStore, in case there is no BookingRequest
    private final DataStoreInterface.RequestListener<Booking> getBookingListener = new DataStoreInterface.RequestListener<Booking>() {
        @Override
        public void onException(DataStoreException exception) {
            Timber.w(exception,
                    String.format(
                            "Error accessing BookingStore to check if booking was already "
                            + "created for re-sent booking message: bookingId=%d, "
                            + "fleetId=%d, serverId=%d",
                            bookingId, fleetId, serverId));
            listener.complete(false);
        }

        @Override
        public void onComplete(Booking booking) {
            // Neither a request nor a booking exists, so nothing can be created here; the message
            // is still acknowledged with true.
            if (booking == null) {
                Timber.w(String.format(
                        "There is neither BookingRequest nor BookingStoreRecord for re-sent booking "
                        + "created response: bookingId=%d, fleetId=%d, serverId=%d",
                        bookingId, fleetId, serverId));

                listener.complete(true);
                return;
            }

            Timber.i(String.format(
                    "Received re-sent booking created response for booking that "
                    + "has already been created: bookingId=%d, "
                    + "fleetId=%d, serverId=%d",
                    bookingId, fleetId, serverId));

            // booking was already created, so we have to ACK it, so server stops sending it!
            listener.complete(true);
        }
    };
}
