/*
 * Persists ride bookings in an SQLite table and maps its rows to Booking and BookingWithMessage
 * objects. Nested table classes hold the column names and DDL of each schema generation. Each
 * upgrade method copies rows from the previous generation's table into a fresh one inside a
 * transaction, then drops the old table; Table, which extends Table11, is the generation the
 * queries and writes use. Bookings are found either by row _id or by the
 * serverId/fleetId/bookingId triple built by getWhereId3, where a serverId of 0, passed or stored,
 * matches more loosely. Updates go through updateUniqueBooking, which rolls back any change that
 * touches more than one row.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.codec.BeanCodecException;
import com.ralratia.lib.codec.json.PItemJsonCodec;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.BookingWithMessage;
import com.ralratia.lib.core.data.Rating;

import java.util.Collection;

import timber.log.Timber;

class DbBooking {

    /**
     * Matches rows by fleetId and bookingId only, with any serverId; getWhereId3 uses it when the
     * caller's serverId is 0. Columns are qualified with the table name so the clause stays
     * unambiguous when appended to the joined projection query, whose views also have fleetId and
     * bookingId columns.
     */
    static final String SQL_WHERE_CLAUSE_FLEETID_BOOKINGID =
            Table.TABLE_NAME + '.' + Table.COLUMN_NAME_FLEET_ID + "=?"
            + " AND "
            + Table.TABLE_NAME + '.' + Table.COLUMN_NAME_BOOKING_ID + "=?";

    /**
     * Takes three arguments in the order serverId, fleetId, bookingId. A row stored with serverId
     * 0 matches any requested serverId, so it is still found when a nonzero serverId is asked for.
     * The OR is parenthesised so that an AND appended by callers binds to the whole clause.
     */
    static final String SQL_WHERE_CLAUSE_SERVERIDoRzERO_FLEETID_BOOKINGID =
            "("
            + Table.TABLE_NAME + '.' + Table.COLUMN_NAME_SERVER_ID + "=?"
            + " OR " + Table.TABLE_NAME + '.' + Table.COLUMN_NAME_SERVER_ID + "=0"
            + ")"
            + " AND "
            + Table.TABLE_NAME + '.' + Table.COLUMN_NAME_FLEET_ID + "=?"
            + " AND "
            + Table.TABLE_NAME + '.' + Table.COLUMN_NAME_BOOKING_ID + "=?";

    /**
     * Selects the rowids of message rows whose booking, joined on the full
     * serverId/fleetId/bookingId triple, has a deletedTime below the single argument. A booking
     * with NULL deletedTime never satisfies the comparison, so messages of live bookings are kept.
     * Because it reads the booking table, it has to run before those booking rows are deleted.
     */
    static final String SQL_WHERE_MESSAGE_ID_IN_BOOKING_DELETED_BEFORE_TIME =
            "_id IN\n"
            + "(\n"
            + "  SELECT bm._id FROM message AS bm\n"
            + "    INNER JOIN " + Table.TABLE_NAME + " AS b\n"
            + "      ON b." + Table.COLUMN_NAME_SERVER_ID + "=bm.serverId\n"
            + "      AND b." + Table.COLUMN_NAME_FLEET_ID + "=bm.fleetId\n"
            + "      AND b." + Table.COLUMN_NAME_BOOKING_ID + "=bm.bookingId\n"
            + "    WHERE b." + Table.COLUMN_NAME_DELETED_TIME + "<?\n"
            + ")";

    /**
     * Matches one row by its INTEGER PRIMARY KEY, which SQLite keeps unique, so at most one row
     * can match.
     */
    static final String SQL_WHERE_CLAUSE_ROWID =
            Table._ID + "=?";


    /**
     * Current booking table.
     */
    public static abstract class Table11 implements BaseColumns {
        /**
         * Name of the live table. Table extends Table11 without adding anything, so this and the
         * other constants here are what queries see as Table.*; the literal booking11 in
         * replaceBookingZeroServerIdWithMessageServerId and deleteMessagesWithoutBooking has to
         * stay in step with it.
         */
        public static final String TABLE_NAME = "booking11";
        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_CREATED_TIME = "createdTime";
        public static final String COLUMN_NAME_DELETED_TIME = "deletedTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_BOOKING_JSON = "bookingJson";
        public static final String COLUMN_NAME_PICKUP_ADDRESS_SOURCE = "pickupAddressSource";
        public static final String COLUMN_NAME_DESTINATION_ADDRESS_SOURCE = "destinationAddressSource";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME = "statusServerMessageTime";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_CLIENT_CANCELLED = "clientCancelled";
        public static final String COLUMN_NAME_READ = "read";
        public static final String COLUMN_NAME_RATING_TIME = "ratingTime";
        public static final String COLUMN_NAME_RATING_DRIVER = "ratingDriver";
        public static final String COLUMN_NAME_RATING_VEHICLE = "ratingVehicle";
        public static final String COLUMN_NAME_RATING_COMMENT = "ratingComment";
        public static final String COLUMN_NAME_ARRIVAL_NOTIFIED = "arrivalNotified";

        /**
         * Every schema generation uses this same index name. SQLite index names are unique across
         * the whole database, so an older generation's index has to be dropped before a newer
         * table can create its own.
         */
        public static final String INDEX_ID3 = "bookingIdxId3";

        /**
         * All 22 columns in declaration order. Queries project this list so that readBooking finds
         * every column it asks for; getColumnIndexOrThrow would fail on any projection that leaves
         * one out.
         */
        public static final String[] COLUMNS_ALL = new String[] {
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_CREATED_TIME,
                COLUMN_NAME_DELETED_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_BOOKING_JSON,
                COLUMN_NAME_PICKUP_ADDRESS_SOURCE,
                COLUMN_NAME_DESTINATION_ADDRESS_SOURCE,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_CLIENT_CANCELLED,
                COLUMN_NAME_READ,
                COLUMN_NAME_RATING_TIME,
                COLUMN_NAME_RATING_DRIVER,
                COLUMN_NAME_RATING_VEHICLE,
                COLUMN_NAME_RATING_COMMENT,
                COLUMN_NAME_ARRIVAL_NOTIFIED,
        };

        /**
         * IF NOT EXISTS lets create() run again without error when the table is already there.
         * Only requestMessageId, createdTime, deletedTime, destinationAddressSource,
         * fleetPhoneNumber and the rating and arrivalNotified columns accept NULL; an insert that
         * leaves any other column null fails.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                    + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                    + COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL,"
                    + COLUMN_NAME_CREATED_TIME + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_DELETED_TIME + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_BOOKING_JSON + " TEXT NOT NULL,"
                    + COLUMN_NAME_PICKUP_ADDRESS_SOURCE + " TEXT NOT NULL,"
                    + COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + " TEXT DEFAULT NULL,"
                    + COLUMN_NAME_STATUS + " TEXT NOT NULL,"
                    + COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME + " INTEGER NOT NULL,"
                    + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                    + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                    + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                    + COLUMN_NAME_CLIENT_CANCELLED + " INTEGER NOT NULL,"
                    + COLUMN_NAME_READ + " INTEGER NOT NULL,"
                    + COLUMN_NAME_RATING_TIME + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_RATING_DRIVER + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_RATING_VEHICLE + " INTEGER DEFAULT NULL,"
                    + COLUMN_NAME_RATING_COMMENT + " TEXT DEFAULT NULL,"
                    + COLUMN_NAME_ARRIVAL_NOTIFIED + " INTEGER DEFAULT NULL"
                + ")";

        /**
         * The unique index makes (bookingId, fleetId, serverId) a key, so addBooking either
         * replaces or fails on a second row with the same triple. Rows that differ only in
         * serverId, for example 0 and 7 with the same fleet and booking, are distinct under it,
         * which is why getWhereId3 lookups can match two rows.
         */
        static final String SQL_CREATE_INDEX_ID3 =
                "CREATE UNIQUE INDEX "
                + INDEX_ID3
                + " ON "
                + TABLE_NAME
                + "("
                + COLUMN_NAME_BOOKING_ID
                + ","
                + COLUMN_NAME_FLEET_ID
                + ","
                + COLUMN_NAME_SERVER_ID
                + ")";

        /**
         * Creates the table, then creates the index only if DbUtils.indexExists reports it
         * missing. A failure to create the index is tolerated only when the SQLite message says
         * the index already exists; any other SQLiteException is logged and rethrown.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);

            if(!DbUtils.indexExists(db, Table.TABLE_NAME, Table.INDEX_ID3)) {
                Timber.i("Index does not exist, creating...");
                try {
                    db.execSQL(Table.SQL_CREATE_INDEX_ID3);
                    Timber.i("Created index %s", Table.INDEX_ID3);
                } catch (SQLiteException e) {
                    // The match relies on SQLite's exact wording, including the error code suffix;
                    // a message worded any other way is treated as a real failure and rethrown.
                    if (!e.getMessage().contains("index " + Table.INDEX_ID3 + " already exists (code 1)")) {
                        Timber.e(e, "Error creating table index");
                        throw e;
                    }
                    Timber.e(e, "Recoverable error creating table index: already exists.");
                }
            }
        }

        /**
         * Upgrade directly from v9 to v11. Data for the newly added column arrivalNotified is not available
         * so cannot be populated.
         */
        static void upgradeFromV9(SQLiteDatabase db)
        {
            // All steps share one transaction. If any statement throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back, leaving booking9 and its index as they
            // were.
            db.beginTransaction();
            try {
                // Drops booking9's index first. Otherwise the shared name would already be taken
                // when create() runs, and booking11 would be left without its unique index.
                db.execSQL("DROP INDEX " + TableV9.INDEX_ID3);
                create(db);
                // Copies rows by position. The target list is TableV6's 17 columns, the four
                // rating columns and arrivalNotified, 22 in all. The source is TableV9's 21
                // columns, whose first 17 are the TableV6 columns in the same order followed by
                // the same four rating columns, plus one text literal that lands in
                // arrivalNotified. Row _id values are copied, so each booking keeps its _id.
                db.execSQL("INSERT INTO " + Table.TABLE_NAME +
                        "(" + DB.listColumns(TableV6.COLUMNS_ALL) + "," +
                        TableV9.COLUMN_NAME_RATING_TIME + "," +
                        TableV9.COLUMN_NAME_RATING_DRIVER + "," +
                        TableV9.COLUMN_NAME_RATING_VEHICLE + "," +
                        TableV9.COLUMN_NAME_RATING_COMMENT + "," +
                        Table.COLUMN_NAME_ARRIVAL_NOTIFIED + ")" +
                        "SELECT ALL " +
                        DB.listColumns(TableV9.COLUMNS_ALL) + ", 'newDbCol:" + Table.TABLE_NAME + "'" +
                        " FROM " + TableV9.TABLE_NAME);
                // DROP the now un-needed table
                db.execSQL("DROP TABLE " + TableV9.TABLE_NAME);
                // Reached only if every statement succeeded; without this call endTransaction
                // would roll the whole migration back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Current default table.
     */
    static abstract class Table extends Table11 {
    }

    /**
     * Old default table.
     */
    public static abstract class TableV9 implements BaseColumns {
        /**
         * Table of the previous generation; upgradeFromV9 reads it and then drops it.
         */
        public static final String TABLE_NAME = "booking9";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_CREATED_TIME = "createdTime";
        public static final String COLUMN_NAME_DELETED_TIME = "deletedTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_BOOKING_JSON = "bookingJson";
        public static final String COLUMN_NAME_PICKUP_ADDRESS_SOURCE = "pickupAddressSource";
        public static final String COLUMN_NAME_DESTINATION_ADDRESS_SOURCE = "destinationAddressSource";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME = "statusServerMessageTime";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_CLIENT_CANCELLED = "clientCancelled";
        public static final String COLUMN_NAME_READ = "read";
        public static final String COLUMN_NAME_RATING_TIME = "ratingTime";
        public static final String COLUMN_NAME_RATING_DRIVER = "ratingDriver";
        public static final String COLUMN_NAME_RATING_VEHICLE = "ratingVehicle";
        public static final String COLUMN_NAME_RATING_COMMENT = "ratingComment";

        public static final String INDEX_ID3 = "bookingIdxId3";

        /**
         * Order matters: upgradeFromV9 selects these 21 columns by position against a target list
         * built from TableV6.COLUMNS_ALL plus the rating columns.
         */
        public static final String[] COLUMNS_ALL = new String[] {
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_CREATED_TIME,
                COLUMN_NAME_DELETED_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_BOOKING_JSON,
                COLUMN_NAME_PICKUP_ADDRESS_SOURCE,
                COLUMN_NAME_DESTINATION_ADDRESS_SOURCE,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_CLIENT_CANCELLED,
                COLUMN_NAME_READ,
                COLUMN_NAME_RATING_TIME,
                COLUMN_NAME_RATING_DRIVER,
                COLUMN_NAME_RATING_VEHICLE,
                COLUMN_NAME_RATING_COMMENT,
        };

        /**
         * Same definition as booking11 minus the arrivalNotified column.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME
                        + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_CREATED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_DELETED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_BOOKING_JSON + " TEXT NOT NULL,"
                        + COLUMN_NAME_PICKUP_ADDRESS_SOURCE + " TEXT NOT NULL,"
                        + COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + " TEXT DEFAULT NULL,"
                        + COLUMN_NAME_STATUS + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                        + COLUMN_NAME_CLIENT_CANCELLED + " INTEGER NOT NULL,"
                        + COLUMN_NAME_READ + " INTEGER NOT NULL,"
                        + COLUMN_NAME_RATING_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_RATING_DRIVER + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_RATING_VEHICLE + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_RATING_COMMENT + " TEXT DEFAULT NULL"
                        + ")";

        static final String SQL_CREATE_INDEX_ID3 =
                "CREATE UNIQUE INDEX "
                        + INDEX_ID3
                        + " ON "
                        + TABLE_NAME
                        + "("
                        + COLUMN_NAME_BOOKING_ID
                        + ","
                        + COLUMN_NAME_FLEET_ID
                        + ","
                        + COLUMN_NAME_SERVER_ID
                        + ")";

        /**
         * Unlike Table11.create, this builds the index unconditionally, so it throws if an index
         * named bookingIdxId3 already exists; upgradeFromV6 drops that index first.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_INDEX_ID3);
        }

        /**
         * Upgrade directly from v6 to v9. Data for the newly added rating columns are not available
         * so cannot be populated.
         */
        static void upgradeFromV6(SQLiteDatabase db)
        {
            // One transaction covers drop, create, copy and drop, so a failure at any step
            // restores booking6 and its index.
            db.beginTransaction();
            try {
                // Drops booking6's index; the constant names that index because every generation
                // shares the name.
                db.execSQL("DROP INDEX " + INDEX_ID3);
                create(db);
                // booking6 has no data for the four rating columns, so they are filled with NULL,
                // which their DEFAULT NULL declarations allow. All other columns, _id included,
                // are copied by the names in TableV6.COLUMNS_ALL.
                db.execSQL("INSERT INTO " + TABLE_NAME +
                        "(" + DB.listColumns(TableV6.COLUMNS_ALL) + "," +
                        COLUMN_NAME_RATING_TIME + "," +
                        COLUMN_NAME_RATING_DRIVER + "," +
                        COLUMN_NAME_RATING_VEHICLE + "," +
                        COLUMN_NAME_RATING_COMMENT + ")" +
                        "SELECT ALL " +
                        DB.listColumns(TableV6.COLUMNS_ALL) + ", NULL, NULL, NULL, NULL" +
                        " FROM " + TableV6.TABLE_NAME);
                // DROP the now un-needed table
                db.execSQL("DROP TABLE " + TableV6.TABLE_NAME);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Old default table.
     */
    public static abstract class TableV6 implements BaseColumns {
        /**
         * Table of the generation that added pickupAddressSource and destinationAddressSource.
         */
        public static final String TABLE_NAME = "booking6";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_CREATED_TIME = "createdTime";
        public static final String COLUMN_NAME_DELETED_TIME = "deletedTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_BOOKING_JSON = "bookingJson";
        public static final String COLUMN_NAME_PICKUP_ADDRESS_SOURCE = "pickupAddressSource";
        public static final String COLUMN_NAME_DESTINATION_ADDRESS_SOURCE = "destinationAddressSource";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME = "statusServerMessageTime";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_CLIENT_CANCELLED = "clientCancelled";
        public static final String COLUMN_NAME_READ = "read";

        public static final String INDEX_ID3 = "bookingIdxId3";

        /**
         * Its order lines up with the first 17 entries of TableV9.COLUMNS_ALL, which upgradeFromV9
         * relies on when it pairs its INSERT and SELECT lists; upgradeFromV6 also uses it to name
         * the copied columns.
         */
        public static final String[] COLUMNS_ALL = new String[] {
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_CREATED_TIME,
                COLUMN_NAME_DELETED_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_BOOKING_JSON,
                COLUMN_NAME_PICKUP_ADDRESS_SOURCE,
                COLUMN_NAME_DESTINATION_ADDRESS_SOURCE,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_CLIENT_CANCELLED,
                COLUMN_NAME_READ
        };

        static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME
                        + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_CREATED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_DELETED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_BOOKING_JSON + " TEXT NOT NULL,"
                        + COLUMN_NAME_PICKUP_ADDRESS_SOURCE + " TEXT NOT NULL,"
                        + COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + " TEXT DEFAULT NULL,"
                        + COLUMN_NAME_STATUS + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                        + COLUMN_NAME_CLIENT_CANCELLED + " INTEGER NOT NULL,"
                        + COLUMN_NAME_READ + " INTEGER NOT NULL"
                        + ")";

        static final String SQL_CREATE_INDEX_ID3 =
                "CREATE UNIQUE INDEX "
                        + INDEX_ID3
                        + " ON "
                        + TABLE_NAME
                        + "("
                        + COLUMN_NAME_BOOKING_ID
                        + ","
                        + COLUMN_NAME_FLEET_ID
                        + ","
                        + COLUMN_NAME_SERVER_ID
                        + ")";

        /**
         * Also creates the index unconditionally, so it relies on callers having dropped any
         * existing bookingIdxId3.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_INDEX_ID3);
        }

        /**
         * Upgrade directly from v5 to v6. Data for the newly added columns pickupAddressSource &
         * destinationAddressSource are not available so cannot be populated.
         */
        static void upgradeFromV5(SQLiteDatabase db)
        {
            // Wraps the migration in one transaction; endTransaction rolls it back unless every
            // statement reached setTransactionSuccessful.
            db.beginTransaction();
            try {
                // booking5's index goes first so that create() can reuse the shared name for
                // booking6.
                db.execSQL("DROP INDEX " + INDEX_ID3);
                create(db);
                // pickupAddressSource is NOT NULL, so leaving it out would make every copied row
                // fail the constraint. Both address-source columns receive the same text literal,
                // built from this table's name, for every migrated row. The other 15 columns come
                // by name from TableV5.COLUMNS_ALL.
                db.execSQL("INSERT INTO " + TABLE_NAME +
                        "(" + DB.listColumns(TableV5.COLUMNS_ALL) + "," +
                        COLUMN_NAME_PICKUP_ADDRESS_SOURCE + "," +
                        COLUMN_NAME_DESTINATION_ADDRESS_SOURCE + ")" +
                        "SELECT ALL " +
                        DB.listColumns(TableV5.COLUMNS_ALL) + ", 'newDbCol:" + TABLE_NAME + "', 'newDbCol:" + TABLE_NAME + "'" +
                        " FROM " + TableV5.TABLE_NAME);
                // DROP the now un-needed table
                db.execSQL("DROP TABLE " + TableV5.TABLE_NAME);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Old default table.
     */
    public static abstract class TableV5 implements BaseColumns {
        /**
         * Table of the generation that added fleetPhoneNumber; upgradeFromV4 moves rows from the
         * unsuffixed table into it.
         */
        public static final String TABLE_NAME = "booking5";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_CREATED_TIME = "createdTime";
        public static final String COLUMN_NAME_DELETED_TIME = "deletedTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_BOOKING_JSON = "bookingJson";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME = "statusServerMessageTime";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_FLEET_PHONENUMBER = "fleetPhoneNumber";
        public static final String COLUMN_NAME_CLIENT_CANCELLED = "clientCancelled";
        public static final String COLUMN_NAME_READ = "read";

        public static final String INDEX_ID3 = "bookingIdxId3";

        /**
         * Names the 15 columns that upgradeFromV5 copies into booking6.
         */
        public static final String[] COLUMNS_ALL = new String[] {
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_CREATED_TIME,
                COLUMN_NAME_DELETED_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_BOOKING_JSON,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_FLEET_PHONENUMBER,
                COLUMN_NAME_CLIENT_CANCELLED,
                COLUMN_NAME_READ
        };

        static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME
                        + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_CREATED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_DELETED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_BOOKING_JSON + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_PHONENUMBER + " TEXT NULL,"
                        + COLUMN_NAME_CLIENT_CANCELLED + " INTEGER NOT NULL,"
                        + COLUMN_NAME_READ + " INTEGER NOT NULL"
                        + ")";

        static final String SQL_CREATE_INDEX_ID3 =
                "CREATE UNIQUE INDEX "
                        + INDEX_ID3
                        + " ON "
                        + TABLE_NAME
                        + "("
                        + COLUMN_NAME_BOOKING_ID
                        + ","
                        + COLUMN_NAME_FLEET_ID
                        + ","
                        + COLUMN_NAME_SERVER_ID
                        + ")";

        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_INDEX_ID3);
        }

        /**
         * Upgrade directly from v4 to v5.
         */
        static void upgradeFromV4(SQLiteDatabase db)
        {
            // Rename, create, copy and drop run in one transaction, so a failure leaves the
            // unsuffixed table in place under its original name.
            db.beginTransaction();
            try {
                // Drops the v4 index before anything else, so the shared name is free when
                // create() builds the index for booking5.
                db.execSQL("DROP INDEX " + INDEX_ID3);
                // Moves the old table aside to booking4; the copy below reads from that name and
                // then drops it.
                db.execSQL("ALTER TABLE " + TableV4.TABLE_NAME + " RENAME TO " + TableV4.TABLE_NAME_OLD);
                create(db);
                // Copies the 14 TableV4 columns by name, _id included. fleetPhoneNumber has no v4
                // source and is declared TEXT NULL, so migrated rows get NULL there.
                db.execSQL("INSERT INTO " + TABLE_NAME + "(" + DB.listColumns(TableV4.COLUMNS_ALL) + ")" +
                        "SELECT ALL " + DB.listColumns(TableV4.COLUMNS_ALL) + " FROM " + TableV4.TABLE_NAME_OLD);
                db.execSQL("DROP TABLE " + TableV4.TABLE_NAME_OLD);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Old default table.
     */
    static abstract class TableV4 implements BaseColumns {
        /**
         * Uses the unsuffixed name; TABLE_NAME_OLD is the name this table is renamed to during
         * upgradeFromV4.
         */
        public static final String TABLE_NAME = "booking";
        public static final String TABLE_NAME_OLD = "booking4";

        public static final String COLUMN_NAME_REQUEST_MESSAGE_ID = "requestMessageId";
        public static final String COLUMN_NAME_CREATED_TIME = "createdTime";
        public static final String COLUMN_NAME_DELETED_TIME = "deletedTime";
        public static final String COLUMN_NAME_SERVER_ID = "serverId";
        public static final String COLUMN_NAME_FLEET_ID = "fleetId";
        public static final String COLUMN_NAME_BOOKING_ID = "bookingId";
        public static final String COLUMN_NAME_BOOKING_JSON = "bookingJson";
        public static final String COLUMN_NAME_STATUS = "status";
        public static final String COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME = "statusServerMessageTime";
        public static final String COLUMN_NAME_FLEET_NAME = "fleetName";
        public static final String COLUMN_NAME_FLEET_TIMEZONE = "fleetTimeZone";
        public static final String COLUMN_NAME_CLIENT_CANCELLED = "clientCancelled";
        public static final String COLUMN_NAME_READ = "read";

        public static final String INDEX_ID3 = "bookingIdxId3";

        /**
         * The 14 columns that upgradeFromV4 copies by name.
         */
        public static final String[] COLUMNS_ALL = new String[] {
                _ID,
                COLUMN_NAME_REQUEST_MESSAGE_ID,
                COLUMN_NAME_CREATED_TIME,
                COLUMN_NAME_DELETED_TIME,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_FLEET_ID,
                COLUMN_NAME_BOOKING_ID,
                COLUMN_NAME_BOOKING_JSON,
                COLUMN_NAME_STATUS,
                COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME,
                COLUMN_NAME_FLEET_NAME,
                COLUMN_NAME_FLEET_TIMEZONE,
                COLUMN_NAME_CLIENT_CANCELLED,
                COLUMN_NAME_READ
        };

        static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME
                        + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_REQUEST_MESSAGE_ID + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_SERVER_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL,"
                        + COLUMN_NAME_CREATED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_DELETED_TIME + " INTEGER DEFAULT NULL,"
                        + COLUMN_NAME_BOOKING_JSON + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS + " TEXT NOT NULL,"
                        + COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME + " INTEGER NOT NULL,"
                        + COLUMN_NAME_FLEET_NAME + " TEXT NOT NULL,"
                        + COLUMN_NAME_FLEET_TIMEZONE + " TEXT NOT NULL,"
                        + COLUMN_NAME_CLIENT_CANCELLED + " INTEGER NOT NULL,"
                        + COLUMN_NAME_READ + " INTEGER NOT NULL"
                        + ")";

        static final String SQL_CREATE_INDEX_ID3 =
                "CREATE UNIQUE INDEX "
                        + INDEX_ID3
                        + " ON "
                        + TABLE_NAME
                        + "("
                        + COLUMN_NAME_BOOKING_ID
                        + ","
                        + COLUMN_NAME_FLEET_ID
                        + ","
                        + COLUMN_NAME_SERVER_ID
                        + ")";

        /**
         * Creates the unsuffixed table with the same check-then-tolerate index logic as
         * Table11.create.
         */
        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
            if(!DbUtils.indexExists(db, TABLE_NAME, INDEX_ID3)) {
                Timber.i("Index does not exist, creating...");
                try {
                    db.execSQL(SQL_CREATE_INDEX_ID3);
                    Timber.i("Created index %s", INDEX_ID3);
                } catch (SQLiteException e) {
                    if (!e.getMessage().contains("index " + INDEX_ID3 + " already exists (code 1)")) {
                        Timber.e(e, "Error creating table index");
                        throw e;
                    }
                    Timber.e(e, "Error creating table index: already exists.");
                }
            }
        }
    }

    /**
     * Pairs a WHERE clause with its positional arguments; the array holds one entry per ? in the
     * clause, which getWhereId3 ensures for both of its clause shapes.
     */
    private static class WhereId3 {
        private final String whereClause;
        private final String[] whereArgs;

        public WhereId3(String whereClause, String[] whereArgs) {
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
        }
    }
    /**
     * @param serverId
     * @param fleetId
     * @param bookingId
     * @return whereClause and whereArgs to find any match of "WhereId3". When {@code serverId} is not 0 a
     * booking matches if its serverId equals {@code serverId} or is 0, and its fleetId & bookingId match.
     * When {@code serverId} is 0 only fleetId & bookingId are matched.
     */
    static WhereId3 getWhereId3(int serverId, int fleetId, long bookingId) {
        String whereClause;
        String[] whereArgs;
        // Example: serverId 7, fleetId 3, bookingId 42 gives the parenthesised OR clause with args
        // ["7","3","42"], matching rows stored with serverId 7 or 0. serverId 0 gives the
        // two-column clause with args ["3","42"], matching any stored serverId. Either shape can
        // match two rows when the same fleet/booking pair is stored under different serverIds, and
        // the single-row readers report that as an SQLException.
        if(serverId != 0) {
            whereClause = SQL_WHERE_CLAUSE_SERVERIDoRzERO_FLEETID_BOOKINGID;
            whereArgs = new String[] {
                    Integer.toString(serverId),
                    Integer.toString(fleetId),
                    Long.toString(bookingId)
            };
        } else {
            whereClause = SQL_WHERE_CLAUSE_FLEETID_BOOKINGID;
            whereArgs = new String[] {
                    Integer.toString(fleetId),
                    Long.toString(bookingId)
            };
        }
        return new WhereId3(whereClause, whereArgs);
    }

    /**
     * Extracts a Booking from the current row of the Cursor provided. <br>
     * The cursor is NOT moved.
     * @param cursor a Cursor created by querying a Booking row
     * @return a Booking
     * @throws android.database.SQLException
     * @throws BeanCodecException
     * @throws IllegalArgumentException if a required column is missing
     */
    static Booking readBooking(Cursor cursor) throws BeanCodecException {
        // Column indexes are resolved by name, so the cursor may come from COLUMNS_ALL or from
        // booking11.* in the joined projection; any missing column throws IllegalArgumentException
        // before anything is decoded.
        int idxId = cursor.getColumnIndexOrThrow(Table._ID);
        int idxRequestMessageId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_REQUEST_MESSAGE_ID);
        int idxServerId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_SERVER_ID);
        int idxFleetId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_ID);
        int idxBookingId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_BOOKING_ID);
        int idxCreatedTime = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_CREATED_TIME);
        int idxDeletedTime = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_DELETED_TIME);
        int idxBookingJson = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_BOOKING_JSON);
        int idxPickupAddressSource = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_PICKUP_ADDRESS_SOURCE);
        int idxDestinationAddressSource = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE);
        int idxStatus = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_STATUS);
        int idxStatusServerMessageTime = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME);
        int idxFleetName = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_NAME);
        int idxFleetTimeZone = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_TIMEZONE);
        int idxFleetPhoneNumber = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_PHONENUMBER);
        int idxClientCancelled = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_CLIENT_CANCELLED);
        int idxReadFlag = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_READ);
        int idxRatingTime = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_RATING_TIME);
        int idxRatingDriver = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_RATING_DRIVER);
        int idxRatingVehicle = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_RATING_VEHICLE);
        int idxRatingComment = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_RATING_COMMENT);
        int idxArrivalNotified = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_ARRIVAL_NOTIFIED);

        // The stored JSON is decoded first; a malformed value surfaces as BeanCodecException and
        // no Booking is built.
        PBooking pBooking = PItemJsonCodec.BOOKING.decode(cursor.getString(idxBookingJson));
        // Read only when the column is non-NULL, so the Booking gets null for a booking without a
        // destination source.
        String destinationAddressSource = null;
        if(!cursor.isNull(idxDestinationAddressSource))
            destinationAddressSource = cursor.getString(idxDestinationAddressSource);

        // deletedTime stays null when the column is NULL, so callers can tell a live booking from
        // a deleted one. Integer flags become true for any nonzero value, matching the 1/0 that
        // addBooking and the setters store.
        Booking booking = new Booking(
                cursor.getLong(idxId),
                cursor.getLong(idxRequestMessageId),
                cursor.getInt(idxServerId),
                cursor.getInt(idxFleetId),
                cursor.getInt(idxBookingId),
                pBooking,
                cursor.getString(idxPickupAddressSource),
                destinationAddressSource,
                cursor.getString(idxStatus),
                cursor.getLong(idxStatusServerMessageTime),
                cursor.getString(idxFleetName),
                cursor.getString(idxFleetTimeZone),
                cursor.getString(idxFleetPhoneNumber),
                cursor.getInt(idxClientCancelled) != 0,
                cursor.getLong(idxCreatedTime),
                cursor.isNull(idxDeletedTime) ? null : Long.valueOf(cursor.getLong(idxDeletedTime)),
                cursor.getInt(idxReadFlag) != 0,
                cursor.getInt(idxArrivalNotified) != 0
        );

        // A rating exists only when ratingTime is set. addBooking and setBookingRating write all
        // four rating columns from one Rating, so the other three are read without their own NULL
        // checks. The Rating is handed the Booking it belongs to.
        if(!cursor.isNull(idxRatingTime)) {
            int ratingTime = cursor.getInt(idxRatingTime);
            int ratingDriver = cursor.getInt(idxRatingDriver);
            int ratingVehicle = cursor.getInt(idxRatingVehicle);
            String ratingComment = cursor.getString(idxRatingComment);
            booking.setRating(new Rating(ratingTime, ratingDriver, ratingVehicle, ratingComment, booking));
        }

        return booking;
    }

    /**
     * Builds the SQL for bookings joined to their latest message and message counts. The message
     * columns carry an lm prefix because booking11.* already supplies _id and read, and unprefixed
     * names would clash with the booking's own columns when read by name.
     */
    private static abstract class ProjectionBookingWithLastestMessage {

        public static final String COLUMN_NAME_LM_ROWID =           "lmRowId";
        public static final String COLUMN_NAME_LM_SENDER =          "lmSender";
        public static final String COLUMN_NAME_LM_MESSAGE_TEXT =    "lmMessageText";
        public static final String COLUMN_NAME_LM_SENT_TIME =       "lmSentTime";
        public static final String COLUMN_NAME_LM_RECEIVED_TIME =   "lmReceivedTime";
        public static final String COLUMN_NAME_LM_READ =            "lmRead";

        private static final String SQL;
        static {
            // Both joins are LEFT JOINs on the full serverId/fleetId/bookingId triple, so a
            // booking without messages still yields a row, with NULL lm and count columns. The SQL
            // ends without a WHERE clause; callers append one.
            SQL = "SELECT\n"
                    + "    " + DbBooking.Table.TABLE_NAME + ".*\n"
                    + "    , lm._id"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_ROWID + "\n"
                    + "    , lm.sender"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_SENDER + "\n"
                    + "    , lm.messageText"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_MESSAGE_TEXT + "\n"
                    + "    , lm.sentTime"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_SENT_TIME + "\n"
                    + "    , lm.receivedTime"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_RECEIVED_TIME + "\n"
                    + "    , lm.read"
                        + " AS " + ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_READ + "\n"
                    + "    , mc.unreadCount\n"
                    + "    , mc.totalCount\n"
                    + "  FROM " + DbBooking.Table.TABLE_NAME + "\n"
                    + "  LEFT JOIN vLatestMessageByBooking AS lm\n"
                    + "    ON " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_SERVER_ID + " = lm.serverId\n"
                    + "    AND " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_FLEET_ID + " = lm.fleetId\n"
                    + "    AND " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_BOOKING_ID + " = lm.bookingId\n"
                    + "  LEFT JOIN vMessageCountByBooking AS mc\n"
                    + "    ON " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_SERVER_ID + " = mc.serverId\n"
                    + "    AND " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_FLEET_ID + " = mc.fleetId\n"
                    + "    AND " + DbBooking.Table.TABLE_NAME + "." + DbBooking.Table.COLUMN_NAME_BOOKING_ID + " = mc.bookingId";
        }
    }
    /**
     * Extracts a Booking with its latest message from the current row of the Cursor provided. <br>
     * The cursor is NOT moved.
     * @param cursor a Cursor created by querying a BookingWithLatestMessage row
     * @return a BookingWithMessage
     * @throws android.database.SQLException
     * @throws BeanCodecException
     * @throws IllegalArgumentException if a required column is missing
     */
    static BookingWithMessage readBookingWithLatestMessage(Cursor cursor) throws BeanCodecException {
        // Reads the booking part first from the same row, since booking11.* carries all of its
        // columns.
        final Booking booking = readBooking(cursor);

        BookingMessage latestMessage = null;
        int unreadMessageCount = 0;
        int totalMessageCount = 0;

        // lmRowId is NULL when the LEFT JOIN found no latest message. Then no message is built and
        // both counts stay 0, even if the count view had a row.
        final int idxLmRowId = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_ROWID);
        if(!cursor.isNull(idxLmRowId)) {
            // The message's serverId, fleetId and bookingId are taken from the booking columns,
            // which equal the message's values by the join condition.
            final int idxLmServerId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_SERVER_ID);
            final int idxLmFleetId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_FLEET_ID);
            final int idxLmBookingId = cursor.getColumnIndexOrThrow(Table.COLUMN_NAME_BOOKING_ID);
            final int idxLmSender = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_SENDER);
            final int idxLmMessageText = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_MESSAGE_TEXT);
            final int idxLmSentTime = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_SENT_TIME);
            final int idxLmReceivedTime = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_RECEIVED_TIME);
            final int idxLmRead = cursor.getColumnIndexOrThrow(ProjectionBookingWithLastestMessage.COLUMN_NAME_LM_READ);
            // The count columns are not aliased, so they are looked up by the names the count view
            // gives them.
            final int idxLmUnreadCount = cursor.getColumnIndexOrThrow("unreadCount");
            final int idxLmTotalCount = cursor.getColumnIndexOrThrow("totalCount");

            latestMessage = new BookingMessage(
                    cursor.getLong(idxLmRowId),
                    cursor.getInt(idxLmServerId),
                    cursor.getInt(idxLmFleetId),
                    cursor.getInt(idxLmBookingId),
                    cursor.getString(idxLmSender),
                    cursor.getString(idxLmMessageText),
                    cursor.getLong(idxLmSentTime),
                    cursor.getLong(idxLmReceivedTime),
                    cursor.getInt(idxLmRead) != 0
            );

            unreadMessageCount = cursor.getInt(idxLmUnreadCount);
            totalMessageCount = cursor.getInt(idxLmTotalCount);
        }

        return new BookingWithMessage(booking, latestMessage, unreadMessageCount, totalMessageCount);
    }

    /**
     * Extracts all Bookings and adds Bookings to {@code out} Collection, one for each row.
     * @param includeDeleted
     *          when set to true then deleted bookings will also be included
     * @param out
     *          a {@code Collection} where to write  Bookings
     * @throws android.database.SQLException
     * @throws BeanCodecException
     */
    static void getAllBookings(SQLiteDatabase db, boolean includeDeleted, Collection<Booking> out)
            throws SQLException, BeanCodecException {
        // A null whereClause returns every row; otherwise only rows that were never marked deleted
        // are returned.
        String whereClause = null;
        if(!includeDeleted) {
            whereClause = Table.COLUMN_NAME_DELETED_TIME + " IS NULL";
        }

        Cursor cursor = db.query(
                Table.TABLE_NAME, Table.COLUMNS_ALL,
                whereClause, null,
                null, null, null
        );
        // Rows are appended in cursor order. If readBooking throws partway, out keeps the bookings
        // added so far, and the cursor is still closed.
        try {
            boolean moveSuccess = cursor.moveToFirst();
            while(moveSuccess) {
                Booking booking = readBooking(cursor);
                out.add(booking);
                moveSuccess = cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Extracts all Bookings and adds Bookings to {@code out} Collection, one for each row.
     * @param includeDeleted
     *          when set to true then deleted bookings will also be included
     * @param includePaymentDetails
     *          when set to true PaymentDetails will be included too
     * @param out
     *          a {@code Collection} where to write  Bookings
     * @throws android.database.SQLException
     * @throws BeanCodecException
     */
    static void getAllBookingsWithMessage(SQLiteDatabase db, boolean includeDeleted, boolean includePaymentDetails, Collection<BookingWithMessage> out)
            throws SQLException, BeanCodecException {
        String query;
        // Stays null because neither form of the query has placeholders.
        String[] whereArgs = null;
        if(!includeDeleted) {
            query = ProjectionBookingWithLastestMessage.SQL
                + "\n  WHERE " + Table.TABLE_NAME + "." + Table.COLUMN_NAME_DELETED_TIME + " IS NULL";
        } else {
            query = ProjectionBookingWithLastestMessage.SQL;
        }

        Cursor cursor = db.rawQuery(query, whereArgs);

        try {
            boolean moveSuccess = cursor.moveToFirst();
            while(moveSuccess) {
                BookingWithMessage booking = readBookingWithLatestMessage(cursor);
                // Payment details come from a separate query per booking, keyed by bookingId
                // alone, while this cursor is still open.
                if(includePaymentDetails) {
                    booking.setPaymentDetails(DbPaymentDetails.getPaymentDetails(booking.booking.getBookingId(), db));
                }
                out.add(booking);
                moveSuccess = cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Retrieves the Booking uniquely identified by the bookingId, fleetId and serverId keys.<br>
     * @param serverId
     * @param fleetId
     * @param bookingId
     * @param includeDeleted
     *          when set to true then deleted bookings will also be matched
     * @return
     *          a Booking or null if no Booking matches the fleetId, bookingId,
     *          and serverId. <br>
     * @throws android.database.SQLException
     *          When more than one Booking matches fleetId, bookingId and serverId.
     * @throws com.ralratia.lib.codec.BeanCodecException
     */
    static BookingWithMessage getBookingWithLatestMessage(SQLiteDatabase db, int serverId, int fleetId, int bookingId, boolean includeDeleted)
            throws SQLException, BeanCodecException {
        String query;
        // The id-triple clause comes first; its parenthesised OR keeps the appended deletedTime
        // condition applying to the whole match.
        WhereId3 whereId3 = getWhereId3(serverId, fleetId, bookingId);
        query = ProjectionBookingWithLastestMessage.SQL
                + "\n  WHERE\n  " + whereId3.whereClause;
        String[] whereArgs = whereId3.whereArgs;

        if(!includeDeleted) {
            query += "\n  AND " + Table.TABLE_NAME + "." + Table.COLUMN_NAME_DELETED_TIME + " IS NULL";
        }

        Cursor cursor = db.rawQuery(query, whereArgs);
        try {
            // Reading one row and then probing for a second turns an ambiguous lookup, such as
            // serverId 0 matching two stored serverIds, into an SQLException instead of silently
            // picking one.
            if(cursor.moveToFirst()) {
                BookingWithMessage booking = readBookingWithLatestMessage(cursor);
                if(cursor.moveToNext()) {
                    throw new android.database.SQLException("More than one record matched");
                }
                return booking;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Retrieves the Booking uniquely identified by the bookingId, fleetId and serverId keys.<br>
     * @param serverId
     * @param fleetId
     * @param bookingId
     * @return
     *          a Booking or null if no Booking matches the fleetId, bookingId,
     *          and serverId. <br>
     * @throws android.database.SQLException
     *          When more than one Booking matches fleetId, bookingId and serverId.
     * @throws com.ralratia.lib.codec.BeanCodecException
     */
    static Booking getBooking(SQLiteDatabase db, int serverId, int fleetId, long bookingId)
            throws SQLiteException, BeanCodecException {
        // Unlike getBookingWithLatestMessage, this has no deletedTime filter, so a booking marked
        // deleted is still returned.
        WhereId3 whereId3 = getWhereId3(serverId, fleetId, bookingId);
        Cursor cursor = db.query(
                Table.TABLE_NAME,
                Table.COLUMNS_ALL,
                whereId3.whereClause,
                whereId3.whereArgs,
                null, null, null
        );
        try {
            if(cursor.moveToFirst()) {
                Booking booking = readBooking(cursor);
                if(cursor.moveToNext()) {
                    throw new android.database.SQLException("More than one record matched");
                }
                return booking;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Retrieves the Booking uniquely identified by database system provided Id.<br>
     * @param id
     * @return
     *          a Booking or null if no Booking row matches the passed ID
     * @throws android.database.SQLException
     * @throws com.ralratia.lib.codec.BeanCodecException
     */
    static Booking getBooking(SQLiteDatabase db, long id) throws SQLiteException, BeanCodecException {
        String whereClause = SQL_WHERE_CLAUSE_ROWID;
        String[] whereArgs = new String[] {
                Long.toString(id)
        };

        // Deleted bookings are returned as well; there is no deletedTime filter.
        Cursor cursor = db.query(
                Table.TABLE_NAME,
                Table.COLUMNS_ALL,
                whereClause,
                whereArgs,
                null, null, null
        );
        try {
            if(cursor.moveToFirst()) {
                Booking booking = readBooking(cursor);
                if(cursor.moveToNext()) {
                    throw new android.database.SQLException("More than one record matched");
                }
                return booking;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Retrieves the count of unread, non deleted Bookings.<br>
     * @return
     *          Integer count of unread Bookings.
     * @throws android.database.SQLException
     */
    static int getUnreadBookingCount(SQLiteDatabase db)
            throws SQLiteException {
        // Counts rows with read=0 that are not marked deleted. COUNT(*) always yields one row, so
        // simpleQueryForLong has a value even for an empty table, and 0 is returned then.
        String sql =
                "SELECT COUNT(*)"
                        + " FROM " + Table.TABLE_NAME
                        + " WHERE " + Table.COLUMN_NAME_READ + "=0"
                            + "   AND " + Table.COLUMN_NAME_DELETED_TIME + " IS NULL";
        // The compiled statement is closed in finally whether or not the query throws.
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * Inserts a Booking into database
     * @param requestMessageId
     *          id of the Message from the server to NotifyOfBooking that bookingId, fleetId & serverId.
     * @param serverId
     *          id of the ralraTia server which is allocated by the back-end to the Booking
     * @param fleetId
     *          id of the ralraTia fleet which generated the request
     * @param bookingId
     *          id of the request allocated by the fleet
     * @param createdTimestamp
     *          UTC timestamp of server message from which this booking was created
     * @param status
     *          text representation of current Booking status
     * @param statusServerMessageTimestamp
     *          UTC timestamp of last server message with which the booking status was last updated
     * @param replaceOnConflict
     *          should the insert replace existing row with same server/fleet/booking ids?
     * @return newly created Booking row's Primary Key
     * @throws android.database.SQLException
     * @throws com.ralratia.lib.codec.BeanCodecException
     */
    static long addBooking(
            SQLiteDatabase db,
            Long requestMessageId,
            int serverId,
            int fleetId,
            long bookingId,
            Long createdTimestamp,
            PBooking booking,
            String pickupAddressSource,
            String destinationAddressSource,
            String status,
            long statusServerMessageTimestamp,
            String fleetName,
            String fleetTimeZone,
            String fleetPhoneNumber,
            boolean clientCancelled,
            boolean read,
            Rating rating,
            boolean arrivalNotified,
            boolean replaceOnConflict
    ) throws SQLException, BeanCodecException {
        // Nullable Long and String arguments are written as explicit NULLs when null.
        // pickupAddressSource, status, fleetName and fleetTimeZone go in as given, and their NOT
        // NULL constraints make the insert fail if any of them is null.
        ContentValues values = new ContentValues();
        long id;
        if(requestMessageId != null)
            values.put(Table.COLUMN_NAME_REQUEST_MESSAGE_ID, requestMessageId);
        else
            values.putNull(Table.COLUMN_NAME_REQUEST_MESSAGE_ID);
        if(createdTimestamp != null)
            values.put(Table.COLUMN_NAME_CREATED_TIME, createdTimestamp);
        else
            values.putNull(Table.COLUMN_NAME_CREATED_TIME);
        if(fleetPhoneNumber != null)
            values.put(Table.COLUMN_NAME_FLEET_PHONENUMBER, fleetPhoneNumber);
        else
            values.putNull(Table.COLUMN_NAME_FLEET_PHONENUMBER);
        // New rows always start out not deleted.
        values.putNull(Table.COLUMN_NAME_DELETED_TIME);
        values.put(Table.COLUMN_NAME_SERVER_ID, serverId);
        values.put(Table.COLUMN_NAME_FLEET_ID, fleetId);
        values.put(Table.COLUMN_NAME_BOOKING_ID, bookingId);
        // Encoding happens before the insert, so a codec failure leaves the table untouched.
        values.put(Table.COLUMN_NAME_BOOKING_JSON, PItemJsonCodec.BOOKING.encode(booking));
        values.put(Table.COLUMN_NAME_PICKUP_ADDRESS_SOURCE, pickupAddressSource);
        if(destinationAddressSource != null)
            values.put(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE, destinationAddressSource);
        else
            values.putNull(Table.COLUMN_NAME_DESTINATION_ADDRESS_SOURCE);
        values.put(Table.COLUMN_NAME_STATUS, status);
        values.put(Table.COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME, statusServerMessageTimestamp);
        values.put(Table.COLUMN_NAME_FLEET_NAME, fleetName);
        values.put(Table.COLUMN_NAME_FLEET_TIMEZONE, fleetTimeZone);
        // Booleans are stored as 1 or 0, which readBooking turns back with != 0.
        values.put(Table.COLUMN_NAME_CLIENT_CANCELLED, clientCancelled ? 1 : 0);
        values.put(Table.COLUMN_NAME_READ, read ? 1 : 0);
        values.put(Table.COLUMN_NAME_ARRIVAL_NOTIFIED, arrivalNotified ? 1 : 0);
        // Without a rating the four rating columns are omitted and take their DEFAULT NULL, which
        // readBooking reads as no rating.
        if (rating != null) {
            values.put(Table.COLUMN_NAME_RATING_TIME, rating.getRatingTime());
            values.put(Table.COLUMN_NAME_RATING_DRIVER, rating.getRatingDriver());
            values.put(Table.COLUMN_NAME_RATING_VEHICLE, rating.getRatingVehicle());
            values.put(Table.COLUMN_NAME_RATING_COMMENT, rating.getComment());
        }
        WhereId3 whereId3 = getWhereId3(serverId, fleetId, bookingId);
        // With replaceOnConflict, a row already holding the same bookingId, fleetId and serverId
        // is deleted and the new row inserted, so the booking gets a new _id; insertWithOnConflict
        // returns -1 on other errors. Otherwise insertOrThrow raises SQLException on the
        // duplicate. Only an exact triple clashes: a stored serverId 0 does not conflict with a
        // nonzero one.
        if(replaceOnConflict) {
            id = db.insertWithOnConflict(Table.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            id = db.insertOrThrow(Table.TABLE_NAME, null, values);
        }
        // The rowid SQLite assigned, which becomes the booking's _id.
        return id;
    }

    /**
     * Deletes Bookings and Messages older than a given time.<br>
     * Transactionally deletes all Bookings & Messages where
     * bookings.deletedTime < {@code deletedBefore}.
     * @param deletedBefore
     * @return {@code int[]} where {@code int[0]} is count of deleted Bookings
     *                   and {@code int[1]} is count of deleted Messages
     * @throws android.database.SQLException
     */
    static int[] purgeDeletedBookingsWithMessages(SQLiteDatabase db, long deletedBefore)
            throws SQLException {
        // A NULL deletedTime never satisfies <, so only bookings marked by setBookingDeletedTime
        // with an earlier time are purged.
        String bookingWhereClause = Table.COLUMN_NAME_DELETED_TIME + "<?";
        String[] bookingWhereArgs = new String[] {Long.toString(deletedBefore)};

        String messageWhereClause = DbBooking.SQL_WHERE_MESSAGE_ID_IN_BOOKING_DELETED_BEFORE_TIME;
        String[] messageWhereArgs = new String[] {Long.toString(deletedBefore)};

        // Example: with deletedBefore 1000, a booking whose deletedTime is 900 is removed with its
        // three messages, giving {1, 3}; a booking deleted at 1000 stays. Both deletes commit
        // together or not at all.
        db.beginTransaction();
        int deletedMessageCount;
        int deletedBookingCount;
        try {
            // Messages go first because their WHERE clause finds them through the booking rows;
            // deleting the bookings first would leave the subquery nothing to join, and the
            // messages would stay.
            deletedMessageCount = db.delete("message", messageWhereClause, messageWhereArgs);
            deletedBookingCount = db.delete(Table.TABLE_NAME, bookingWhereClause, bookingWhereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The array order, bookings then messages, is the reverse of the deletion order.
        return new int[] {deletedBookingCount, deletedMessageCount};
    }

    /**
     * Like {@link android.database.sqlite.SQLiteDatabase#update}
     * but rolls back the transaction if more than ONE row
     * is affected.
     * @throws android.database.SQLException
     */
    static int updateUniqueBooking(
            SQLiteDatabase db,
            ContentValues values,
            String whereClause,
            String[] whereArgs
    ) throws SQLException {
        int updateCount;
        // Throwing before setTransactionSuccessful makes endTransaction roll the update back, so
        // callers see 0 or 1 changed rows or an SQLiteAbortException. Example: a triple clause
        // that matches rows stored with serverId 0 and 7 has its two-row update undone.
        db.beginTransaction();
        try {
            updateCount = db.update(Table.TABLE_NAME, values, whereClause, whereArgs);
            if(updateCount > 1) {
                throw new SQLiteAbortException("Booking update affected more than ONE row! rolled back.");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updateCount;
    }

    /* * *
     * SETTERS
     */

    /**
     * Update value of Booking Status for Booking with identified by ALL of {@code bookingId},
     * {@code fleetId} and {@code serverId}.
     * @param status
     * @param statusServerMessageTimestamp
     *          UTC timestamp of most recent server message determining status of Booking
     * @return number of rows updated in DB
     * @throws com.ralratia.lib.codec.BeanCodecException
     */
    static int setBookingStatus(
            SQLiteDatabase db,
            int serverId,
            int fleetId,
            long bookingId,
            String status,
            long statusServerMessageTimestamp,
            boolean read
    ) throws SQLException, BeanCodecException {
        ContentValues values = new ContentValues();
        values.put(Table.COLUMN_NAME_STATUS, status);
        values.put(Table.COLUMN_NAME_STATUS_SERVER_MESSAGE_TIME, statusServerMessageTimestamp);
        values.put(Table.COLUMN_NAME_READ, read ? 1 : 0);
        // serverId is written as well, so a row matched through a stored serverId 0 takes the
        // caller's serverId. The new value must not duplicate another row's triple under the
        // unique index, or the update throws and is rolled back.
        values.put(Table.COLUMN_NAME_SERVER_ID, serverId);
        WhereId3 whereId3 = getWhereId3(serverId, fleetId, bookingId);
        // Routed through updateUniqueBooking, so a lookup that matches two rows changes neither of
        // them.
        return updateUniqueBooking(db, values, whereId3.whereClause, whereId3.whereArgs);
    }

    /**
     * Update value of read for Booking in db. It will not update entity if current value of 'read' matches {@code read}.
     * @param id
     *          identifies a Booking uniquely as per Column {@code _ID}
     * @param read
     *          new value of 'read'
     * @return number of rows updated.
     */
    static int setBookingRead(
            SQLiteDatabase db,
            long id,
            boolean read
    ) throws SQLException {
        ContentValues values = new ContentValues();
        values.put(Table.COLUMN_NAME_READ, read ? 1 : 0);
        // The extra read<>? condition skips a row that already holds the requested value, so 0 is
        // returned both when the row is missing and when nothing changed. Example: id 5 and read
        // true give args ["5","1"]; a row already at 1 is not touched.
        String whereClause = DbBooking.SQL_WHERE_CLAUSE_ROWID
                           + " AND " + Table.COLUMN_NAME_READ + "<>?";
        String[] whereArgs = new String[] {
                Long.toString(id),
                Integer.toString(read ? 1 : 0)
        };
        return updateUniqueBooking(db, values, whereClause, whereArgs);
    }

    /**
     * Update value of arrivalNotified for Booking in db. It will not update entity if current value of 'arrivalNotified' matches {@code arrivalNotified}.
     * @param id
     *          identifies a Booking uniquely as per Column {@code _ID}
     * @param arrivalNotified
     *          new value of 'arrivalNotified'
     * @return number of rows updated.
     */
    static int setBookingArrivalNotified(
            SQLiteDatabase db,
            long id,
            boolean arrivalNotified
    ) throws SQLException {
        ContentValues values = new ContentValues();
        values.put(Table.COLUMN_NAME_ARRIVAL_NOTIFIED, arrivalNotified ? 1 : 0);
        // Same no-change filter as setBookingRead, applied to arrivalNotified, so 0 is returned
        // when the flag already has the requested value.
        String whereClause = DbBooking.SQL_WHERE_CLAUSE_ROWID
                + " AND " + Table.COLUMN_NAME_ARRIVAL_NOTIFIED + "<>?";
        String[] whereArgs = new String[] {
                Long.toString(id),
                Integer.toString(arrivalNotified ? 1 : 0)
        };
        return updateUniqueBooking(db, values, whereClause, whereArgs);
    }

    /**
     * Update value of rating for Booking in db.
     * @param id
     *          identifies a Booking uniquely as per Column {@code _ID}
     * @param rating
     * @return number of rows updated.
     */
    static int setBookingRating(
            SQLiteDatabase db,
            long id,
            Rating rating
    ) throws SQLException {
        ContentValues values = new ContentValues();
        // rating must be non-null. All four columns are overwritten together from one Rating,
        // which keeps readBooking's assumption that a set ratingTime comes with the other rating
        // columns.
        values.put(Table.COLUMN_NAME_RATING_TIME, rating.getRatingTime());
        values.put(Table.COLUMN_NAME_RATING_DRIVER, rating.getRatingDriver());
        values.put(Table.COLUMN_NAME_RATING_VEHICLE, rating.getRatingVehicle());
        values.put(Table.COLUMN_NAME_RATING_COMMENT, rating.getComment());
        String whereClause = DbBooking.SQL_WHERE_CLAUSE_ROWID;
        String[] whereArgs = new String[] {
                Long.toString(id)
        };
        return updateUniqueBooking(db, values, whereClause, whereArgs);
    }

    /**
     * Sets value of "deletedTime" for the identified booking
     * @param id
     * @param deletedTimestamp
     * @return number of rows updated in DB
     */
    static int setBookingDeletedTime(
            SQLiteDatabase db,
            long id,
            long deletedTimestamp
    ) throws SQLException {
        ContentValues values = new ContentValues();
        // Marks the booking deleted without removing it. getAllBookings and
        // getAllBookingsWithMessage skip it when includeDeleted is false, getBooking still returns
        // it, and purgeDeletedBookingsWithMessages removes it once deletedTime falls before its
        // cutoff. Calling again overwrites the earlier time.
        values.put(Table.COLUMN_NAME_DELETED_TIME, deletedTimestamp);
        String whereClause = DbBooking.SQL_WHERE_CLAUSE_ROWID;
        String[] whereArgs = new String[] {
                Long.toString(id)
        };
        return updateUniqueBooking(db, values, whereClause, whereArgs);
    }


    /**
     * Marks the Booking in db as cancelled by the client.
     * @param id
     *          identifies a Booking uniquely as per Column {@code _ID}
     * @return number of rows updated.
     */
    static int setBookingCancelledByClient(
            SQLiteDatabase db,
            long id
    ) throws SQLException {
        ContentValues values = new ContentValues();
        // Sets the flag unconditionally, so unlike setBookingRead it reports 1 even when the
        // booking was already cancelled; this method never sets it back to 0.
        values.put(Table.COLUMN_NAME_CLIENT_CANCELLED, 1);
        String whereClause = DbBooking.SQL_WHERE_CLAUSE_ROWID;
        String[] whereArgs = new String[] {
                Long.toString(id)
        };
        return updateUniqueBooking(db, values, whereClause, whereArgs);
    }

    /* * *
     * IMPORTER
     */
    static void importBookings(
            SQLiteDatabase db,
            Collection<Booking> bookings
    ) throws SQLException, BeanCodecException {
        // One transaction covers the whole import. replaceOnConflict is false, so a booking whose
        // triple is already stored throws and rolls back every insert made so far.
        db.beginTransaction();
        try {
            for(Booking b : bookings) {
                // Imported rows get fresh _id values. A timeCreated of 0 is stored as a NULL
                // createdTime, and deletedTime starts NULL for every row, since addBooking does
                // not take a deletion time.
                addBooking(
                        db,
                        b.getRequestMessageId(), b.getServerId(), b.getFleetId(), b.getBookingId(),
                        b.getTimeCreated() == 0 ? null : Long.valueOf(b.getTimeCreated()),
                        b.getBooking(), b.getPickupAddressSource(), b.getDestinationAddressSource(),
                        b.getStatusStr(), b.getStatusServerMessageTime(),
                        b.getFleetName(), b.getFleetTimeZoneId(), b.getFleetPhoneNumber(),
                        b.isClientCancelled(), b.isRead(),
                        b.getRating(), b.isArrivalNotified(),
                        false
                );
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each row with serverId 0, copies a serverId from a message with the same bookingId and
     * fleetId. LIMIT 1 without ORDER BY takes whichever message SQLite returns first when several
     * match. The EXISTS guard limits the update to rows that have such a message, because the
     * scalar subquery yields NULL otherwise and serverId is NOT NULL. A new serverId that
     * duplicates an existing triple makes the statement fail under the unique index.
     */
    protected static int replaceBookingZeroServerIdWithMessageServerId(SQLiteDatabase db) {
        db.execSQL("UPDATE booking11 " +
                "SET serverId=" +
                "(" +
                " SELECT serverId FROM message WHERE " +
                "booking11.bookingId=message.bookingId AND " +
                "booking11.fleetId=message.fleetId " +
                "LIMIT 1" +
                ") WHERE " +
                "serverId=0 AND " +
                "EXISTS " +
                "(" +
                " SELECT serverId FROM message WHERE " +
                "booking11.bookingId=message.bookingId AND " +
                "booking11.fleetId=message.fleetId " +
                "LIMIT 1" +
                ")");
        // execSQL returns no count, so SELECT CHANGES() reads the number of rows the UPDATE just
        // changed. It has to follow the UPDATE directly, since any later change statement would
        // replace the count.
        SQLiteStatement stmt = db.compileStatement("SELECT CHANGES()");
        try {
            return (int) stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes messages received before deleteAllBeforeTime that have no booking with exactly the
     * same serverId, fleetId and bookingId, and returns how many were removed. A message with
     * serverId 7 whose booking row still has serverId 0 finds no match, so it is deleted if it is
     * old enough.
     */
    static int deleteMessagesWithoutBooking(SQLiteDatabase db, long deleteAllBeforeTime) {
        return db.delete("message",
                "receivedTime<?" +
                        "AND NOT EXISTS " +
                        "(" +
                        " SELECT serverId FROM booking11 WHERE " +
                        "booking11.bookingId=message.bookingId AND " +
                        "booking11.fleetId=message.fleetId AND " +
                        "booking11.serverId=message.serverId " +
                        "LIMIT 1" +
                        ")",
                new String[]{Long.toString(deleteAllBeforeTime)});
    }

    /**
     * Clears deletedTime on every booking, restoring all marked bookings. Returns the number of
     * rows updated, which is the table's row count.
     */
    static int clearBookingsDeletedTimes(SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.putNull(Table.COLUMN_NAME_DELETED_TIME);
        return db.update(Table.TABLE_NAME, values, null, null);
    }
}
