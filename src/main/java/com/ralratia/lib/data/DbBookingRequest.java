/*
 * Keeps booking requests in a local SQLite table, one row per request, holding the due time,
 * server and fleet details, address sources and the booking serialized as JSON text.
 * addBookingRequest encodes a PBooking and inserts a row, and the two query methods turn each
 * matching row back into a BookingRequest through readBookingRequest; rows are deleted by request
 * id or by due time. The nested TableV2, TableV3, TableV5 and TableV6 classes describe successive
 * schemas, and every query and write goes through Table, which extends TableV6. Upgrades chain:
 * upgradeFromV2 builds the TableV3 layout, upgradeFromV3 fills TableV5 from it, and upgradeFromV5
 * fills TableV6, so they must run in that order because each reads the table the previous step
 * left behind.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.codec.BeanCodecException;
import com.ralratia.lib.codec.json.PItemJsonCodec;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.DataStoreException;

import java.util.Collection;

/*package*/ final class DbBookingRequest {

    /**
     * Returns the rowid from insertOrThrow. Because requestMessageId is declared INTEGER PRIMARY
     * KEY AUTOINCREMENT, that rowid is the row's requestMessageId, which getBookingRequest and
     * deleteBookingRequest later take as their key. Encoding runs first, so a BeanCodecException
     * leaves the table untouched.
     */
    static long addBookingRequest(
            SQLiteDatabase db, long dueTime, int serverId, int fleetId,
            String fleetName, String fleetTimeZone, String fleetPhoneNumber, PBooking booking,
            String pickupAddressSource, String destinationAddressSource)
            throws SQLException, BeanCodecException
    {

        // create JSON
        String json = PItemJsonCodec.BOOKING.encode(booking);

        // requestMessageId is never put, so SQLite assigns it. fleetName, fleetTimeZone and
        // pickupAddressSource are NOT NULL in the V6 schema, so passing null for any of them makes
        // insertOrThrow throw rather than store the row.
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_DUE_TIME, dueTime);
        cv.put(Table.COLUMN_NAME_SERVER_ID, serverId);
        cv.put(Table.COLUMN_NAME_FLEET_ID, fleetId);
        cv.put(Table.COLUMN_NAME_FLEET_NAME, fleetName);
        cv.put(Table.COLUMN_NAME_FLEET_TIMEZONE, fleetTimeZone);
        // A missing phone number is stored as SQL NULL, which the V6 schema allows for this column
        // only among the fleet fields.
        if (fleetPhoneNumber != null) {
            cv.put(Table.COLUMN_NAME_FLEET_PHONENUMBER, fleetPhoneNumber);
        } else {
            cv.putNull(Table.COLUMN_NAME_FLEET_PHONENUMBER);
        }
        cv.put(Table.COLUMN_NAME_BOOKING, json);
        cv.put(Table.COLUMN_NAME_PICKUP_ADDRESS_SOURCE, pickupAddressSource);
        // destinationAddressSource is the one nullable address column. readBookingRequest checks
        // it with isNull, so a NULL written here comes back as a Java null.
        if (destinationAddressSource != null) {
            cv.put(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE, destinationAddressSource);
        } else {
            cv.putNull(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE);
        }

        //add the row and return the _ID
        long requestMessageId = db.insertOrThrow(Table.TABLE_NAME, null, cv);
        // A value of -1 is not possible here, since insertOrThrow throws on failure instead of
        // returning it.
        return requestMessageId;
    }

    /**
     * Appends every stored request to dst without clearing it first. If one row's JSON fails to
     * decode, a DataStoreException is thrown partway through, and the rows already added stay in
     * dst.
     */
    static void getAllBookingRequests(SQLiteDatabase db, Collection<BookingRequest> dst)
            throws SQLException, DataStoreException
    {

        // Sorting by requestMessageId descending puts the most recently inserted requests first,
        // because AUTOINCREMENT ids only grow.
        final String orderBy = Table.COLUMN_NAME_REQUEST_MESSAGE_ID + " DESC";
        Cursor cursor = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, null, null, null, null, orderBy);
        try {
            // On an empty table moveToFirst returns false, so dst is left unchanged.
            for (boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
                dst.add(readBookingRequest(cursor));
            }

        } finally {
            // Closing in finally releases the cursor even when decoding throws.
            cursor.close();
        }
    }

    /**
     * A row matches only when all three keys agree. For example, a stored row with id 7, server 1
     * and fleet 2 is found by (7, 1, 2) but not by (7, 1, 3), which returns null.
     */
    static BookingRequest getBookingRequest(SQLiteDatabase db, long requestMessageId, int serverId, int fleetId)
            throws SQLException, DataStoreException
    {

        String whereClause = Table.COLUMN_NAME_REQUEST_MESSAGE_ID + "=? AND " + Table.COLUMN_NAME_SERVER_ID + "=? AND " + Table.COLUMN_NAME_FLEET_ID + "=?";
        // The arguments are bound as strings, in the same order as the three placeholders in the
        // where clause.
        String[] whereArgs = new String[]{Long.toString(requestMessageId), Integer.toString(serverId), Integer.toString(fleetId)};
        Cursor cursor = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, whereClause, whereArgs, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // No match is reported as null, not as an exception.
                return null;
            }
            BookingRequest br = readBookingRequest(cursor);
            // The cursor is checked for a second row after the first has been read, so an
            // ambiguous match fails instead of quietly returning one of the rows.
            if (cursor.moveToNext()) {
                throw new SQLException("More than one record matched");
            }
            return br;

        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row the cursor is currently on and does not move the cursor. Column indexes are
     * looked up by name, so the cursor must carry every V6 column; both query methods ask for them
     * through Table.COLUMNS_ALL.
     */
    static BookingRequest readBookingRequest(Cursor cursor)
            throws DataStoreException
    {
        int PK_REQUEST_MESSAGE_ID = cursor.getColumnIndex(Table.COLUMN_NAME_REQUEST_MESSAGE_ID);
        int IDX_COLUMN_DUE_TIME = cursor.getColumnIndex(Table.COLUMN_NAME_DUE_TIME);
        int IDX_COLUMN_SERVER_ID = cursor.getColumnIndex(Table.COLUMN_NAME_SERVER_ID);
        int IDX_COLUMN_FLEET_ID = cursor.getColumnIndex(Table.COLUMN_NAME_FLEET_ID);
        int IDX_COLUMN_FLEET_NAME = cursor.getColumnIndex(Table.COLUMN_NAME_FLEET_NAME);
        int IDX_COLUMN_FLEET_TIMEZONE = cursor.getColumnIndex(Table.COLUMN_NAME_FLEET_TIMEZONE);
        int IDX_COLUMN_FLEET_PHONENUMBER = cursor.getColumnIndex(Table.COLUMN_NAME_FLEET_PHONENUMBER);
        int IDX_COLUMN_BOOKING = cursor.getColumnIndex(Table.COLUMN_NAME_BOOKING);
        int IDX_COLUMN_PICKUP_ADDRESS_SOURCE = cursor.getColumnIndex(Table.COLUMN_NAME_PICKUP_ADDRESS_SOURCE);
        int IDX_COLUMN_DESTINATION_ADDRESS_SOURCE = cursor.getColumnIndex(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE);

        // The booking is stored as JSON text and is decoded before any other column is read.
        String json = cursor.getString(IDX_COLUMN_BOOKING);


        PBooking jobItem;

        try {
            jobItem = PItemJsonCodec.BOOKING.decode(json);

        } catch (BeanCodecException e) {
            // Codec failures are wrapped so that callers only have to handle DataStoreException
            // from the storage layer.
            throw new DataStoreException(e);
        }

        // A NULL destination becomes a Java null, which matches what addBookingRequest writes when
        // it is given none.
        String destinationAddressSource =
                cursor.isNull(IDX_COLUMN_DESTINATION_ADDRESS_SOURCE)
                ? null
                : cursor.getString(IDX_COLUMN_DESTINATION_ADDRESS_SOURCE);

        // The argument order has to follow the BookingRequest constructor; the values are read by
        // column name, so the order of COLUMNS_ALL does not matter here.
        return new BookingRequest(
                cursor.getLong(PK_REQUEST_MESSAGE_ID),
                cursor.getLong(IDX_COLUMN_DUE_TIME),
                cursor.getInt(IDX_COLUMN_SERVER_ID),
                cursor.getInt(IDX_COLUMN_FLEET_ID),
                cursor.getString(IDX_COLUMN_FLEET_NAME),
                cursor.getString(IDX_COLUMN_FLEET_TIMEZONE),
                cursor.getString(IDX_COLUMN_FLEET_PHONENUMBER),
                jobItem,
                cursor.getString(IDX_COLUMN_PICKUP_ADDRESS_SOURCE),
                destinationAddressSource);
    }

    /**
     * Returns 0 when no row has that id and 1 when one row was removed.
     */
    static int deleteBookingRequest(SQLiteDatabase db, long requestMessageId)
            throws SQLException
    {

        final String whereClause = Table.COLUMN_NAME_REQUEST_MESSAGE_ID + "=?";
        final String[] whereArgs = new String[]{Long.toString(requestMessageId)};

        db.beginTransaction();
        try {
            int numOfRows = db.delete(Table.TABLE_NAME, whereClause, whereArgs);
            if (numOfRows > 1) {
                // Throwing before setTransactionSuccessful makes endTransaction roll the delete
                // back, so no rows are lost. SQLiteAbortException is a subclass of SQLException,
                // which keeps the declared throws clause accurate.
                throw new SQLiteAbortException("BookingRequest Row delete affected more than ONE row! rolled back.");
            }
            db.setTransactionSuccessful();
            return numOfRows;

        } finally {
            db.endTransaction();
        }
    }

    /**
     * The bound is inclusive. With timestamp 1000, rows due at 999 and at 1000 are deleted and a
     * row due at 1001 is kept. The delete runs without an explicit transaction and returns the
     * number of rows removed.
     */
    static int deleteBookingRequestsDueBeforeTime(SQLiteDatabase db, long timestamp)
            throws SQLiteException
    {
        final String whereClause = Table.COLUMN_NAME_DUE_TIME + "<=?";
        final String[] whereArgs = new String[]{Long.toString(timestamp)};

        return db.delete(Table.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Every query and write method refers to Table, so changing the class it extends switches all
     * of them to another schema at once.
     */
    abstract static class Table extends TableV6 {
    }

    /**
     * TableV2 only names the oldest layout; it has no create method. upgradeFromV2 uses
     * TABLE_NAME_OLD as a temporary name while it moves the old rows across.
     */
    static abstract class TableV2 implements BaseColumns {
        public static final String TABLE_NAME = "bookingRequest";
        public static final String TABLE_NAME_OLD = "bookingRequest_v2";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_BOOKING = "booking";
        public static final String COLUMN_NAME_EXPIERY_TIME = "expieryTime";

        public static final String[] COLUMNS_ALL = new String[]{
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_BOOKING,
                COLUMN_NAME_EXPIERY_TIME,
        };
    }

    /**
     * TableV3 uses the same table name as TableV2, which is why upgradeFromV2 has to rename the
     * old table before creating this one.
     */
    static abstract class TableV3 implements BaseColumns {
        public static final String TABLE_NAME = "bookingRequest";
        public static final String TABLE_NAME_OLD = "bookingRequest3";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_EXPIERY_TIME = "expieryTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_BOOKING = "booking";

        public static final String[] COLUMNS_ALL = new String[]{
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_BOOKING,
                COLUMN_NAME_EXPIERY_TIME,
        };


        /**
         * WARNING: any column added here will only exists if a table is create from scratch.
         * But this will NOT change if there is an upgraded needed for this Table.
         * So if this table has an upgrade on it - DO NOT DO IT here! - write a new Table - use a new name here
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COLUMN_NAME_EXPIERY_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_BOOKING + " TEXT NOT NULL"
                        + ")";


        /**
         * Because of IF NOT EXISTS, this is a no-op when a table named bookingRequest is already
         * present.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }


        /**
         * Rename, create, copy and drop all run in one transaction. If any statement throws,
         * setTransactionSuccessful is never reached and endTransaction rolls everything back,
         * leaving the V2 table as it was. The copy keeps each row's requestMessageId.
         */
        static void upgradeFromV2(SQLiteDatabase db) {
            //add the new table and copy all the columns in
            db.beginTransaction();
            try {
                //rename Table
                final String TABLE_NAME_OLD = TableV2.TABLE_NAME_OLD;
                final String SQL_RENAME_TABLE =
                        "ALTER TABLE " + TableV2.TABLE_NAME + " RENAME TO " + TABLE_NAME_OLD;
                // The rename has to come before create because both layouts share one name.
                // Without it, CREATE TABLE IF NOT EXISTS would skip the new table and the copy
                // would insert into the old one.
                db.execSQL(SQL_RENAME_TABLE);

                create(db);

                //copy the old table into the new one
                final String SQL_COPY_FROM_OLD =
                        "INSERT INTO " + TABLE_NAME + "("
                                + COLUMN_NAME_REQUEST_MESSAGE_ID + ","
                                + COLUMN_NAME_SERVER_ID + ","
                                + COLUMN_NAME_FLEET_ID + ","
                                + COLUMN_NAME_FLEET_NAME + ","
                                + COLUMN_NAME_FLEET_TIMEZONE + ","
                                + COLUMN_NAME_BOOKING + ","
                                + COLUMN_NAME_EXPIERY_TIME + ")"
                                + "SELECT ALL "
                                + COLUMN_NAME_REQUEST_MESSAGE_ID + ","
                                + COLUMN_NAME_SERVER_ID + ","
                                + COLUMN_NAME_FLEET_ID + ","
                                + COLUMN_NAME_FLEET_NAME + ","
                                + COLUMN_NAME_FLEET_TIMEZONE + ","
                                + COLUMN_NAME_BOOKING + ","
                                + COLUMN_NAME_EXPIERY_TIME
                                + " FROM " + TABLE_NAME_OLD;
                // INSERT … SELECT matches columns by position, not by name, so the two column
                // lists in the statement must stay in the same order.
                db.execSQL(SQL_COPY_FROM_OLD);

                //delete the old table
                final String SQL_DROP_TABLE =
                        "DROP TABLE " + TABLE_NAME_OLD;
                // The old table is dropped only after the copy succeeds, within the same
                // transaction.
                db.execSQL(SQL_DROP_TABLE);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }


    }

    /**
     * requestMessageId to INTEGER
     * remove expieryTime and create a DueTime column
     */
    public abstract static class TableV5 implements BaseColumns {
        /**
         * This name differs from bookingRequest, so creating this table never clashes with the V3
         * table.
         */
        public static final String TABLE_NAME = "bookingRequest5";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_DUE_TIME = "dueTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_BOOKING = "booking";

        public static final String[] COLUMNS_ALL = new String[]{
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_DUE_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_BOOKING,
        };


        /**
         * WARNING: any column added here will only exists if a table is create from scratch.
         * But this will NOT change if there is an upgrade needed for this Table.
         * So if this table has an upgrade on it - DO NOT DO IT here! - write a new Table - use a new name here
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COLUMN_NAME_DUE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                        + COLUMN_NAME_BOOKING + " TEXT NOT NULL"
                        + ")";


        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }


        /**
         * Moves the V3 rows into the separate bookingRequest5 table inside one transaction,
         * renaming the V3 table first and dropping it at the end. Columns missing from the INSERT
         * list are left NULL, so fleetPhoneNumber is NULL for every migrated row.
         */
        static void upgradeFromV3(SQLiteDatabase db) {
            //add the new table and copy all the columns in
            db.beginTransaction();
            try {
                //rename Table
                final String SQL_RENAME_TABLE =
                        "ALTER TABLE " + TableV3.TABLE_NAME + " RENAME TO " + TableV3.TABLE_NAME_OLD;
                // After this rename, both the INSERT … SELECT and the DROP must refer to
                // TableV3.TABLE_NAME_OLD, not to TableV3.TABLE_NAME.
                db.execSQL(SQL_RENAME_TABLE);

                create(db);

                //copy the old table into the new one; fleetPhoneNumber is left NULL
                final String SQL_COPY_FROM_OLD =
                        "INSERT INTO " + TABLE_NAME + "("
                                + COLUMN_NAME_REQUEST_MESSAGE_ID + ","
                                + COLUMN_NAME_DUE_TIME + ","
                                + COLUMN_NAME_SERVER_ID + ","
                                + COLUMN_NAME_FLEET_ID + ","
                                + COLUMN_NAME_FLEET_NAME + ","
                                + COLUMN_NAME_FLEET_TIMEZONE + ","
                                + COLUMN_NAME_BOOKING + ")"
                                + "SELECT ALL "
                                + TableV3.COLUMN_NAME_REQUEST_MESSAGE_ID + "," //now Integer
                                + TableV3.COLUMN_NAME_EXPIERY_TIME + "-" + (3 * DateUtils.DAY_IN_MILLIS) + "," //due time derived from expiry time
                                + TableV3.COLUMN_NAME_SERVER_ID + ","
                                + TableV3.COLUMN_NAME_FLEET_ID + ","
                                + TableV3.COLUMN_NAME_FLEET_NAME + ","
                                + TableV3.COLUMN_NAME_FLEET_TIMEZONE + ","
                                + TableV3.COLUMN_NAME_BOOKING + " "
                                + "FROM " + TableV3.TABLE_NAME_OLD;
                // The due time is computed in SQL as the expiry minus three days, with the
                // constant inserted as a number literal. For example, an expiry of 1,000,000,000
                // ms gives 1,000,000,000 − 259,200,000 = 740,800,000 ms.
                db.execSQL(SQL_COPY_FROM_OLD);

                //delete the old table
                final String SQL_DROP_TABLE =
                        "DROP TABLE " + TableV3.TABLE_NAME_OLD;
                db.execSQL(SQL_DROP_TABLE);

                // Only marking the transaction successful here commits all four steps together.
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }


    /**
     * new columns
     * pickupAddressSource (NOT NULL) - Remember that old records will not have this value!
     * destinationAddressSource (NULL) - Remember that old records will not have this value!
     */
    public abstract static class TableV6 implements BaseColumns {
        /**
         * The V6 name is used as-is by every query and write method, through Table.
         */
        public static final String TABLE_NAME = "bookingRequest6";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_DUE_TIME = "dueTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_BOOKING = "booking";
        public static final String COLUMN_NAME_PICKUP_ADDRESS_SOURCE = "pickupAddressSource";
        public static final String COLUMN_NAME_DESTINATION_ADDRESS_SOURCE = "destinationAddressSource";

        /**
         * Both query methods request these columns, and readBookingRequest looks up each of them
         * by name. Any column added here must also be handled in that method.
         */
        public static final String[] COLUMNS_ALL = new String[]{
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_DUE_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_BOOKING,
                COLUMN_NAME_PICKUP_ADDRESS_SOURCE,
                COLUMN_NAME_DESTINATION_ADDRESS_SOURCE
        };


        /**
         * WARNING: any column added here will only exists if a table is create from scratch.
         * But this will NOT change if there is an upgrade needed for this Table.
         * So if this table has an upgrade on it - DO NOT DO IT here! - write a new Table - use a new name here
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COLUMN_NAME_DUE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                        + COLUMN_NAME_BOOKING + " TEXT NOT NULL,"
                        + COLUMN_NAME_PICKUP_ADDRESS_SOURCE + " TEXT NOT NULL,"
                        + COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + " TEXT DEFAULT NULL"
                        + ")";


        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }


        /**
         * No rename is needed because bookingRequest5 and bookingRequest6 have different names.
         * The same TableV5.COLUMNS_ALL list is used for the insert target and the SELECT, so the
         * eight shared columns line up by name and position. Dropping bookingRequest5 afterwards
         * means this upgrade can only run once.
         */
        static void upgradeFromV5(SQLiteDatabase db) {
            //add the new table and copy all the columns in
            db.beginTransaction();
            try {
                // SQLite rolls back table creation along with the rest of the transaction, so a
                // failed copy leaves no half-filled bookingRequest6 behind.
                create(db);

                //copy the old table into the new one
                final String SQL_COPY_FROM_OLD =
                        "INSERT INTO " + TABLE_NAME
                                + "(" + DB.listColumns(TableV5.COLUMNS_ALL) + ", "
                                + COLUMN_NAME_PICKUP_ADDRESS_SOURCE + ", "
                                + COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + ")"
                                + "SELECT ALL "
                                + DB.listColumns(TableV5.COLUMNS_ALL) + ", "
                                + "'newDbCol:bookingRequest6', 'newDbCol:bookingRequest6' "
                                + "FROM " + TableV5.TABLE_NAME;
                // Both new address columns of every migrated row receive the fixed text
                // 'newDbCol:bookingRequest6' instead of NULL. This satisfies the NOT NULL rule on
                // pickupAddressSource, and readBookingRequest returns that text as the address
                // source for such rows.
                db.execSQL(SQL_COPY_FROM_OLD);

                //delete the old table
                final String SQL_DROP_TABLE =
                        "DROP TABLE " + TableV5.TABLE_NAME;
                // The drop removes the V5 table only after its rows have been copied within this
                // transaction.
                db.execSQL(SQL_DROP_TABLE);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }
}
