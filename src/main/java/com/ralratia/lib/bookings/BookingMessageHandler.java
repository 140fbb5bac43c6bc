package com.ralratia.lib.bookings;

import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.ralratia.lib.core.bookings.BookingMessageHandlerInterface;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.BookingWithMessage;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.MessageHandlerInterface;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 *
 * <p>
 *  Used to handle booking messages from the server
 */
public class BookingMessageHandler implements BookingMessageHandlerInterface {

    /**
     * A set, so adding the same listener twice still delivers each message to it only once.
     * Delivery order is not defined.
     */
    private Set<BookingMessageReceivedListener> messageListeners;
    private DataStoreInterface dataStore;

    public BookingMessageHandler(DataStoreInterface dataStore) {
        this.messageListeners = new HashSet<>();
        this.dataStore = dataStore;
    }

    public void bookingMessageReceived(final PBookingMessageResponse bookingMessageResponse, final MessageHandlerInterface.MessageProcessedListener listener) {

        // Device clock at the moment of receipt. It is always stored as the second timestamp and
        // is also the fallback message time.
        final long serverTime = System.currentTimeMillis();


        final long receivedTime = bookingMessageResponse.getHeader().getMessageTime();

        // A header time of 0 counts as "no time sent", so the device time takes its place. Any
        // non-zero value is used as given.
        long useGmt = 0 == receivedTime ? serverTime : receivedTime;


        // this is the final listener that is called after adding the latest message to the booking
        final DataStoreInterface.RequestListener<BookingWithMessage> dataStoreGetBookingWithMessageListener = new DataStoreInterface.RequestListener<BookingWithMessage>() {

            // The caller is told processing succeeded even when the reload yields null. Only a
            // data-store exception here reports failure.
            public void onComplete(BookingWithMessage bookingWithMessage) {
                if (bookingWithMessage == null) {
                    Timber.w("DataStore request for booking with latest message produced null");

                } else {
                    // notify every registered listener of the latest message
                    for (BookingMessageReceivedListener l : messageListeners) {
                        // Listeners get the booking's last stored message from the data store, not
                        // the raw server response.
                        l.bookingMessageReceived(bookingWithMessage.lastMessage);
                    }
                }

                listener.processingSuccessful();
            }


            public void onException(DataStoreException ex) {
                Timber.w("Error loading booking", ex);
                listener.processingFailed();
            }

        };

        // this load the booking, then calls dataStoreGetBookingWithMessageListener

        DataStoreInterface.RequestListener<BookingMessage> bookingMessageListener = new DataStoreInterface.RequestListener<BookingMessage>() {

            // Runs after the store call that adds the message. A null result is logged and still
            // reported as processed, so it never counts as a failure.
            public void onComplete(BookingMessage bookingMessage) {

                // Any Throwable from starting the reload is caught, so the caller always hears one
                // outcome.
                try {
                    // If the message was successfully processed, attempt to load the booking to get most recent message

                    if (bookingMessage != null) {
                        dataStore.getBookingWithLatestMessage(
                                bookingMessage.getServerId(),
                                bookingMessage.getFleetId(),
                                bookingMessage.getBookingId(),
                                false,
                                dataStoreGetBookingWithMessageListener);
                    } else {
                        Timber.w("Invalid message received");
                        listener.processingSuccessful();
                    }

                } catch (Throwable t) {
                    Timber.w(t, "Exception launching next task in a group");
                    listener.processingFailed();
                }


            }

            // A failure to record the message ends processing. No reload is attempted and
            // listeners are not notified.
            public void onException(DataStoreException ex) {
                Timber.w(ex, "Error recording booking message");
                listener.processingFailed();
            }

        };

        // this message adds the message, then calls bookingMessageListener
        dataStore.addBookingMessageIfDiffersFromLast(

                bookingMessageResponse.getBookingMessage().getServerId(),
                bookingMessageResponse.getBookingMessage().getFleetId(),
                bookingMessageResponse.getBookingMessage().getBookingId(),
                bookingMessageResponse.getBookingMessage().getSender().name(),
                bookingMessageResponse.getBookingMessage().getMessageText(),
                useGmt,
                serverTime,
                this,
                bookingMessageListener
        );
    }



    /**
     * Register an object that will receive a callback when a new booking message arrives
     */
    public void addBookingMessageReceivedListener(BookingMessageHandlerInterface.BookingMessageReceivedListener listener) {
        // Listeners stay registered until removed; the handler holds a reference to each.
        this.messageListeners.add(listener);
    }


    /**
     * Unregister an object that will receive a callback when a new booking message arrives
     * @param listener
     */
    public void removeBookingMessageReceivedListener(BookingMessageHandlerInterface.BookingMessageReceivedListener listener) {
        this.messageListeners.remove(listener);
    }

}
