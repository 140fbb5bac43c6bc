/*
 * Stores payment charge status responses as JSON text in SQLite, one row per saved response, keyed
 * by booking id. addPaymentDetails appends rows. The two getters read rows back newest first:
 * either the single newest row across all bookings or every row of one booking.
 * removePaymentDetails clears a booking's rows, and Table points at the TableV1 layout that each
 * method uses.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.core.data.DataStoreException;

import java.util.ArrayList;
import java.util.List;

final class DbPaymentDetails {

    static long addPaymentDetails(final SQLiteDatabase db,
                                  final PPaymentChargeStatusResponse paymentDetails) throws SQLException, DataStoreException {
        // The booking id is turned into text, and the column's INTEGER affinity makes SQLite store
        // numeric text such as 1234 as the integer 1234.
        final String bookingId = "" + paymentDetails.getPaymentDetails().getBookingId();
        final String json = paymentDetails.toJSONString();

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_BOOKING_ID, bookingId);
        cv.put(Table.COLUMN_NAME_JSON, json);
        return db.insertOrThrow(Table.TABLE_NAME, null, cv);
    }

    /**
     * Returns the row with the highest _ID across all bookings, that is the last one inserted, or
     * null when the table is empty.
     */
    static PPaymentChargeStatusResponse getLatestPaymentDetails(final SQLiteDatabase db) throws SQLException {
        PPaymentChargeStatusResponse paymentDetails = null;
        final Cursor cursor = db.query(Table.TABLE_NAME,
                Table.COLUMNS_ALL,
                null,
                null,
                null,
                null,
                Table._ID + " DESC");
        try {
            if (cursor.moveToFirst()) {
                final int json_idx = cursor.getColumnIndex(Table.COLUMN_NAME_JSON);
                paymentDetails = PPaymentChargeStatusResponse.fromJSONString(cursor.getString(json_idx));
            }
        } finally {
            cursor.close();
        }
        return paymentDetails;
    }

    static List<PPaymentChargeStatusResponse> getPaymentDetails(final long bookingId,
                                                                final SQLiteDatabase db)
            throws SQLException {
        List<PPaymentChargeStatusResponse> results = new ArrayList<>();
        // Bound as text against the INTEGER column; SQLite applies numeric affinity to the bound
        // value in the comparison, so the text 1234 matches a stored 1234.
        final String[] whereArgs = {Long.toString(bookingId)};
        final Cursor cursor = db.query(Table.TABLE_NAME,
                Table.COLUMNS_ALL,
                Table.COLUMN_NAME_BOOKING_ID + "=?",
                whereArgs,
                null,
                null,
                Table._ID + " DESC");
        try {
            // The column index does not depend on cursor position, so it is looked up once before
            // the loop.
            final int json_idx = cursor.getColumnIndex(Table.COLUMN_NAME_JSON);
            for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                PPaymentChargeStatusResponse details =
                        PPaymentChargeStatusResponse.fromJSONString(cursor.getString(json_idx));
                // Rows whose JSON yields null are skipped, so the list can be shorter than the row
                // count; with no matching rows it is empty rather than null.
                if (details != null) {
                    results.add(details);
                }
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * Deletes inside a transaction; a booking with no rows leaves the table unchanged.
     */
    static void removePaymentDetails(final long bookingId,
                                     final SQLiteDatabase db) throws SQLException {
        final String[] whereArgs = {Long.toString(bookingId)};

        db.beginTransaction();
        try {
            // Every stored row of the booking goes: addPaymentDetails keeps one per status.
            db.delete(Table.TABLE_NAME,
                    Table.COLUMN_NAME_BOOKING_ID + "=?",
                    whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Schema version 1: an id, the booking id and the full JSON response, with both data columns
     * NOT NULL.
     */
    abstract static class TableV1 implements BaseColumns {

        public static final String TABLE_NAME = "paymentDetails";

        public static final String COLUMN_NAME_BOOKING_ID = "bookingid";
        public static final String COLUMN_NAME_JSON = "json";

        public static final String[] COLUMNS_ALL = {_ID,
                COLUMN_NAME_BOOKING_ID, COLUMN_NAME_JSON};

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_BOOKING_ID + " INTEGER NOT NULL," +
                        COLUMN_NAME_JSON + " TEXT NOT NULL)";

        static void create(final SQLiteDatabase db) {
            // create local table
            db.execSQL(SQL_CREATE_TABLE);
        }
    }


    /**
     * Alias for the current layout used by every method above.
     */
    abstract static class Table extends TableV1 {
    }

}
