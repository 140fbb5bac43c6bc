/*
 * Persists favourite addresses in SQLite and carries the table's schema history. The top-level
 * static methods insert, update, delete and read rows of the current schema through the Table
 * alias. Each row stores the address as JSON text, its type as the enum constant name, and an
 * optional label. The nested TableV3, TableV6, TableV11 and TableV12 classes each hold one schema
 * version. Their upgrade methods, called in version order by the open helper, rename the previous
 * table, create the new one and copy rows across inside a transaction.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressSource;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.codec.BeanCodecException;
import com.ralratia.lib.codec.json.PItemJsonCodec;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.data.LegacyFavouriteAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static-only holder; every method works on an SQLiteDatabase supplied by the caller, which owns
 * opening and closing it.
 */
final class DbFavouriteAddress {

    /**
     * Returns the new row id from insertOrThrow, which throws SQLException instead of returning -1
     * when the insert fails; the id is not written back into favAddress.
     */
    static long addFavouriteAddress(final SQLiteDatabase db,
                                    final FavouriteAddress favAddress) throws SQLException, DataStoreException {
        final String address;
        try {
            // Encoding runs before any database work, so a codec failure leaves the table
            // untouched and surfaces as DataStoreException.
            address = PItemJsonCodec.ADDRESS.encode(favAddress.getAddress());
        } catch (BeanCodecException err) {
            throw new DataStoreException(err);
        }

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_ADDRESS, address);
        // readFavouriteAddress turns this text back with Type.valueOf, so the stored string must
        // equal the constant's name or later reads of the row fail.
        cv.put(Table.COLUMN_ADDRESS_TYPE, favAddress.getType().toString());
        // The label may be null; it is the only nullable column in the V12 schema.
        cv.put(Table.COLUMN_LABEL, favAddress.getLabel());
        return db.insertOrThrow(Table.TABLE_NAME, null, cv);
    }

    /**
     * Replaces address, type and label of the row whose _ID equals rowid and returns the affected
     * count, which is 0 when no such row exists.
     */
    static int updateFavouriteAddress(final SQLiteDatabase db,
                                      final long rowid,
                                      final FavouriteAddress favAddress) throws SQLException, DataStoreException {
        final String address;
        try {
            address = PItemJsonCodec.ADDRESS.encode(favAddress.getAddress());
        } catch (BeanCodecException err) {
            throw new DataStoreException(err);
        }
        final String[] whereArgs = {Long.toString(rowid)};

        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_ADDRESS, address);
        cv.put(Table.COLUMN_ADDRESS_TYPE, favAddress.getType().toString());
        cv.put(Table.COLUMN_LABEL, favAddress.getLabel());

        // If the guard below throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the update back before the exception propagates.
        db.beginTransaction();
        int affected;
        try {
            affected = db.update(Table.TABLE_NAME,
                    cv,
                    Table._ID + "=?",
                    whereArgs);
            if (affected > 1) {
                throw new SQLiteAbortException("LegacyFavouriteAddress Row update affected more " +
                        "than ONE row! rolled back.");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return affected;
    }

    /**
     * Deletes by _ID with the same one-row guard and rollback as updateFavouriteAddress; returns 0
     * for an unknown id.
     */
    static int deleteFavouriteAddress(final SQLiteDatabase db,
                                      final long id) throws SQLException {
        final String[] whereArgs = {Long.toString(id)};
        db.beginTransaction();
        int affected;
        try {
            affected = db.delete(Table.TABLE_NAME,
                    Table._ID + "=?",
                    whereArgs);
            if (affected > 1) {
                throw new SQLiteAbortException("LegacyFavouriteAddress Row delete affected more than ONE row! rolled back.");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return affected;
    }

    /**
     * Appends to the caller's collection rather than returning a new one. If a row fails to
     * decode, the DataStoreException ends the loop and the rows added before it stay in results.
     */
    static void getAllFavouriteAddresses(final SQLiteDatabase db,
                                         final Collection<FavouriteAddress> results) throws SQLException, DataStoreException {
        final Cursor cursor = db.query(Table.TABLE_NAME,
                Table.COLUMNS_ALL,
                null,
                null,
                null,
                null,
		Table.COLUMN_ADDRESS_TYPE + " DESC");
        try {
            // moveToFirst returns false on an empty table, so the body never runs and results is
            // left unchanged.
            for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                FavouriteAddress cVal = readFavouriteAddress(cursor);
                results.add(cVal);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps the cursor's current row to a FavouriteAddress; the cursor must sit on a row and
     * include all four current columns.
     */
    static FavouriteAddress readFavouriteAddress(final Cursor c) throws DataStoreException {
        final int id_idx = c.getColumnIndex(Table._ID);
        final int address_idx = c.getColumnIndex(Table.COLUMN_NAME_ADDRESS);
        final int address_type_idx = c.getColumnIndex(Table.COLUMN_ADDRESS_TYPE);
        final int label_idx = c.getColumnIndex(Table.COLUMN_LABEL);

        final String saddress = c.getString(address_idx);
        PPhoneAddress addr = new PPhoneAddress();
        try {
            // Parsed with JSONObject rather than the codec so the raw object stays available for
            // the legacy field lookup below.
            JSONObject jsonObject = new JSONObject(saddress);
            addr.readObject(jsonObject);

            // Older stored objects kept the googleMapsReference property as its own top-level field
            // rather than it being part of the embedded JSON.
            if (addr.getAddressReference() != null &&
              addr.getAddressReference().getAddressSource() == PAddressSource.GoogleMaps &&
              addr.getAddressReference().getGoogleMapsReference().getReference().isEmpty()) {
                // getString throws JSONException when the key is absent, so a GoogleMaps row with
                // an empty reference and no top-level field fails with DataStoreException.
                String gmapsReference = jsonObject.getString("googleMapsReference");
                addr.getAddressReference().getGoogleMapsReference().setGoogleMapsReference(gmapsReference);
            }
        } catch (JSONException e) {
            throw new DataStoreException(e);
        }

        FavouriteAddress.Type favAddrType;
        String label;
        try {
            // valueOf throws IllegalArgumentException for a name that is not a Type constant,
            // which is rethrown as DataStoreException.
            favAddrType = FavouriteAddress.Type.valueOf(c.getString(address_type_idx));
            label = c.getString(label_idx);
        } catch (IllegalArgumentException e) {
            throw new DataStoreException(e);
        }

        return new FavouriteAddress(c.getInt(id_idx),
                addr,
                favAddrType,
                label);
    }

    /**
     * Current schema: the V11 columns plus a nullable label. Table extends this class, so the CRUD
     * methods above read and write this layout.
     */
    abstract static class TableV12 implements BaseColumns {

        public static final String TABLE_NAME = "favouriteAddress12";

        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_ADDRESS_TYPE = "addressType";
        public static final String COLUMN_LABEL = "label";

        public static final String[] COLUMNS_ALL = {_ID,
                COLUMN_NAME_ADDRESS,
                COLUMN_ADDRESS_TYPE,
                COLUMN_LABEL};

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_ADDRESS + " TEXT NOT NULL," +
                        COLUMN_ADDRESS_TYPE + " TEXT NOT NULL," +
                        COLUMN_LABEL + " TEXT)";

        static void create(final SQLiteDatabase db) {
            // create local table
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Migrates favouriteAddress11 into favouriteAddress12 in one transaction. Any SQLException
         * leaves the transaction unmarked, so the rename, create and copy all roll back and the
         * V11 table stays as it was.
         */
        static void upgradeFromV11(final SQLiteDatabase db) {
            db.beginTransaction();
            try {

                db.execSQL("ALTER TABLE " + DbFavouriteAddress.TableV11.TABLE_NAME +
                        " RENAME TO " + DbFavouriteAddress.TableV11.TABLE_NAME_OLD);
                create(db);

                String destCols = DB.listColumns(
                        DbFavouriteAddress.TableV11.COLUMNS_ALL);

                // existing rows get an empty label
                String srcCols = DB.listColumns(DbFavouriteAddress.TableV11.COLUMNS_ALL) +
                        ", " + "''";
                // If DB.listColumns joins names with commas, this gives INSERT INTO
                // favouriteAddress12(_id, address, addressType, label)SELECT ALL _id, address,
                // addressType, '' FROM favouriteAddress11_old. Copying _id keeps each row's id.
                String sql = "INSERT INTO " + TABLE_NAME +
                                "(" + destCols + ", " + COLUMN_LABEL + ")" +
                                "SELECT ALL" + " " + srcCols + " " +
                                "FROM " + DbFavouriteAddress.TableV11.TABLE_NAME_OLD;

                db.execSQL(sql);

                // The old table is dropped only after the copy succeeded, because a failing INSERT
                // throws before this line.
                db.execSQL("DROP TABLE " + DbFavouriteAddress.TableV11.TABLE_NAME_OLD);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Schema at database version 11: the address and a type, without the V6 timestamp or source.
     */
    abstract static class TableV11 implements BaseColumns {

        public static final String TABLE_NAME = "favouriteAddress11";
        public static final String TABLE_NAME_OLD = TABLE_NAME + "_old";

        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_ADDRESS_TYPE = "addressType";

        public static final String[] COLUMNS_ALL = {_ID,
                COLUMN_NAME_ADDRESS,
                COLUMN_ADDRESS_TYPE};

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_ADDRESS + " TEXT NOT NULL," +
                        COLUMN_ADDRESS_TYPE + " TEXT NOT NULL)";

        static void create(final SQLiteDatabase db) {
            // create local table
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Unlike the other upgrades, this one converts rows in Java, decoding each V6 row and
         * re-encoding it. It does not throw for bad rows: failures are logged and the transaction
         * is still committed.
         */
        static void upgradeFromV6(final SQLiteDatabase db) {
            db.beginTransaction();
            try {

                // TableV6.getAllOldFavouriteAddresses reads from TABLE_NAME_OLD, so this rename
                // must run before that call.
                db.execSQL("ALTER TABLE " + TableV6.TABLE_NAME + " RENAME TO " + TableV6.TABLE_NAME_OLD);
                create(db);

                List<LegacyFavouriteAddress> favouriteAddresses = new ArrayList<>();
                boolean allMigrated = true;
                try {
                    // If a row fails to decode, the rows read before it are already in the list
                    // and are still migrated below.
                    TableV6.getAllOldFavouriteAddresses(db, favouriteAddresses);
                } catch (DataStoreException err) {
                    Timber.w(err, "Failed to extract old addresses");
                    allMigrated = false;
                }

                List<FavouriteAddress> newFavouriteAddresses = new ArrayList<>();
                for (LegacyFavouriteAddress faddr : favouriteAddresses) {
                    if (faddr != null) {
                        // Every migrated address becomes a FAVOURITE with no label; the legacy
                        // timestamp and source are not carried over.
                        newFavouriteAddresses.add(new FavouriteAddress(
                                faddr.getRowid(),
                                faddr.getAddress(), FavouriteAddress.Type.FAVOURITE,
                                null));
                    }
                }

                try {
                    for (FavouriteAddress favaddr : newFavouriteAddresses) {
                        final String address = PItemJsonCodec.ADDRESS.encode(favaddr.getAddress());

                        ContentValues cv = new ContentValues();
                        cv.put(TableV11.COLUMN_NAME_ADDRESS, address);
                        cv.put(TableV11.COLUMN_ADDRESS_TYPE, favaddr.getType().toString());
                        // _ID is not set, so SQLite assigns the ids, and rows arrive most recently
                        // used first, in the order getAllOldFavouriteAddresses sorts them.
                        db.insertOrThrow(TableV11.TABLE_NAME, null, cv);
                    }
                } catch (Exception err) {
                    Timber.w(err, "Failed to convert old addresses");
                    allMigrated = false;
                }

                // The old table is dropped only when reading and converting both succeeded above;
                // otherwise it is kept so rows not copied are not lost.
                if (allMigrated) {
                    db.execSQL("DROP TABLE " + TableV6.TABLE_NAME_OLD);
                }

                // Committed even when allMigrated is false, keeping the new table and whatever was
                // copied into it.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Schema used from database version 6 to 10: the V3 columns plus an address source text.
     */
    abstract static class TableV6 implements BaseColumns {

        public static final String TABLE_NAME = "favouriteAddress6";
        public static final String TABLE_NAME_OLD = TABLE_NAME + "_old";

        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_LAST_USED_TIMESTAMP = "lastUsedTimestamp";
        public static final String COLUMN_NAME_ADDRESS_SOURCE = "addressSource";

        public static final String[] COLUMNS_ALL = {_ID,
                COLUMN_NAME_ADDRESS,
                COLUMN_NAME_LAST_USED_TIMESTAMP,
                COLUMN_NAME_ADDRESS_SOURCE};

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_ADDRESS + " TEXT NOT NULL," +
                        COLUMN_NAME_LAST_USED_TIMESTAMP + " INTEGER NOT NULL," +
                        COLUMN_NAME_ADDRESS_SOURCE + " TEXT NOT NULL)";

        static void create(final SQLiteDatabase db) {
            // create local table
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Moves favouriteAddress to favouriteAddress3 and copies every row into favouriteAddress6
         * in one transaction; a failing statement rolls all of it back.
         */
        static void upgradeFromV3(final SQLiteDatabase db) {
            db.beginTransaction();
            try {

                db.execSQL("ALTER TABLE " + TableV3.TABLE_NAME + " RENAME TO " +
                        TableV3.TABLE_NAME_OLD);
                create(db);

                String destCols = DB.listColumns(TableV3.COLUMNS_ALL);

                // V3 has no source column, so every copied row gets the constant text; with
                // comma-joined names the select list is _id, address, lastUsedTimestamp,
                // 'newDbCol:favouriteAddress6'.
                String srcCols = DB.listColumns(TableV3.COLUMNS_ALL) +
                        ", " + "'newDbCol:" + TABLE_NAME + "'";
                String sql = "INSERT INTO " + TABLE_NAME +
                                "(" + destCols + ", " + COLUMN_NAME_ADDRESS_SOURCE + ")" +
                                "SELECT ALL" + " " + srcCols + " " +
                                "FROM " + TableV3.TABLE_NAME_OLD;

                db.execSQL(sql);

                db.execSQL("DROP TABLE " + TableV3.TABLE_NAME_OLD);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Reads the renamed favouriteAddress6_old, not TABLE_NAME, so it only works inside
         * upgradeFromV6 after the rename. Rows are appended newest-used first; a decode failure
         * ends the loop with earlier rows already added.
         */
        static void getAllOldFavouriteAddresses(final SQLiteDatabase db,
                                                final Collection<LegacyFavouriteAddress> results) throws SQLException, DataStoreException {
            final Cursor cursor = db.query(TABLE_NAME_OLD,
                    COLUMNS_ALL,
                    null,
                    null,
                    null,
                    null,
                    DbFavouriteAddress.TableV6.COLUMN_NAME_LAST_USED_TIMESTAMP + " DESC");
            try {
                for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
                    LegacyFavouriteAddress cVal = readFavouriteAddress(cursor);
                    results.add(cVal);
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Decodes the address with the JSON codec and wraps codec errors as DataStoreException;
         * the cursor must sit on a row of the V6 layout.
         */
        static LegacyFavouriteAddress readFavouriteAddress(final Cursor c) throws DataStoreException {
            final int id_idx = c.getColumnIndex(DbFavouriteAddress.TableV6._ID);
            final int address_idx = c.getColumnIndex(DbFavouriteAddress.TableV6.COLUMN_NAME_ADDRESS);
            final int addressTimestamp_idx = c.getColumnIndex(DbFavouriteAddress.TableV6.COLUMN_NAME_LAST_USED_TIMESTAMP);
            final int addressSource_idx = c.getColumnIndex(DbFavouriteAddress.TableV6.COLUMN_NAME_ADDRESS_SOURCE);

            final String saddress = c.getString(address_idx);
            PPhoneAddress addr;
            try {
                addr = PItemJsonCodec.ADDRESS.decode(saddress);
            } catch (BeanCodecException err) {
                throw new DataStoreException(err);
            }

            return new LegacyFavouriteAddress(c.getLong(id_idx),
                    addr,
                    c.getInt(addressTimestamp_idx),
                    c.getString(addressSource_idx));
        }

    }

    /**
     * Original schema, used from database version 3 to 5. TABLE_NAME_OLD is not TABLE_NAME plus a
     * suffix as in later versions, so the renamed table is favouriteAddress3.
     */
    abstract static class TableV3 implements BaseColumns {

        public static final String TABLE_NAME = "favouriteAddress";
        public static final String TABLE_NAME_OLD = "favouriteAddress3";

        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_LAST_USED_TIMESTAMP = "lastUsedTimestamp";

        public static final String[] COLUMNS_ALL = {_ID,
                COLUMN_NAME_ADDRESS,
                COLUMN_NAME_LAST_USED_TIMESTAMP};

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_ADDRESS + " TEXT NOT NULL," +
                        COLUMN_NAME_LAST_USED_TIMESTAMP + " INTEGER NOT NULL)";

        static void create(final SQLiteDatabase db) {
            // create local table
            db.execSQL(SQL_CREATE_TABLE);
        }

    }



    /**
     * Alias for the current schema; pointing it at another version class switches every CRUD
     * method above to that layout.
     */
    abstract static class Table extends TableV12 {

    }
}
