/*
 * Declares the booking service: reads of the current, past and future bookings as Booking objects,
 * create, update, cancel and link requests whose results arrive on listener callbacks, and
 * registration of listeners for status and list changes. Single bookings are looked up by the
 * string built in Booking.getIdentifier, which joins the booking id, fleet id and server id.
 * Because it extends BookingMessageHandlerInterface, the same object also takes server-pushed
 * create, status and cancel messages, each acknowledged through a MessageProcessedListener.
 */
package com.ralratia.lib.core.bookings;

import android.location.Location;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.List;

public interface BookingManagerInterface extends BookingMessageHandlerInterface {
    Booking getCurrentBooking();

    Booking getLastCompletedBooking();

    void getLatestPaymentChargeStatus(final String id, final PaymentChargeStatusFetchListener listener);

    void getBookingMessagesForBooking(final int serverId, final int fleetId, final long bookingId, final BookingMessageFetchListener listener);

    List<Booking> getPastBookings();

    Booking getBooking(String identifier);

    void deleteAllPastBookings();

    List<Booking> getFutureBookings();

    void deletePastBooking(Booking booking);

    void cancelBooking(final Booking booking, final BookingManagerInterface.CancelBookingListener listener);

    void forceCancelBooking(final Booking booking, final BookingManagerInterface.CancelBookingListener listener);

    void updateMonitorState();

    void linkBooking(final String linkCode, final BookingLinkListener listener);

    void markBookingNotified(String identifier);

    void createBooking(PBooking bookingRequest, PFleet selectedFleet, final int passengerCount, boolean addLocationInformation, Location currentLocation, final BookingManagerInterface.CreateBookingListener listener);

    void addStatusUpdateListener(final StatusUpdateListener listener);

    void removeStatusUpdateListener(final StatusUpdateListener listener);

    void addUpdateListener(final UpdateListener listener);

    void removeUpdateListener(final UpdateListener listener);

    void updateBooking(PBooking bookingRequest, long bookingId, int serverId, PFleet selectedFleet, PhoneBookingStatus latestStatus, Location currentLocation, BookingManagerInterface.CreateBookingListener listener);

    void setServerMessageManager(MessageManagerInterface serverMessageManager);

    @Override
    public void bookingCancelReceived(long bookingId, int providerId, int fleetId, long cancelTime, final MessageHandlerInterface.MessageProcessedListener listener);

    @Override
    public void bookingStatusReceived(long bookingId, PBookingStatus bookingStatus, final MessageHandlerInterface.MessageProcessedListener listener);

    @Override
    public void bookingCreateReceived(PBooking pBookingRequest, long bookingId, int providerId, int fleetId, long bookingTime, long originalCreateTime, MessageHandlerInterface.MessageProcessedListener listener);

    public interface BookingMessageReceivedListener {
        void messageReceived(BookingMessage message);
    }

    public interface PaymentChargeStatusFetchListener {
        void paymentFetched(final PPaymentChargeStatusResponse response);

        void error();
    }

    public interface BookingMessageFetchListener {
        void messagesFetched(final List<BookingMessage> messages);

        void error();
    }

    public interface BookingLinkListener {
        void success(final String identifier);

        void failed(final int errorCode);
    }

    public interface StatusUpdateListener {
        void bookingStatusUpdated(final String identifier, final PhoneBookingStatus newStatus, final boolean cancelledLocally);
    }

    /**
     * Extends StatusUpdateListener, so any listener passed to addUpdateListener must also
     * implement bookingStatusUpdated besides the list-refresh and error callbacks.
     */
    public interface UpdateListener extends StatusUpdateListener {
        void bookingsUpdated();

        void error();
    }

    public interface CardAddedListener {
        void success();

        void failed(final int errorCode);
    }

    public interface CancelBookingListener {
        void bookingCancelled();

        void onError(final int status, final int errorCode, final String desc);
    }

    /**
     * onError carries a status, an error code and a description together, so callers can branch on
     * the code and still show the text.
     */
    public interface CreateBookingListener {
        void bookingConfirmed(final Booking booking);

        void onError(final int status, final int errorCode, final String desc);
    }
}
