/*
 * Exercises DataStore on a real SQLite database under Robolectric. The tests cover storing,
 * reading, status-updating, deleting and purging a booking with its messages; upgrading a
 * version-4 database built by hand; and importing bookings from an old JSON booking-store file.
 * Every store call is asynchronous and reports to a RequestListener, so await turns each call into
 * a plain return value by polling the main looper. Each test opens the store under its own user
 * id. The u2 test shows that this id ends up in the database file name, which keeps the tests'
 * data apart.
 */
package com.ralratia.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.bookingstore.BookingStore;
import com.ralratia.lib.codec.json.PItemJsonCodec;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.BookingWithMessage;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface.RequestListener;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** Makes a request and runs the main looper until its listener is called. */
    private static <T> T await(Consumer<RequestListener<T>> request) throws Exception {
        final List<T> result = new ArrayList<>();
        // A one-element array lets the anonymous listener set the flag, since captured locals must
        // be effectively final.
        final boolean[] done = {false};
        request.accept(new RequestListener<T>() {
            public void onComplete(T r) { result.add(r); done[0] = true; }
            // A store failure fails the test at once, thrown straight out of the callback.
            public void onException(DataStoreException e) { throw new AssertionError(e); }
        });
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round so that callbacks posted to it get delivered.
        for (int i = 0; !done[0] && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the data store", done[0]);
        // The result may itself be null, as it is for a repeated message, so the list is read
        // instead of a holder field.
        return result.get(0);
    }

    private DataStore open(String userId) throws Exception {
        final DataStore[] store = new DataStore[1];
        final boolean[] ready = {false};
        store[0] = new DataStore(context, null, userId, null, () -> ready[0] = true);
        // migrate runs first. The unread-count request only shows that the store answers, and its
        // count is ignored.
        Integer unread = await(l -> { store[0].migrate(context); store[0].getUnreadBookingCount(l); });
        // The ready callback passed to the constructor must have fired by the time the first
        // request completes.
        assertTrue(ready[0]);
        return store[0];
    }

    private static List<Booking> bookings(DataStore ds) throws Exception {
        return await(l -> ds.getAllBookings(new ArrayList<Booking>(), false, l));
    }

    @Test
    public void bookingStoredReadWithMessagesUpdatedByStatusAndDeleted() throws Exception {
        DataStore ds = open("u1");
        // The booking is addressed afterwards by the values 2, 5 and 1234.
        Booking stored = await(l -> ds.addBooking(7L, 2, 5, 1234, 1000L, new PBooking(), "src", null,
                PhoneBookingStatus.Created.name(), 1000L, "Fleet", "UTC", null, false, false, null, false, false, null, l));
        BookingMessage first = await(l -> ds.addBookingMessageIfDiffersFromLast(2, 5, 1234, "Driver", "On my way", 1100L, 1100L, null, l));
        // Same sender and text as the latest message, so nothing is stored and null is returned;
        // the message count stays at 1.
        BookingMessage repeated = await(l -> ds.addBookingMessageIfDiffersFromLast(2, 5, 1234, "Driver", "On my way", 1200L, 1200L, null, l));
        assertNull(repeated);
        BookingWithMessage read = await(l -> ds.getBookingWithLatestMessage(2, 5, 1234, false, l));
        assertEquals(stored.getRowid(), read.booking.getRowid());
        assertEquals("On my way", read.lastMessage.getMessageText());
        assertEquals(1, read.totalMessageCount);
        List<BookingMessage> messages = await(l -> ds.getBookingMessagesForBooking(2, 5, 1234, new ArrayList<BookingMessage>(), l));
        assertEquals(1, messages.size());

        final List<Object> changes = new ArrayList<>();
        ds.addBookingsChangeListener(e -> changes.add(e.getNewValue()));
        // The listener added just before must receive the updated Booking, already Complete, as
        // the event's new value.
        Integer updated = await(l -> ds.setBookingStatus(2, 5, 1234, PhoneBookingStatus.Complete.name(), 2000L, false, null, l));
        assertEquals(PhoneBookingStatus.Complete, ((Booking) changes.get(0)).getStatus());

        // A deleted time hides the booking from getAllBookings even before it is purged.
        Integer deleted = await(l -> ds.setBookingDeletedTime(stored.getRowid(), 3000L, null, l));
        assertTrue(bookings(ds).isEmpty());
        // A cut-off of 4000, later than the deleted time of 3000, purges it; both counts must be
        // 1, the booking and its one stored message.
        int[] purged = await(l -> ds.purgeDeletedBookingsWithMessages(4000L, null, l));
        assertEquals(1, purged[0]);
        assertEquals(1, purged[1]);
    }

    @Test
    public void upgradeOfVersion4DatabaseKeepsBookings() throws Exception {
        // Builds the version-4 schema by hand: the V3 tables, the V4 booking table and the V4
        // message views. It then adds one completed booking row and stamps version 4, so opening
        // the store has to upgrade the file.
        File file = context.getDatabasePath(DbOpenHelper.DATABASE_NAME + ".u2");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        DbBookingRequest.TableV3.create(db);
        DbBookingMessage.TableV3.create(db);
        DbFavouriteAddress.TableV3.create(db);
        DbBooking.TableV4.create(db);
        DbBookingMessage.LatestMessageByBookingViewColumnsV4.create(db);
        DbBookingMessage.MessageCountByBookingViewColumnsV4.create(db);
        ContentValues cv = new ContentValues();
        cv.put("serverId", 2);
        cv.put("fleetId", 5);
        cv.put("bookingId", 99);
        cv.put("bookingJson", PItemJsonCodec.BOOKING.encode(new PBooking()));
        cv.put("status", PhoneBookingStatus.Complete.name());
        cv.put("statusServerMessageTime", 1000L);
        cv.put("fleetName", "Fleet");
        cv.put("fleetTimeZone", "UTC");
        cv.put("clientCancelled", 0);
        cv.put("read", 1);
        db.insertOrThrow(DbBooking.TableV4.TABLE_NAME, null, cv);
        db.setVersion(4);
        db.close();

        // Opening as u2 picks up this file; the row must survive the upgrade with its booking id
        // and status.
        List<Booking> upgraded = bookings(open("u2"));
        assertEquals(1, upgraded.size());
        assertEquals(99, upgraded.get(0).getBookingId());
        assertEquals(PhoneBookingStatus.Complete, upgraded.get(0).getStatus());
    }

    @Test
    public void importOfOldBookingsFileKeepsBookings() throws Exception {
        // The old store is read once per process; a fresh process has not read it yet.
        Field singleton = BookingStore.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the static field makes the old file be read again within this process.
        singleton.set(null, null);
        try (FileWriter w = new FileWriter(context.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME))) {
            // A format-version-1 file with one Booked booking, id 42 in fleet 5, that has no
            // server id.
            w.write("{\"formatVersion\":1,\"bookingList\":[{\"booking\":{},"
                    + "\"bookingStatus\":{\"bookingId\":42,\"fleetId\":5,\"status\":\"Booked\"},"
                    + "\"fleetName\":\"Fleet\",\"fleetTimeZone\":\"UTC\",\"clientCancelled\":false,\"timeCreated\":1000}]}");
        }
        DataStore ds = open("u3");
        // A message of the booking gives the imported booking its server id.
        BookingMessage message = await(l -> ds.addBookingMessageIfDiffersFromLast(3, 5, 42, "Driver", "Hello", 900L, 900L, null, l));
        // Only constructing the DataManager is needed; the imported booking is then read back
        // through the store.
        new DataManager(context, null, ds, null);

        List<Booking> imported = bookings(ds);
        assertEquals(1, imported.size());
        assertEquals(42, imported.get(0).getBookingId());
        assertEquals(3, imported.get(0).getServerId());
        assertEquals(PhoneBookingStatus.Booked, imported.get(0).getStatus());
        // After the import the old file must be gone.
        assertFalse(context.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME).exists());
    }
}
