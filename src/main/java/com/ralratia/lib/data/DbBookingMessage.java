/*
 * Keeps a booking's messages in SQLite and can add them, list them, mark them read, delete them
 * and count them. It also creates the message table and two views over it. Messages are matched to
 * a booking by serverId, fleetId and bookingId through one shared WHERE clause and its argument
 * builder. Before each insert, the booking's latest message is looked up through the
 * latest-message view, so that view must exist before addBookingMessageIfDiffersFromLast is
 * called.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ralratia.lib.core.data.BookingMessage;

import java.util.Collection;

/**
 * Storage for the driver's and fleet's messages about a booking. A message belongs to the booking
 * with the same serverId, fleetId and bookingId; there is no foreign key, so messages may arrive
 * before their booking is stored.
 */
final class DbBookingMessage {

    /**
     * Arguments must be supplied as serverId, fleetId, bookingId.
     */
    static final String SQL_WHERE_CLAUSE_ID3 =
            Table.COLUMN_NAME_SERVER_ID + "=? AND "
            + Table.COLUMN_NAME_FLEET_ID + "=? AND "
            + Table.COLUMN_NAME_BOOKING_ID + "=?";

    /**
     * Builds the arguments in the order SQL_WHERE_CLAUSE_ID3 expects, as strings because selection
     * arguments are strings; for example (1, 7, 42) gives {"1", "7", "42"}.
     */
    private static String[] id3Args(int serverId, int fleetId, long bookingId) {
        return new String[]{Integer.toString(serverId), Integer.toString(fleetId), Long.toString(bookingId)};
    }

    /**
     * Stores the message unless the booking's latest message has the same sender and text, which
     * happens when the server sends a message again.
     * @return the stored message, or null when it repeats the latest one
     */
    static BookingMessage addBookingMessageIfDiffersFromLast(SQLiteDatabase db, int serverId, int fleetId, int bookingId,
            String sender, String messageText, long sentTime, long receivedTime) throws SQLException {
        // The view holds one row per booking, its highest _ID, so this filter finds at most that
        // one row, or none for a booking with no messages yet.
        Cursor cursor = db.query(LatestMessageByBookingViewColumns.VIEW_NAME, Table.COLUMNS_ALL,
                SQL_WHERE_CLAUSE_ID3, id3Args(serverId, fleetId, bookingId), null, null, null);
        try {
            if (cursor.moveToFirst()) {
                BookingMessage last = readBookingMessage(cursor);
                // Only sender and text are compared, so a repeat with a different sentTime or
                // receivedTime is still dropped; an earlier, non-latest message with the same text
                // does not block the insert.
                if (TextUtils.equals(last.getSender(), sender) && TextUtils.equals(last.getMessageText(), messageText)) {
                    return null;
                }
            }
        } finally {
            // The cursor is closed before the insert whatever the lookup found, including on the
            // early return.
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_SERVER_ID, serverId);
        cv.put(Table.COLUMN_NAME_FLEET_ID, fleetId);
        cv.put(Table.COLUMN_NAME_BOOKING_ID, bookingId);
        cv.put(Table.COLUMN_NAME_SENDER, sender);
        cv.put(Table.COLUMN_NAME_MESSAGE_TEXT, messageText);
        cv.put(Table.COLUMN_NAME_SENT_TIME, sentTime);
        cv.put(Table.COLUMN_NAME_RECEIVED_TIME, receivedTime);
        // New messages start unread; 0 is what getUnreadMessageCount and the count view test for.
        cv.put(Table.COLUMN_NAME_READ, 0);
        // _ID is not supplied, so the database assigns it; insertOrThrow throws SQLException on
        // failure rather than returning -1.
        long rowid = db.insertOrThrow(Table.TABLE_NAME, null, cv);
        // The returned object mirrors the values just written, with read false to match the stored
        // 0.
        return new BookingMessage(rowid, serverId, fleetId, bookingId, sender, messageText, sentTime, receivedTime, false);
    }

    /**
     * Appends the booking's messages to out, oldest first.
     */
    static void getBookingMessagesForBooking(SQLiteDatabase db, int serverId, int fleetId, long bookingId,
            Collection<BookingMessage> out) throws SQLException {
        // Ordering by _ID gives storage order, not sentTime order.
        Cursor cursor = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL,
                SQL_WHERE_CLAUSE_ID3, id3Args(serverId, fleetId, bookingId), null, null, Table._ID);
        try {
            // An empty cursor adds nothing; out is appended to and never cleared.
            for (boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
                out.add(readBookingMessage(cursor));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor must sit on a row that has every column in Table.COLUMNS_ALL; columns are found
     * by name, so their order in the query does not matter. A nonzero read value becomes true.
     */
    static BookingMessage readBookingMessage(Cursor cursor) {
        return new BookingMessage(
                cursor.getLong(cursor.getColumnIndexOrThrow(Table._ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_SERVER_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_BOOKING_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_SENDER)),
                cursor.getString(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_MESSAGE_TEXT)),
                cursor.getLong(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_SENT_TIME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_RECEIVED_TIME)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_READ)) != 0);
    }

    /**
     * Marks the given messages read or unread, storing 1 or 0, and returns how many rows changed.
     * The arguments array is sized to one slot per row id and is filled by DB.buildRowidsWhere.
     */
    static int setBookingMessagesRead(SQLiteDatabase db, long[] rowids, boolean read) throws SQLException {
        StringBuilder where = new StringBuilder();
        String[] whereArgs = new String[rowids.length];
        DB.buildRowidsWhere(rowids, Table._ID, where, whereArgs);
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_READ, read ? 1 : 0);
        return db.update(Table.TABLE_NAME, cv, where.toString(), whereArgs);
    }

    /**
     * Builds the row id condition the same way as setBookingMessagesRead and returns how many rows
     * were deleted.
     */
    static int deleteBookingMessages(SQLiteDatabase db, long[] rowids) throws SQLException {
        StringBuilder where = new StringBuilder();
        String[] whereArgs = new String[rowids.length];
        DB.buildRowidsWhere(rowids, Table._ID, where, whereArgs);
        return db.delete(Table.TABLE_NAME, where.toString(), whereArgs);
    }

    /**
     * Removes all of one booking's messages and returns the count, which is 0 when the booking has
     * none.
     */
    static int deleteBookingMessagesForBooking(SQLiteDatabase db, int serverId, int fleetId, long bookingId) throws SQLException {
        return db.delete(Table.TABLE_NAME, SQL_WHERE_CLAUSE_ID3, id3Args(serverId, fleetId, bookingId));
    }

    static int getUnreadMessageCount(SQLiteDatabase db) throws SQLException {
        // Counts unread messages across every booking; queryNumEntries returns a long, narrowed
        // here to int.
        return (int) DatabaseUtils.queryNumEntries(db, Table.TABLE_NAME, Table.COLUMN_NAME_READ + "=0");
    }

    /**
     * Current table.
     */
    static abstract class Table extends TableV3 {
    }

    /**
     * Adds the read flag to the V1 table.
     */
    static abstract class TableV3 implements BaseColumns {
        /**
         * Same name as the V1 table, which is why upgradeFromV1 must rename the old table before
         * creating this one.
         */
        public static final String TABLE_NAME = "message";

        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_SENDER = "sender";
        public static final String COLUMN_NAME_MESSAGE_TEXT = "messageText";
        public static final String COLUMN_NAME_SENT_TIME = "sentTime";
        public static final String COLUMN_NAME_RECEIVED_TIME = "receivedTime";
        public static final String COLUMN_NAME_READ = "read";

        public static final String[] COLUMNS_ALL = {
                _ID,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_SENDER,
                COLUMN_NAME_MESSAGE_TEXT,
                COLUMN_NAME_SENT_TIME,
                COLUMN_NAME_RECEIVED_TIME,
                COLUMN_NAME_READ,
        };

        /**
         * Every column is NOT NULL, so inserts must supply sender and text, and the read flag has
         * to be filled in when V1 rows are copied.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + _ID + " " + DB.Types.MESSAGEID + " PRIMARY KEY,"
                        + COLUMN_NAME_SERVER_ID + " " + DB.Types.SERVER_ID + " NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " " + DB.Types.FLEET_ID + " NOT NULL,"
                        + COLUMN_NAME_BOOKING_ID + " " + DB.Types.BOOKING_ID + " NOT NULL,"
                        + COLUMN_NAME_SENDER + " " + DB.Types.MESSAGE_SENDER + " NOT NULL,"
                        + COLUMN_NAME_MESSAGE_TEXT + " " + DB.Types.MESSAGE_TEXT + " NOT NULL,"
                        + COLUMN_NAME_SENT_TIME + " " + DB.Types.TIMESTAMP + " NOT NULL,"
                        + COLUMN_NAME_RECEIVED_TIME + " " + DB.Types.TIMESTAMP + " NOT NULL,"
                        + COLUMN_NAME_READ + " " + DB.Types.BOOLEAN + " NOT NULL"
                        + ")";

        /**
         * IF NOT EXISTS makes repeated calls do nothing once the table exists.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * The V1 table has the same name, so it is renamed aside first. Messages kept from V1
         * count as read. One transaction covers every step.
         */
        static void upgradeFromV1(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                // Without this rename, create would see the existing "message" table and do
                // nothing, and the insert that follows would fail on the missing read column.
                db.execSQL("ALTER TABLE " + TableV1.TABLE_NAME + " RENAME TO " + TableV1.TABLE_NAME_OLD);
                create(db);
                // Copies every V1 row with its _ID unchanged and a constant 1 as the read value;
                // the same column array is used on both sides, so the columns line up one for one.
                db.execSQL("INSERT INTO " + TABLE_NAME
                        + "(" + DB.listColumns(TableV1.COLUMNS_ALL) + "," + COLUMN_NAME_READ + ")"
                        + " SELECT ALL " + DB.listColumns(TableV1.COLUMNS_ALL) + ",1"
                        + " FROM " + TableV1.TABLE_NAME_OLD);
                db.execSQL("DROP TABLE " + TableV1.TABLE_NAME_OLD);
                // If any step throws, this is skipped and endTransaction rolls back all of them,
                // rename included, leaving the V1 table as it was.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Original table, without the read flag. Only its names are used, by TableV3.upgradeFromV1.
     */
    static abstract class TableV1 implements BaseColumns {
        public static final String TABLE_NAME = "message";
        /**
         * Temporary name that holds the V1 data only while upgradeFromV1 runs.
         */
        public static final String TABLE_NAME_OLD = "message1";

        /**
         * Same columns as TableV3 apart from read, in the same order, so the INSERT and SELECT
         * lists in upgradeFromV1 match.
         */
        public static final String[] COLUMNS_ALL = {
                _ID,
                TableV3.COLUMN_NAME_SERVER_ID,
                TableV3.COLUMN_NAME_FLEET_ID,
                TableV3.COLUMN_NAME_BOOKING_ID,
                TableV3.COLUMN_NAME_SENDER,
                TableV3.COLUMN_NAME_MESSAGE_TEXT,
                TableV3.COLUMN_NAME_SENT_TIME,
                TableV3.COLUMN_NAME_RECEIVED_TIME,
        };
    }

    /**
     * Current view of each booking's latest message.
     */
    static abstract class LatestMessageByBookingViewColumns extends LatestMessageByBookingViewColumnsV4 {
    }

    /**
     * The latest message is the one stored last. The view has the message table's columns, and
     * DbBooking joins it to the booking table on serverId, fleetId and bookingId.
     */
    static abstract class LatestMessageByBookingViewColumnsV4 {
        public static final String VIEW_NAME = "vLatestMessageByBooking";

        static void create(SQLiteDatabase db) {
            // Groups by booking and keeps the row whose _ID is that group's maximum; for a booking
            // with messages of _ID 3, 8 and 5, only row 8 appears.
            db.execSQL("CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS"
                    + " SELECT * FROM " + TableV3.TABLE_NAME
                    + " WHERE " + BaseColumns._ID + " IN"
                    + " (SELECT MAX(" + BaseColumns._ID + ") FROM " + TableV3.TABLE_NAME
                    + " GROUP BY " + TableV3.COLUMN_NAME_SERVER_ID + "," + TableV3.COLUMN_NAME_FLEET_ID + "," + TableV3.COLUMN_NAME_BOOKING_ID + ")");
        }
    }

    /**
     * Current view of each booking's message counts.
     */
    static abstract class MessageCountByBookingViewColumns extends MessageCountByBookingViewColumnsV4 {
    }

    /**
     * unreadCount and totalCount per serverId, fleetId and bookingId.
     */
    static abstract class MessageCountByBookingViewColumnsV4 {
        public static final String VIEW_NAME = "vMessageCountByBooking";
        public static final String COLUMN_NAME_UNREAD_COUNT = "unreadCount";
        public static final String COLUMN_NAME_TOTAL_COUNT = "totalCount";

        static void create(SQLiteDatabase db) {
            // The same three key columns are both selected and grouped on, giving one row per
            // booking.
            String id3 = TableV3.COLUMN_NAME_SERVER_ID + "," + TableV3.COLUMN_NAME_FLEET_ID + "," + TableV3.COLUMN_NAME_BOOKING_ID;
            // In SQLite, read=0 gives 1 or 0, so its SUM counts unread rows; a booking with three
            // messages, one of them read, gets unreadCount 2 and totalCount 3. Bookings with no
            // messages have no row.
            db.execSQL("CREATE VIEW IF NOT EXISTS " + VIEW_NAME + " AS"
                    + " SELECT " + id3 + ","
                    + " SUM(" + TableV3.COLUMN_NAME_READ + "=0) AS " + COLUMN_NAME_UNREAD_COUNT + ","
                    + " COUNT(*) AS " + COLUMN_NAME_TOTAL_COUNT
                    + " FROM " + TableV3.TABLE_NAME
                    + " GROUP BY " + id3);
        }
    }
}
