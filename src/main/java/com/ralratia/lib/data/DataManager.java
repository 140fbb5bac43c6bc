package com.ralratia.lib.data;

import android.content.Context;

import com.ralratia.lib.bookingstore.BookingStore;
import com.ralratia.lib.bookingstore.BookingStoreException;
import com.ralratia.lib.bookingstore.BookingStoreRecord;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.util.BookingVersionConvert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * <p>Gives apps access to the data store.</p>
 *
 * <p>On creation, bookings from the old file based booking store are imported into the data store.</p>
 */
public class DataManager {
    private Context context;
    private DataStoreInterface dataStore;
    private ProblemReportInterface problemReporter;

    /**
     * Deleting the file store on success stops the same bookings from being imported again the
     * next time a DataManager is created.
     */
    private final DataStoreInterface.RequestListener<List<Booking>> importFileBookingsIntoDbListener = new DataStoreInterface.RequestListener<List<Booking>>() {
        @Override
        public void onComplete(List<Booking> bookings) {
            Timber.i("Successfully imported old file based booking store into DB, bookingCount=%s", bookings.size());
            try {
                BookingStore.deleteLocalBookingStore(context);
            } catch (BookingStoreException e) {
                // If deletion fails, the file store remains and is read again the next time a
                // DataManager is created.
                Timber.w("Error deleting old file based booking store after importing its content into DB");
                problemReporter.sendProblemReport("Error deleting old file based booking store after importing its content into DB", e, new Date());
            }
        }

        @Override
        public void onException(DataStoreException e) {
            // The old store is left in place after a failed import, so the next DataManager
            // creation tries again.
            Timber.w("Error importing bookings from old file based booking store into DB");
            problemReporter.sendProblemReport("Error importing bookings from old file based booking store into DB", e, new Date());
        }
    };

    public DataManager(Context appContext, AppStateInterface appState,
                       DataStoreInterface dataStore,
                       ProblemReportInterface problemReporter) {

        // context and problemReporter must be assigned before the import runs, because both the
        // import and its listener use them.
        context = appContext;
        this.problemReporter = problemReporter;
        this.dataStore = dataStore;

        // Every new DataManager checks the old store. The outcome is reported later through
        // importFileBookingsIntoDbListener.
        importFileBookingStoreIntoDb(context);
    }

    public DataStoreInterface getDataStore() {
        return dataStore;
    }

    /**
     * Reads the bookings of the old file based booking store and hands them to the data store
     * for import; the old store is deleted once the import completes.
     *
     * If there are no old bookings, nothing is done.
     * @param context
     */
    private void importFileBookingStoreIntoDb(Context context) {
        // =========== Read any bookings in existing file based booking store ===========
        List<BookingStoreRecord> oldBookings;
        try {
            oldBookings = BookingStore.getSingleton().getAllBookings(context);
        } catch (BookingStoreException e) {
            problemReporter.sendProblemReport("Error loading old file based booking store for importing its content into DB", e, new Date());
            // A failed read is reported and the import is skipped, leaving the old store
            // untouched.
            return;
        }

        // A null or empty old store means nothing is imported and nothing is deleted.
        if (oldBookings == null || oldBookings.size() <= 0)
            return;

        // =========== Convert old bookings to the DB format ===========
        List oldBookingSrs = new ArrayList<>();
        BookingVersionConvert.convertBookingsFileV1ToDb(oldBookings, oldBookingSrs);

        // =========== Finally, import old booking store data into SQLite DB ===========
        dataStore.importBookingsAndReplaceZeroServerId(oldBookingSrs, context, importFileBookingsIntoDbListener);
    }
}
