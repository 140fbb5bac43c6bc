/*
 * An immutable record of one stored booking message. It holds its row id in the device database,
 * the server, fleet and booking ids that tie it to a booking, the sender, the text, the sent and
 * received times, and the read flag. toString names the booking by the identifier Booking builds
 * from those three ids.
 */
package com.ralratia.lib.core.data;

/**
 * A message about a booking, sent by the driver or the fleet, as stored on the device.
 */
public class BookingMessage {

    /**
     * The local row id, which DataStore.deleteBookingMessage uses to pick the row to delete.
     */
    private final long rowid;
    private final int serverId;
    private final int fleetId;
    private final int bookingId;
    private final String sender;
    private final String messageText;
    private final long sentTime;
    private final long receivedTime;
    /**
     * Fixed when the object is built, so marking the message read goes through the data store, and
     * a fresh read is needed to see the new flag.
     */
    private final boolean read;

    public BookingMessage(final long rowid, final int serverId, final int fleetId, final int bookingId, final String sender, final String messageText, final long sentTime, final long receivedTime, final boolean read) {
        this.rowid = rowid;
        this.serverId = serverId;
        this.fleetId = fleetId;
        this.bookingId = bookingId;
        this.sender = sender;
        this.messageText = messageText;
        this.sentTime = sentTime;
        this.receivedTime = receivedTime;
        this.read = read;
    }

    public long getRowid() {
        return rowid;
    }

    public int getServerId() {
        return serverId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public int getBookingId() {
        return bookingId;
    }

    /**
     * The name of a PBookingMessage.Sender constant.
     */
    public String getSender() {
        return sender;
    }

    public String getMessageText() {
        return messageText;
    }

    public long getSentTime() {
        return sentTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public boolean isRead() {
        return read;
    }

    @Override
    public String toString() {
        // Prints the booking through Booking.getIdentifier rather than as three separate ids. That
        // call takes bookingId, fleetId, serverId, which is the reverse of the order the
        // constructor uses.
        return String.format("BookingMessage[rowid=%d, booking=%s, sender=%s, text=\"%s\", sentTime=%d, receivedTime=%d, read=%b]", rowid, Booking.getIdentifier(bookingId, fleetId, serverId), sender, messageText, sentTime, receivedTime, read);
    }
}
