/*
 * Opens a per-user SQLite database and builds or migrates its schema. The constructor gives each
 * user id its own file and the version 12, which SQLiteOpenHelper compares with the stored
 * version. For a new file it calls onCreate, and for an older one it calls onUpgrade. onCreate
 * makes every table in its current layout, while onUpgrade walks the stored version forward one
 * step at a time through each table class's upgrade methods until it reaches 12.
 */
package com.ralratia.lib.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.ralratia.lib.R;

import java.io.File;

import timber.log.Timber;

class DbOpenHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 12;
    public static final String DATABASE_NAME = "data.db";

    public final String backupPath;
    private String userId;

    public DbOpenHelper(Context context, String userId) {
        // The file name is DATABASE_NAME plus the user id, so userId 42 opens data.db.42 and users
        // never share rows.
        super(context, DATABASE_NAME + "." + userId, null, DATABASE_VERSION);
        this.userId = userId;
        String appName = context.getString(R.string.app_name);

        // The external storage root, then the app name and user id with no separator between them,
        // giving root/AppName42.sqlite for user 42.
        backupPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator
                + appName
                + userId
                + ".sqlite";
    }

    /**
     * Returns a new helper for the same user; this instance is neither closed nor changed.
     */
    public DbOpenHelper reOpen(Context context) {
        Timber.i("Reopening database for userId %s", this.userId);
        return new DbOpenHelper(context, this.userId);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.i("Creating database %s", db.getPath());
        // A file that already holds bookingRequest6 is left as it is, and SQLiteOpenHelper still
        // records version 12 afterwards, so no upgrade runs on it either.
        if (DbUtils.tableExists("bookingRequest6", db)) {
            Timber.w("Not proceeding with database creation: table already exists");
            return;
        }

        // Creates the current layout of each table directly, so a new database never runs the
        // upgrade chain.
        DbBookingRequest.Table.create(db);
        DbBooking.Table.create(db);
        DbBookingMessage.Table.create(db);
        DbBookingMessage.LatestMessageByBookingViewColumns.create(db);
        DbBookingMessage.MessageCountByBookingViewColumns.create(db);
        DbFavouriteAddress.Table.create(db);
        DbDriverNote.Table.create(db);
        DbCreditCards.Table.create(db);
        DbPaymentDetails.Table.create(db);
        DbCustomerMessage.Table.create(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Timber.i("Upgrading database " + db.getPath() +
                " from " + oldVersion + " to " + newVersion);
        int thisVersion;

        // Only an upgrade to 12 is supported; any other target fails before a table is touched.
        if (newVersion != DATABASE_VERSION) {
            throw new IllegalArgumentException("Don't know how to upgrade DB to version " + newVersion + ", current version is: " + DATABASE_VERSION);
        }

        counting:
        {
            // Each block below runs only when thisVersion equals its start version and then
            // advances it, so blocks run in sequence: oldVersion 9 runs the 9, 10 and 11 steps and
            // ends at 12.
            thisVersion = oldVersion;

            // Versions 1 and 2 both reach 3, but by different steps: version 1 creates the V3
            // booking request table, while version 2 upgrades it.
            if (thisVersion == 1) {
                DbBookingRequest.TableV3.create(db);
                DbBookingMessage.TableV3.upgradeFromV1(db);
                DbFavouriteAddress.TableV3.create(db);
                thisVersion = 3;
            } else if (thisVersion == 2) {
                DbBookingRequest.TableV3.upgradeFromV2(db);
                DbBookingMessage.TableV3.upgradeFromV1(db);
                DbFavouriteAddress.TableV3.create(db);
                thisVersion = 3;
            }
            if (thisVersion == 3) {
                DbBooking.TableV4.create(db);
                DbBookingMessage.LatestMessageByBookingViewColumnsV4.create(db);
                DbBookingMessage.MessageCountByBookingViewColumnsV4.create(db);
                thisVersion = 4;
            }
            if (thisVersion == 4) {
                DbBookingRequest.TableV5.upgradeFromV3(db);
                DbBooking.TableV5.upgradeFromV4(db);
                thisVersion = 5;
            }
            if (thisVersion == 5) {
                // Upgrades the favourites table from V3 to V6; later steps take it on to V11 and
                // V12.
                DbFavouriteAddress.TableV6.upgradeFromV3(db);

                DbBookingRequest.TableV6.upgradeFromV5(db);

                DbBooking.TableV6.upgradeFromV5(db);

                DbDriverNote.Table.create(db);
                thisVersion = 6;
            }

            // create credit card table
            if (thisVersion == 6) {
                DbCreditCards.TableV1.create(db);
                thisVersion = 7;
            }

            // create payment details table
            if (thisVersion == 7) {
                DbPaymentDetails.Table.create(db);
                thisVersion = 8;
            }

            // update booking table
            if (thisVersion == 8) {
                DbBooking.TableV9.upgradeFromV6(db);
                thisVersion = 9;
            }

            // create messages table
            if (thisVersion == 9) {
                DbCustomerMessage.Table.create(db);
                thisVersion = 10;
            }

            // upgrade FavouriteAddress table and CreditCard table, and Booking table
            if (thisVersion == 10) {
                DbFavouriteAddress.TableV11.upgradeFromV6(db);
                DbCreditCards.TableV11.upgradeFromV1(db);
                DbBooking.Table11.upgradeFromV9(db);
                thisVersion = 11;
            }

            // upgrade FavouriteAddress table
            if (thisVersion == 11) {
                DbFavouriteAddress.TableV12.upgradeFromV11(db);
                thisVersion = 12;
            }


        }
        // Only reached with a value other than 12 when oldVersion is not one of 1 to 11. The
        // exception ends the upgrade before the helper stores the new version.
        if(thisVersion != newVersion){
            throw new IllegalArgumentException("DB upgrade got stuck at version: " + thisVersion);
        }
    }

}
