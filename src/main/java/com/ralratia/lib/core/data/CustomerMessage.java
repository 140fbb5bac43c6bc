/*
 * An immutable record of one fleet notification as it was read from the device database. It holds
 * the local row id, the message id the server gave it, the server and fleet ids with the fleet
 * name, the time, the text, a code and the read flag. There are no setters, so changes such as
 * marking it read go through the data store.
 */
package com.ralratia.lib.core.data;

/**
 * A notification a fleet sent to the customer, as stored on the device.
 */
public class CustomerMessage {

    /**
     * The local database row id, which is separate from messageId, the id the server assigned.
     */
    private final long rowid;
    private final long messageId;
    private final int serverId;
    private final int fleetId;
    private final String fleetName;
    private final long time;
    private final String text;
    private final String code;
    /**
     * Holds the read state at the time the row was read; later changes are not reflected in this
     * object.
     */
    private final boolean read;

    public CustomerMessage(final long rowid, final long messageId, final int serverId, final int fleetId, final String fleetName, final long time, final String text, final String code, final boolean read) {
        this.rowid = rowid;
        this.messageId = messageId;
        this.serverId = serverId;
        this.fleetId = fleetId;
        this.fleetName = fleetName;
        this.time = time;
        this.text = text;
        this.code = code;
        this.read = read;
    }

    public long getRowid() {
        return rowid;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getServerId() {
        return serverId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public String getFleetName() {
        return fleetName;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getCode() {
        return code;
    }

    public boolean isRead() {
        return read;
    }
}
