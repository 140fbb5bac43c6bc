/*
 * Keeps driver notes in a SQLite table where each note is either a default or one the customer
 * wrote. Each note has an insert time that identifies it and a last used time that orders the
 * list. addDriverNote sets both times to the same value, recordDriverNoteLastUsedTimestamp moves
 * the last used time by text, and getAllDriverNotes reads notes back most recent use first.
 * replaceDefaultDriverNotes swaps the whole default set inside a transaction, reusing
 * addDriverNote for each insert.
 */
package com.ralratia.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.ralratia.lib.core.data.DriverNote;

import java.util.Collection;

/**
 * Storage for notes to the driver. A note is known by its insert time.
 */
final class DbDriverNote {

    static DriverNote addDriverNote(SQLiteDatabase db, boolean isDefaultNote, long insertTime, String text) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_DEFAULT, isDefaultNote ? 1 : 0);
        cv.put(Table.COLUMN_NAME_INSERT_TIME, insertTime);
        // A new note starts with last used equal to insert time, so it sorts by when it was added
        // until it is used.
        cv.put(Table.COLUMN_NAME_LAST_USED_TIME, insertTime);
        cv.put(Table.COLUMN_NAME_TEXT, text);
        // insertOrThrow raises SQLException on failure, such as a null text against the NOT NULL
        // column.
        long rowid = db.insertOrThrow(Table.TABLE_NAME, null, cv);
        return new DriverNote(rowid, isDefaultNote, insertTime, insertTime, text);
    }

    static int deleteDriverNote(SQLiteDatabase db, long insertTime) throws SQLException {
        // Every note with that insert time is deleted, and the count of removed rows is returned.
        return db.delete(Table.TABLE_NAME, Table.COLUMN_NAME_INSERT_TIME + "=?", new String[]{Long.toString(insertTime)});
    }

    /**
     * Sets the last used time of every note with this text.
     */
    static int recordDriverNoteLastUsedTimestamp(SQLiteDatabase db, long timestamp, String text) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put(Table.COLUMN_NAME_LAST_USED_TIME, timestamp);
        // Matching is by exact text, and the result is the number of notes changed, 0 when none
        // has this text.
        return db.update(Table.TABLE_NAME, cv, Table.COLUMN_NAME_TEXT + "=?", new String[]{text});
    }

    /**
     * Appends every note to out, most recently used first.
     */
    static void getAllDriverNotes(SQLiteDatabase db, Collection<DriverNote> out) throws SQLException {
        Cursor c = db.query(Table.TABLE_NAME, Table.COLUMNS_ALL, null, null, null, null,
                Table.COLUMN_NAME_LAST_USED_TIME + " DESC");
        try {
            // An empty table leaves out unchanged, and the cursor is closed in finally even if
            // building a note throws.
            for (boolean res = c.moveToFirst(); res; res = c.moveToNext()) {
                out.add(new DriverNote(
                        c.getLong(c.getColumnIndexOrThrow(Table._ID)),
                        c.getInt(c.getColumnIndexOrThrow(Table.COLUMN_NAME_DEFAULT)) != 0,
                        c.getLong(c.getColumnIndexOrThrow(Table.COLUMN_NAME_INSERT_TIME)),
                        c.getLong(c.getColumnIndexOrThrow(Table.COLUMN_NAME_LAST_USED_TIME)),
                        c.getString(c.getColumnIndexOrThrow(Table.COLUMN_NAME_TEXT))));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the default notes with the given texts in one transaction; the customer's own
     * notes stay.
     */
    static void replaceDefaultDriverNotes(SQLiteDatabase db, String[] texts, long insertTime) throws SQLException {
        db.beginTransaction();
        try {
            // Deleting only rows whose flag is stored as 1 leaves every note saved with flag 0 in
            // place.
            db.delete(Table.TABLE_NAME, Table.COLUMN_NAME_DEFAULT + "=1", null);
            for (int i = 0; i < texts.length; i++) {
                // Subtracting i gives each default note its own insert and last used time, in the
                // given order: insertTime 5000 with three texts yields 5000, 4999 and 4998.
                // getAllDriverNotes then lists texts[0] first among them, and each can be deleted
                // on its own.
                addDriverNote(db, true, insertTime - i, texts[i]);
            }
            db.setTransactionSuccessful();
        } finally {
            // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back, so the old default notes remain.
            db.endTransaction();
        }
    }

    static abstract class Table extends TableV6 {
    }

    static abstract class TableV6 implements BaseColumns {
        public static final String TABLE_NAME = "driverNote";

        public static final String COLUMN_NAME_DEFAULT = "isDefault";
        public static final String COLUMN_NAME_INSERT_TIME = "insertTime";
        public static final String COLUMN_NAME_LAST_USED_TIME = "lastUsedTime";
        public static final String COLUMN_NAME_TEXT = "text";

        public static final String[] COLUMNS_ALL = {
                _ID,
                COLUMN_NAME_DEFAULT,
                COLUMN_NAME_INSERT_TIME,
                COLUMN_NAME_LAST_USED_TIME,
                COLUMN_NAME_TEXT,
        };

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY,"
                        + COLUMN_NAME_DEFAULT + " " + DB.Types.BOOLEAN + " NOT NULL,"
                        + COLUMN_NAME_INSERT_TIME + " " + DB.Types.TIMESTAMP + " NOT NULL,"
                        + COLUMN_NAME_LAST_USED_TIME + " " + DB.Types.TIMESTAMP + " NOT NULL,"
                        + COLUMN_NAME_TEXT + " " + DB.Types.DRIVER_NOTE_TEXT + " NOT NULL"
                        + ")";

        static void create(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }
}
