package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.core.data.DataStoreException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/*package*/ final class DbCreditCards {

    /**
     * Qualified with the table name. Used by getWhereId to match on the fingerprint column.
     */
    static final String SQL_WHERE_CLAUSE_FINGERPRINT = Table.TABLE_NAME + "." + Table.COLUMN_NAME_ID + "=?";


    /**
     * Help class to pass around the existing where clause 'ready prepared' with the ID and its value
     * @see DbCreditCards#getWhereId(PCreditCardDetails)
     */
    private static class WhereId {
        private final String whereClause;
        private final String[] whereArgs;

        public WhereId(String whereClause, String[] whereArgs) {
            this.whereClause = whereClause;
            this.whereArgs = whereArgs;
        }
    }



    /**
     * The card's fingerprint goes in the text id column. The return value is the new _ID. The
     * schema has no unique constraint on fingerprint, so adding the same card twice stores two
     * rows. A null fingerprint or JSON breaks NOT NULL and throws.
     */
    static long addCreditCard(SQLiteDatabase db, PCreditCardDetails card)
            throws SQLException, DataStoreException
    {

        String id = card.getFingerprint();
        String json = card.toJSONString();

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_ID, id);
        cv.put(Table.COLUMN_NAME_JSON, json);

        //add the row and return the _ID
        long objectId = db.insertOrThrow(Table.TABLE_NAME, null, cv);
        return objectId;
    }

    /**
     * Rewrites every row whose fingerprint matches the card's. Returns the number of rows changed,
     * not a row id. 0 means no such card was stored, and nothing is inserted.
     */
    static long updateCreditCard(SQLiteDatabase db, PCreditCardDetails card)
            throws SQLException, DataStoreException
    {

        String id = card.getFingerprint();
        String json = card.toJSONString();

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_ID, id);
        cv.put(Table.COLUMN_NAME_JSON, json);

        WhereId whereId = getWhereId(card);
        return db.update(Table.TABLE_NAME, cv, whereId.whereClause, whereId.whereArgs);
    }


    /**
     * Zero matches is not an error. If more than one row matches, the throw skips
     * setTransactionSuccessful, so the delete is rolled back and every duplicate stays.
     */
    static void deleteCreditCard(SQLiteDatabase db, String id)
            throws SQLException
    {
        String[] whereArgs = new String[]{id};

        db.beginTransaction();
        try {
            int numOfRows = db.delete(Table.TABLE_NAME, Table.COLUMN_NAME_ID + "=?", whereArgs);
            if (numOfRows > 1) {
                throw new SQLiteAbortException("CreditCard Row delete affected more than ONE row! rolled back.");
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns all cards, newest _ID first. An empty table gives an empty list, never null.
     */
    static List<PCreditCardDetails> getAllCreditCards(SQLiteDatabase db)
            throws SQLException, DataStoreException
    {

        final List<PCreditCardDetails> result = new ArrayList<>();

        final String ORDER_BY = Table._ID + " DESC";
        Cursor cursor = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, null, null, null, null, ORDER_BY);
        try {
            for (boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
                String json = cursor.getString(cursor.getColumnIndex(Table.COLUMN_NAME_JSON));

                PCreditCardDetails card = PCreditCardDetails.fromJSONString(json);

                result.add(card);
            }

            return result;

        } finally {
            cursor.close();
        }
    }


    /**
     * Ordered by _ID DESC, so if a fingerprint was stored twice the most recently added row is
     * returned. Returns null when none match.
     */
    static PCreditCardDetails getCreditCard(SQLiteDatabase db, String id)
            throws SQLException, DataStoreException
    {
        final String WHERE_CLAUSE = Table.COLUMN_NAME_ID + "=?";
        final String[] SELECTION_ARGS = new String[]{id};
        final String ORDER_BY = Table._ID + " DESC";

        Cursor cursor = db.query(
                Table.TABLE_NAME, Table.COLUMNS_ALL,
                WHERE_CLAUSE, SELECTION_ARGS,
                null, null, ORDER_BY);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            String json =cursor.getString(cursor.getColumnIndex(Table.COLUMN_NAME_JSON));

            PCreditCardDetails card =PCreditCardDetails.fromJSONString(json);

            return card;

        } finally {
            cursor.close();
        }
    }

    private static WhereId getWhereId(PCreditCardDetails card) {
        final String whereClause = SQL_WHERE_CLAUSE_FINGERPRINT;
        final String whereArgValue = card.getFingerprint();
        final String[] whereArgs = new String[]{whereArgValue};
        return new WhereId(whereClause, whereArgs);
    }

    /**
     * Queries go through Table, so changing its parent switches every card query to that version.
     */
    abstract static class Table extends TableV11 {
    }

    /**
     * Its name differs from TableV1's, so it can coexist with the renamed V1 table during
     * migration.
     */
    static abstract class TableV11 implements BaseColumns {
        public static final String TABLE_NAME = "creditCards11";

        public static final String COLUMN_NAME_ID = "fingerprint";
        public static final String COLUMN_NAME_JSON = "json";

        public static final String[] COLUMNS_ALL = new String[]{
                _ID,
                COLUMN_NAME_ID,
                COLUMN_NAME_JSON,
        };


        /**
         * WARNING: any column added here will only exists if a table is create from scratch.
         * But this will NOT change if there is an upgrade needed for this Table.
         * So if this table has an upgrade on it - DO NOT DO IT here! - write a new Table - use a new name here
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_ID + " TEXT NOT NULL,"
                        + COLUMN_NAME_JSON + " TEXT NOT NULL"
                        + ")";


        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }


        /**
         * Moves V1 cards into the creditCards11 table in one transaction. The rename has to happen
         * before getOldCreditCards runs, since that method reads from the renamed table.
         */
        static void upgradeFromV1(SQLiteDatabase db) {
            db.beginTransaction();
            try {

                //if the V1 table exists, move it aside before creating the new table
                if (DbUtils.tableExists(TableV1.TABLE_NAME, db)) {
                    //rename Table
                    final String SQL_RENAME_TABLE =
                            "ALTER TABLE " + TableV1.TABLE_NAME + " RENAME TO " + TableV1.TABLE_NAME_OLD;
                    db.execSQL(SQL_RENAME_TABLE);
                }

                create(db);

                //get the old creditcards and transfer them to the new lot
                try {
                    // getOldCreditCards catches its own failures and returns only the cards read
                    // so far. After the drop below, any card not read before a failure is no
                    // longer in the database.
                    List<PCreditCardDetails> oldCards = getOldCreditCards(db);
                    for (PCreditCardDetails card : oldCards) {
                        // The new rows are keyed by each card's fingerprint, not by the V1
                        // providerid column.
                        DbCreditCards.addCreditCard(db, card);
                    }

                } catch (DataStoreException ex) {
                    Timber.w(ex, "Failed to convert old credit cards");
                }

                //delete the old table
                final String SQL_DROP_TABLE =
                        "DROP TABLE IF EXISTS " + TableV1.TABLE_NAME_OLD;
                db.execSQL(SQL_DROP_TABLE);

                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }

        /**
         * Reads from TableV1.TABLE_NAME_OLD, so it only works after upgradeFromV1 has renamed the
         * V1 table. Any exception is logged, and the partial list is returned instead of thrown.
         */
        static List<PCreditCardDetails> getOldCreditCards(SQLiteDatabase db)
                throws SQLException, DataStoreException
        {
            Cursor cursor = null;
            List<PCreditCardDetails> results = new ArrayList<PCreditCardDetails>();
            try {
                final String ORDER_BY = TableV1._ID + " DESC";
                cursor = db.query(TableV1.TABLE_NAME_OLD, TableV1.COLUMNS_ALL, null, null, null, null, ORDER_BY);
                for (boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex(TableV1.COLUMN_NAME_JSON));

                    PCreditCardDetails card = PCreditCardDetails.fromJSONString(json);

                    results.add(card);
                }
            } catch (Exception ex) {
                Timber.e(ex, "Cannot migrate old credit cards");

            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return results;
        }
    }

    /**
     * TODO: Dont like this way of writing creating and upgrading tables. is actually created and updated
     * TODO: it would be much cleaner to do all that in the actual DB class. Put into method. Modify method.
     * TODO: and inside the method always upgrade all the way.
     */
    static abstract class TableV1 implements BaseColumns {
        public static final String TABLE_NAME = "creditCards";
        public static final String TABLE_NAME_OLD = "creditCards1";

        public static final String COLUMN_NAME_ID = "providerid";   //text
        public static final String COLUMN_NAME_JSON = "json";       //text

        public static final String[] COLUMNS_ALL = new String[]{
                _ID,
                COLUMN_NAME_ID,
                COLUMN_NAME_JSON,
        };


        /**
         * WARNING: any column added here will only exists if a table is create from scratch.
         * But this will NOT change if there is an upgrade needed for this Table.
         * So if this table has an upgrade on it - DO NOT DO IT here! - write a new Table - use a new name here
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_ID + " TEXT NOT NULL,"
                        + COLUMN_NAME_JSON + " TEXT NOT NULL"
                        + ")";


        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }
}
