/*
 * Holds helpers for the app's SQLite database. These are the column type names used in table
 * definitions, file level delete, backup and restore of the database, and builders for SQL
 * fragments. All three file operations go through closeDbAndGetFile. It opens the database so its
 * file exists, takes the path, closes the helper and returns the file, so every copy or delete
 * works on a closed file. DbOpenHelper.backupPath is where backups are written and where restores
 * read from.
 */
package com.ralratia.lib.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DB {

    /**
     * SQLite column types grouped by purpose; booleans, timestamps and ids are stored as INTEGER,
     * and several names are aliases of TEXT.
     */
    interface Types {
        String BOOKING_JSON = "TEXT";
        String BOOKING_ID = "INTEGER";

        String TEXT = "TEXT";
        String BOOLEAN = "INTEGER";
        String TIMESTAMP = "INTEGER";

        String MESSAGEID = "INTEGER";
        String MESSAGE_SENDER = TEXT;
        String MESSAGE_TEXT = TEXT;

        String SERVER_ID = "INTEGER";
        String BOOKING_STATUS = TEXT;
        String FLEET_ID="INTEGER";
        String FLEET_NAME = TEXT;
        String TIMEZONE_NAME = TEXT;
        String PHONE_NUMBER = TEXT;
        String UNIXTIME = "INTEGER";

        String DRIVER_NOTE_TEXT = TEXT;

        String RATING_STARS = "INTEGER";
        String RATING_COMMENT = TEXT;

        String ADDRESS_JSON = TEXT;
        String ADDRESS_SOURCE = TEXT;
        String ADDRESS_TYPE = TEXT;
    }

    static File closeDbAndGetFile(DbOpenHelper dbOpenHelper) throws SQLiteException, IOException {
        // Opening the database makes sure it exists before it is closed and its file is looked up
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        String dbPath = db.getPath();
        // Closing here means the copy or delete that follows does not run while the helper still
        // holds the database open.
        dbOpenHelper.close();

        File oldFile = new File(dbPath);
        // A missing file is raised as IOException rather than handing the callers a file they
        // would then fail on.
        if (!oldFile.exists()) {
            throw new IOException("File does not exists: " + oldFile.getAbsolutePath());
        }

        return oldFile;
    }

    static void deleteDatabase(DbOpenHelper dbOpenHelper) throws SQLiteException, IOException {
        File oldDbFile = closeDbAndGetFile(dbOpenHelper);

        // File.delete signals failure by returning false instead of throwing, so that case is
        // turned into an IOException here.
        if(!oldDbFile.delete()) {
            throw new IOException("Failed to delete file: " + oldDbFile.getAbsolutePath());
        }
    }

    static void backupDatabase(DbOpenHelper dbOpenHelper) throws SQLiteException, IOException {
        File oldDbFile = closeDbAndGetFile(dbOpenHelper);

        File backup = new File(dbOpenHelper.backupPath);
        copyFile(oldDbFile, backup);
    }

    static void restoreDatabase(DbOpenHelper dbOpenHelper) throws SQLiteException, IOException {
        File oldDbFile = closeDbAndGetFile(dbOpenHelper);

        File backup = new File(dbOpenHelper.backupPath);
        // Source and target are swapped relative to backupDatabase. If no backup file exists,
        // FileInputStream throws before the live file is opened, so the live file is left as it
        // was.
        copyFile(backup, oldDbFile);
    }

    /**
     * Copies src into dst, truncating dst if it already exists; each stream is closed in its own
     * finally block, and errors from close are ignored.
     */
    static void copyFile(File src, File dst) throws IOException {
        InputStream in=new FileInputStream(src);
        try {
            OutputStream out=new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at end of stream, and the loop also stops on any count that is
                // not positive.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            finally {
                try {
                    out.close();
                } catch (IOException e) { }
            }
        }
        finally {
            try {
                in.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Appends "idColumnName in (?,...)" to where, one placeholder per rowid,
     * and fills dest with the rowids as strings.
     */
    public static void buildRowidsWhere(long[] rowids, String idColumnName, StringBuilder where, String[] dest) {
        // dest must be sized to rowids.length. For example, rowids {5, 9} with column "_id"
        // appends "_id in (?,?)" and fills dest with {"5", "9"}. Empty rowids append "_id in ()"
        // and leave dest empty.
        if (dest.length != rowids.length) {
            throw new IllegalArgumentException("rowids.length is not equal to whereArgs.length");
        }
        where.append(idColumnName).append(" in (");
        for (int i = 0, rowidsLength = rowids.length; i < rowidsLength; i++) {
            // The first placeholder has no leading comma, so the list reads "?,?,?" with no comma
            // at either end.
            if (i == 0) {
                where.append("?");
            } else {
                where.append(",?");
            }
            dest[i] = Long.toString(rowids[i]);
        }
        where.append(")");
    }

    /**
     * Joins the given column names into a comma separated list.
     */
    public static String listColumns(String[] projection) {
        StringBuilder bb = new StringBuilder();
        // appendColumns joins the names with ", ", so {"a", "b"} becomes "a, b".
        SQLiteQueryBuilder.appendColumns(bb, projection);
        return bb.toString();
    }
}
