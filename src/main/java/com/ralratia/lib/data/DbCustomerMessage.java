/*
 * Stores fleet notifications to the customer in one SQLite table and turns rows back into
 * CustomerMessage objects. Writes take field values and return either the new object or a count of
 * changed rows. Reads run a query, map each cursor row through readCustomerMessage and close the
 * cursor in a finally block. The read flag is stored as 1 or 0 and decoded as non-zero, and
 * TableV10.create must have run before any other call.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ralratia.lib.core.data.CustomerMessage;

import java.util.List;

/**
 * Storage for the notifications fleets send to the customer. A message is known by its time, or
 * by its rowid in getCustomerMessage.
 */
final class DbCustomerMessage {

    /**
     * Matches on message time, not on rowid, so when two messages share one time, a call with that
     * time marks or deletes both.
     */
    static final String SQL_WHERE_CLAUSE_TIME = Table.COLUMN_NAME_MESSAGE_TIME + "=?";

    static CustomerMessage addCustomerMessage(SQLiteDatabase db, long messageId, int serverId, int fleetId,
            String fleetName, long messageTime, String text, String code, boolean read) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_MESSAGE_ID, messageId);
        cv.put(Table.COLUMN_NAME_SERVER_ID, serverId);
        cv.put(Table.COLUMN_NAME_FLEET_ID, fleetId);
        cv.put(Table.COLUMN_NAME_FLEET_NAME, fleetName);
        cv.put(Table.COLUMN_NAME_MESSAGE_TIME, messageTime);
        cv.put(Table.COLUMN_NAME_TEXT, text);
        cv.put(Table.COLUMN_NAME_CODE, code);
        cv.put(Table.COLUMN_NAME_READ, read ? 1 : 0);
        // insertOrThrow raises SQLException instead of returning -1, for example when text is null
        // and breaks its NOT NULL column. Because _ID is INTEGER PRIMARY KEY, the returned rowid
        // is also the new row's _ID.
        long rowid = db.insertOrThrow(Table.TABLE_NAME, null, cv);
        // The result is built from the arguments, not read back from the table.
        return new CustomerMessage(rowid, messageId, serverId, fleetId, fleetName, messageTime, text, code, read);
    }

    static int setCustomerMessageRead(SQLiteDatabase db, long messageTime) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_READ, 1);
        // Returns how many rows matched the time; rows already marked read still count, and 0
        // means no message has that time.
        return db.update(Table.TABLE_NAME, cv, SQL_WHERE_CLAUSE_TIME, new String[]{Long.toString(messageTime)});
    }

    static int deleteCustomerMessage(SQLiteDatabase db, long messageTime) throws SQLException {
        // Returns the number of rows deleted, 0 when no message has that time.
        return db.delete(Table.TABLE_NAME, SQL_WHERE_CLAUSE_TIME, new String[]{Long.toString(messageTime)});
    }

    /**
     * Appends every message to out, newest first.
     */
    static void getAllCustomerMessages(SQLiteDatabase db, List<CustomerMessage> out) throws SQLException {
        Cursor c = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, null, null, null, null,
                Table.COLUMN_NAME_MESSAGE_TIME + " DESC");
        try {
            // moveToFirst returns false on an empty table, so out is then left unchanged.
            for (boolean res = c.moveToFirst(); res; res = c.moveToNext()) {
                out.add(readCustomerMessage(c));
            }
        } finally {
            // Closing in finally keeps the cursor from leaking when mapping a row throws.
            c.close();
        }
    }

    /**
     * @return the message with this rowid, or null
     */
    static CustomerMessage getCustomerMessage(SQLiteDatabase db, long rowid) throws SQLException {
        Cursor c = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, Table._ID + "=?",
                new String[]{Long.toString(rowid)}, null, null, null);
        try {
            // At most one row can match, since _ID is the primary key.
            return c.moveToFirst() ? readCustomerMessage(c) : null;
        } finally {
            c.close();
        }
    }

    static int getUnreadCustomerMessageCount(SQLiteDatabase db) throws SQLException {
        // queryNumEntries counts rows whose read column holds 0 and returns a long, which is cut
        // down to int here.
        return (int) DatabaseUtils.queryNumEntries(db, Table.TABLE_NAME, Table.COLUMN_NAME_READ + "=0");
    }

    private static CustomerMessage readCustomerMessage(Cursor c) {
        // Columns are looked up by name, so the order of COLUMNS_ALL does not matter, but the
        // constructor arguments must keep the order used in addCustomerMessage.
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // projection.
        return new CustomerMessage(
                c.getLong(c.getColumnIndexOrThrow(Table._ID)),
                c.getLong(c.getColumnIndexOrThrow(Table.COLUMN_NAME_MESSAGE_ID)),
                c.getInt(c.getColumnIndexOrThrow(Table.COLUMN_NAME_SERVER_ID)),
                c.getInt(c.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_ID)),
                c.getString(c.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_NAME)),
                c.getLong(c.getColumnIndexOrThrow(Table.COLUMN_NAME_MESSAGE_TIME)),
                c.getString(c.getColumnIndexOrThrow(Table.COLUMN_NAME_TEXT)),
                c.getString(c.getColumnIndexOrThrow(Table.COLUMN_NAME_CODE)),
                c.getInt(c.getColumnIndexOrThrow(Table.COLUMN_NAME_READ)) != 0);
    }

    /**
     * The methods above name columns through Table, which adds nothing to TableV10 and so carries
     * its schema.
     */
    static abstract class Table extends TableV10 {
    }

    static abstract class TableV10 implements BaseColumns {
        public static final String TABLE_NAME = "customerMessage";

        public static final String COLUMN_NAME_MESSAGE_ID = "messageId";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_MESSAGE_TIME = "messageTime";
        public static final String COLUMN_NAME_TEXT = "messageText";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_READ = "read";

        public static final String[] COLUMNS_ALL = {
                _ID,
                COLUMN_NAME_MESSAGE_ID,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_MESSAGE_TIME,
                COLUMN_NAME_TEXT,
                COLUMN_NAME_CODE,
                COLUMN_NAME_READ,
        };

        /**
         * IF NOT EXISTS makes create a no-op on an existing table; fleetName and code are the only
         * columns that may hold null.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_MESSAGE_ID + " " + DB.Types.MESSAGEID + " NOT NULL,"
                        + COLUMN_NAME_SERVER_ID + " " + DB.Types.SERVER_ID + " NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " " + DB.Types.FLEET_ID + " NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " " + DB.Types.FLEET_NAME + " NULL,"
                        + COLUMN_NAME_MESSAGE_TIME + " " + DB.Types.UNIXTIME + " NOT NULL,"
                        + COLUMN_NAME_TEXT + " " + DB.Types.MESSAGE_TEXT + " NOT NULL,"
                        + COLUMN_NAME_CODE + " " + DB.Types.TEXT + " NULL,"
                        + COLUMN_NAME_READ + " " + DB.Types.BOOLEAN + " NOT NULL"
                        + ")";

        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }
}
