package com.ralratia.lib.core.bookings;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.messages.MessageHandlerInterface;

import timber.log.Timber;

/**
 * Takes the booking messages that arrive from the server and tells the registered listeners of
 * each one stored.
 */
public interface BookingMessageHandlerInterface {

    interface BookingMessageReceivedListener {
        void bookingMessageReceived(BookingMessage message);
    }

    void bookingMessageReceived(PBookingMessageResponse bookingMessageResponse, MessageHandlerInterface.MessageProcessedListener listener);

    void addBookingMessageReceivedListener(BookingMessageReceivedListener listener);

    void removeBookingMessageReceivedListener(BookingMessageReceivedListener listener);

    /**
     * Cancel, status and create messages belong to the booking manager. A handler that only keeps
     * booking messages leaves them unprocessed, so they stay unacknowledged on the server.
     */
    default void bookingCancelReceived(long date, int serverId, int fleetId, long bookingId, MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.w("Cancel of booking %d not handled here", bookingId);
        if (listener != null) {
            listener.processingFailed();
        }
    }

    default void bookingStatusReceived(long date, PBookingStatus bookingStatus, MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.w("Status %s not handled here", bookingStatus);
        if (listener != null) {
            listener.processingFailed();
        }
    }

    default void bookingCreateReceived(PBooking booking, long bookingId, int fleetId, int serverId, long messageId, long messageTime, MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.w("Create of booking %d not handled here", bookingId);
        if (listener != null) {
            listener.processingFailed();
        }
    }
}
