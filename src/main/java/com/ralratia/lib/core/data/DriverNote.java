package com.ralratia.lib.core.data;

/**
 * A note for the driver that the customer can pick again. Default notes come from the app's
 * settings, the others from the customer.
 */
public class DriverNote {

    private final long rowid;
    private final boolean defaultNote;
    private final long insertTime;
    private final long lastUsedTime;
    private final String text;

    public DriverNote(final long rowid, final boolean defaultNote, final long insertTime, final long lastUsedTime, final String text) {
        this.rowid = rowid;
        this.defaultNote = defaultNote;
        this.insertTime = insertTime;
        this.lastUsedTime = lastUsedTime;
        this.text = text;
    }

    public long getRowid() {
        return rowid;
    }

    public boolean isDefaultNote() {
        return defaultNote;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public String getText() {
        return text;
    }
}
