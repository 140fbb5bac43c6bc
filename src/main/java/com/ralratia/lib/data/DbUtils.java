/*
 * Answers whether a table or index exists by counting matching rows in sqlite_master.
 */
package com.ralratia.lib.data;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Schema look-ups used while creating and upgrading tables.
 */
final class DbUtils {

    private DbUtils() {
    }

    static boolean tableExists(String tableName, SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName}) > 0;
    }

    static boolean indexExists(SQLiteDatabase db, String tableName, String indexName) {
        // An index counts only if it belongs to the given table; an index with the same name on
        // another table gives false.
        return DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND tbl_name=? AND name=?",
                new String[]{tableName, indexName}) > 0;
    }
}
