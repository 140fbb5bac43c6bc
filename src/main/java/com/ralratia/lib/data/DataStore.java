/*
 * Stores one user's bookings, booking requests, booking and customer messages, driver notes,
 * favourite addresses, credit cards and payment details, and hands each SQL operation to a Db
 * helper class. Every public call wraps its work in a lambda and passes it to run(), which
 * executes it against the writable database on a single worker thread, then posts the result or a
 * DataStoreException back to the main thread. Many writes also post a property change event
 * through one of three PropertyChangeSupport objects before that result, so observers hear of the
 * change first. Backup, restore and delete replace the open helper. migrate() opens the database
 * once and releases the queued ready listeners.
 */
package com.ralratia.lib.data;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.BookingWithMessage;
import com.ralratia.lib.core.data.BookingWithMessages;
import com.ralratia.lib.core.data.CustomerMessage;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.data.DriverNote;
import com.ralratia.lib.core.data.DuplicateBookingIdException;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.data.Rating;
import com.ralratia.lib.core.messages.ProblemReportInterface;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * <p>The SQLite data store of one user, in the database file that {@link DbOpenHelper} names after
 * the user id.</p>
 *
 * <p>Requests run one at a time, in the order made, on a thread of their own. Results, errors and
 * change events are delivered on the main thread. A null listener is allowed where the result is
 * not wanted.</p>
 */
public class DataStore implements DataStoreInterface {

    /**
     * The work of one request, run on the data store's thread.
     */
    private interface Work<T> {
        /**
         * The work may throw any exception; run() wraps anything that is not already a
         * DataStoreException into one.
         */
        T run(SQLiteDatabase db) throws Exception;
    }

    private final Context context;
    /**
     * A single thread, so requests never overlap and always run in the order they were submitted.
     * For example, a backup queued after an add sees that add.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every listener result and every observer event is delivered through this handler on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries OBSERVABLE_PROPERTY_BOOKING with the changed Booking as the new value, or
     * OBSERVABLE_PROPERTY_BOOKINGS with null, which tells observers to reload the whole list.
     */
    private final PropertyChangeSupport bookingsChange = new PropertyChangeSupport(this);
    /**
     * Carries OBSERVABLE_PROPERTY_MESSAGE with the newly stored BookingMessage, or
     * OBSERVABLE_PROPERTY_MESSAGES with null after a bulk change.
     */
    private final PropertyChangeSupport messagesChange = new PropertyChangeSupport(this);
    /**
     * Carries only OBSERVABLE_PROPERTY_CUSTOMER_MESSAGES, always with a null value.
     */
    private final PropertyChangeSupport customerMessagesChange = new PropertyChangeSupport(this);
    /**
     * Touched on the main thread only. Each listener is told once, by the next migrate to finish.
     */
    private final List<Listener> migrationListeners = new ArrayList<>();
    /**
     * Set by the constructor and replaced on the worker thread by backup, restore and
     * deleteDataStore. It is volatile so the worker always reads the latest helper.
     */
    private volatile DbOpenHelper dbOpenHelper;
    /**
     * Read only in migrate's main-thread callback; while it is null, a migration failure is only
     * logged.
     */
    private ProblemReportInterface problemReporter;

    /**
     * @param readyListener told once the database is migrated, by the first call to migrate
     */
    public DataStore(Context context, AppStateInterface appState, String userId, String contactEmail, Listener readyListener) {
        // Holds the application context, so keeping a reference to it does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        // Earlier versions kept the database under the contact email. It is moved to the user id
        // before anything opens it; a database already kept under the user id wins.
        if (contactEmail != null && !contactEmail.equals(userId)) {
            File emailDb = this.context.getDatabasePath(DbOpenHelper.DATABASE_NAME + "." + contactEmail);
            File userDb = this.context.getDatabasePath(DbOpenHelper.DATABASE_NAME + "." + userId);
            // If renameTo returns false, nothing is logged and the old file stays where it is; the
            // helper below then works with the user id file.
            if (emailDb.exists() && !userDb.exists() && emailDb.renameTo(userDb)) {
                Timber.i("Moved database of %s to user id %s", contactEmail, userId);
            }
        }
        // getWritableDatabase is only called on the worker thread, either by migrate or by a
        // request.
        dbOpenHelper = new DbOpenHelper(this.context, userId);
        // Queued like any listener added with addMigrationListener, so it waits until migrate is
        // called.
        migrationListeners.add(readyListener);
    }

    /**
     * Runs work on the data store's thread and hands its result or error to the listener on the
     * main thread. SQL and codec errors reach the listener as DataStoreException.
     */
    private <T> void run(final RequestListener<T> listener, final Work<T> work) {
        // The whole request runs inside this task, so the database work and any fire() it makes
        // happen before the next queued request starts.
        executor.execute(() -> {
            T result = null;
            DataStoreException error = null;
            try {
                // The helper is asked for the database on every request, so once a helper has been
                // reopened, the next request uses the new one.
                result = work.run(dbOpenHelper.getWritableDatabase());
            } catch (DataStoreException e) {
                error = e;
            } catch (Exception e) {
                error = new DataStoreException(e);
            }
            // Failures are logged even when no listener receives them, as happens with
            // addPaymentDetails.
            if (error != null) {
                Timber.w(error, "Data store request failed");
            }
            if (listener != null) {
                // Copied into final locals so the lambda posted to the main thread can capture
                // them.
                final T r = result;
                final DataStoreException ex = error;
                // Posted after any fire() the work made, so observers are told about a change
                // before the caller's listener gets the result.
                mainHandler.post(() -> {
                    if (ex == null) {
                        listener.onComplete(r);
                    } else {
                        listener.onException(ex);
                    }
                });
            }
        });
    }

    /**
     * Posts a change event to the main thread, ahead of the result of the request that made it.
     */
    private void fire(final PropertyChangeSupport support, final String property, final Object newValue) {
        // Because the old value is always null, PropertyChangeSupport never suppresses the event,
        // even when newValue is null as well.
        mainHandler.post(() -> support.firePropertyChange(property, null, newValue));
    }

    /**
     * Announces the booking at rowid when a request changed it.
     */
    private Integer bookingChanged(SQLiteDatabase db, long rowid, int count) throws Exception {
        // count is the number of rows the update touched. Zero means no booking matched and no
        // event is fired; for example, setBookingRead on a missing rowid returns 0 silently.
        if (count > 0) {
            // Reads the row again inside the same request, so observers receive the booking as it
            // stands after the update.
            fire(bookingsChange, OBSERVABLE_PROPERTY_BOOKING, DbBooking.getBooking(db, rowid));
        }
        // Returns the count as an Integer so a request can hand it straight to its listener.
        return count;
    }

    /**
     * Passes the count through unchanged, so callers can both announce the change and return the
     * count in one expression; the messages and customer messages helpers below work the same way.
     */
    private Integer bookingsChanged(int count) {
        if (count > 0) {
            fire(bookingsChange, OBSERVABLE_PROPERTY_BOOKINGS, null);
        }
        return count;
    }

    private Integer messagesChanged(int count) {
        if (count > 0) {
            fire(messagesChange, OBSERVABLE_PROPERTY_MESSAGES, null);
        }
        return count;
    }

    private Integer customerMessagesChanged(int count) {
        if (count > 0) {
            fire(customerMessagesChange, OBSERVABLE_PROPERTY_CUSTOMER_MESSAGES, null);
        }
        return count;
    }

    // ////////////////////////////////////////////////////////////////
    //
    // UPDATE
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void setProblemReporter(ProblemReportInterface problemReportInterface) {
        // Only migrate reads this field, on the main thread. It must be set before migrate's
        // callback runs for a migration failure to be reported.
        this.problemReporter = problemReportInterface;
    }

    @Override
    public void backup(final RequestListener<Void> listener) {
        // Queued like any other request, so the copy is made only after every earlier write has
        // finished.
        run(listener, db -> {
            DB.backupDatabase(dbOpenHelper);
            // The helper is reopened after the copy; later requests get their database from the
            // new helper.
            dbOpenHelper = dbOpenHelper.reOpen(context);
            return null;
        });
    }

    @Override
    public void restore(final Object activity, final RequestListener<Void> listener) {
        run(listener, db -> {
            // Replaces this user's database with the backup copy, then reopens the helper so later
            // requests read the restored data.
            DB.restoreDatabase(dbOpenHelper);
            dbOpenHelper = dbOpenHelper.reOpen(context);
            // After a restore any booking may be different, so a fixed count of 1 forces the
            // BOOKINGS event.
            bookingsChanged(1);
            return null;
        });
    }

    @Override
    public void deleteDataStore(final Object activity, final RequestListener<Void> listener) {
        run(listener, db -> {
            // Deletes the database through the helper; the reopened helper then gives later
            // requests a fresh database.
            DB.deleteDatabase(dbOpenHelper);
            dbOpenHelper = dbOpenHelper.reOpen(context);
            bookingsChanged(1);
            return null;
        });
    }

    @Override
    public void getAllData(final Collection<BookingRequest> outgoingRequests,
                           final Collection<BookingWithMessages> bookingsAndMessages,
                           final RequestListener<Void> listener) {
        run(listener, db -> {
            // Fills the caller's collections on the worker thread, so the caller must not read
            // them until onComplete arrives.
            DbBookingRequest.getAllBookingRequests(db, outgoingRequests);
            List<Booking> bookings = new ArrayList<>();
            // The true flag includes bookings that are marked deleted.
            DbBooking.getAllBookings(db, true, bookings);
            for (Booking b : bookings) {
                List<BookingMessage> messages = new ArrayList<>();
                // Runs one message query per booking, keyed by its serverId, fleetId and
                // bookingId; three bookings mean three message queries.
                DbBookingMessage.getBookingMessagesForBooking(db, b.getServerId(), b.getFleetId(), b.getBookingId(), messages);
                bookingsAndMessages.add(new BookingWithMessages(b, messages));
            }
            return null;
        });
    }

    // ////////////////////////////////////////////////////////////////
    //
    // DRIVER NOTE
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void addDriverNote(final boolean isDefaultNote, final long insertTimeMs, final String text,
                              final RequestListener<DriverNote> listener) {
        // The listener receives the note the Db helper returns.
        run(listener, db -> DbDriverNote.addDriverNote(db, isDefaultNote, insertTimeMs, text));
    }

    @Override
    public void deleteDriverNote(final long timeMs, final RequestListener<Integer> listener) {
        run(listener, db -> DbDriverNote.deleteDriverNote(db, timeMs));
    }

    @Override
    public void recordDriverNoteLastUsedTimestamp(final long timestamp, final String text, final RequestListener<Integer> listener) {
        run(listener, db -> DbDriverNote.recordDriverNoteLastUsedTimestamp(db, timestamp, text));
    }

    /**
     * The caller's collection is filled on the worker thread and returned as the result, so read
     * it only in onComplete.
     */
    @Override
    public <T extends Collection<DriverNote>> void getAllDriverNotes(final T messages, final RequestListener<T> listener) {
        run(listener, db -> {
            DbDriverNote.getAllDriverNotes(db, messages);
            return messages;
        });
    }

    @Override
    public void replaceDefaultDriverNotes(String[] array, RequestListener<Void> listener) {
        // The time is taken when the call is made, not when the queued work runs, so all
        // replacement default notes share the caller's timestamp.
        final long now = System.currentTimeMillis();
        run(listener, db -> {
            DbDriverNote.replaceDefaultDriverNotes(db, array, now);
            return null;
        });
    }

    // ////////////////////////////////////////////////////////////////
    //
    // CUSTOMER MESSAGE
    //
    // ////////////////////////////////////////////////////////////////

    /**
     * Parameters in order: the server's message id, its server id, the fleet's id and name, the
     * message time, the text and the notification code.
     */
    @Override
    public void addCustomerMessage(final Object activity, final long bookingServerId,
                                   final int idType, final int messageStatus, final String text, final long timeMs,
                                   final String refCode, final String remoteReference, final boolean isRead,
                                   final RequestListener<CustomerMessage> listener) {
        run(listener, db -> {
            CustomerMessage message = DbCustomerMessage.addCustomerMessage(db, bookingServerId, idType, messageStatus, text, timeMs, refCode, remoteReference, isRead);
            // One row was just added, so the change is always announced, and it is posted before
            // the listener receives the stored message.
            customerMessagesChanged(1);
            return message;
        });
    }

    @Override
    public void setCustomerMessageRead(final long timeMs, final Object activity, final RequestListener<Integer> listener) {
        // The change event fires only when the update reports a nonzero row count.
        run(listener, db -> customerMessagesChanged(DbCustomerMessage.setCustomerMessageRead(db, timeMs)));
    }

    @Override
    public void deleteCustomerMessage(final long timeMs, final Object activity, final RequestListener<Integer> listener) {
        run(listener, db -> customerMessagesChanged(DbCustomerMessage.deleteCustomerMessage(db, timeMs)));
    }

    @Override
    public void getAllCustomerMessages(final RequestListener<List<CustomerMessage>> listener) {
        run(listener, db -> {
            // A new list is built for each request and handed to the listener as the result.
            List<CustomerMessage> messages = new ArrayList<>();
            DbCustomerMessage.getAllCustomerMessages(db, messages);
            return messages;
        });
    }

    @Override
    public void getCustomerMessage(final long index, final RequestListener<CustomerMessage> listener) {
        run(listener, db -> DbCustomerMessage.getCustomerMessage(db, index));
    }

    // ////////////////////////////////////////////////////////////////
    //
    // BOOKING MESSAGE
    //
    // ////////////////////////////////////////////////////////////////

    /**
     * Parameters in order: serverId, fleetId, bookingId, sender, text, sent time and received
     * time. The listener gets null when the message repeats the booking's latest one.
     */
    @Override
    public void addBookingMessageIfDiffersFromLast(final int bookerId, final int idType, final int messageStatus, final String text, final String refCode,
                                                   final long bookingServerId, final long timeMs, final Object activity,
                                                   final RequestListener<BookingMessage> listener) {
        run(listener, db -> {
            // Null here means the text repeats the latest message, so no event is fired and the
            // listener receives null.
            BookingMessage message = DbBookingMessage.addBookingMessageIfDiffersFromLast(db, bookerId, idType, messageStatus, text, refCode, bookingServerId, timeMs);
            if (message != null) {
                // A single-message event carries the stored message itself, so observers do not
                // need to read it again.
                fire(messagesChange, OBSERVABLE_PROPERTY_MESSAGE, message);
            }
            return message;
        });
    }

    /**
     * The messages are chosen by their rowids.
     */
    @Override
    public void setBookingMessagesRead(final long[] timeMs, boolean isRead, final Object activity, final RequestListener<Integer> listener) {
        // Fires one MESSAGES event for the whole array however many rows changed, or none if no
        // row changed.
        run(listener, db -> messagesChanged(DbBookingMessage.setBookingMessagesRead(db, timeMs, isRead)));
    }

    @Override
    public void setBookingMessageRead(final long timeMs, boolean isRead, final Object activity, final RequestListener<Integer> listener) {
        // Wraps the single id in a one-element array so single and bulk changes share one query
        // path.
        setBookingMessagesRead(new long[]{timeMs}, isRead, activity, listener);
    }

    @Override
    public void deleteBookingMessage(final BookingMessage message, final Object activity, final RequestListener<Integer> listener) {
        // The message is deleted by its rowid through the bulk path.
        deleteBookingMessages(new long[]{message.getRowid()}, activity, listener);
    }

    @Override
    public void deleteBookingMessages(final long[] timeMs, final Object activity, final RequestListener<Integer> listener) {
        run(listener, db -> messagesChanged(DbBookingMessage.deleteBookingMessages(db, timeMs)));
    }

    /**
     * Bookings still held under serverId 0 first take their server id from their messages, so
     * their messages are kept.
     */
    @Override
    public void deleteBookingMessagesWithoutBooking(final long timeMs, final Object activity, final RequestListener<Integer> listener) {
        // Both steps run in one queued request, so no other request can run between the server id
        // repair and the delete.
        run(listener, db -> {
            bookingsChanged(DbBooking.replaceBookingZeroServerIdWithMessageServerId(db));
            // The listener receives only the count of deleted messages, not the number of bookings
            // repaired.
            return messagesChanged(DbBooking.deleteMessagesWithoutBooking(db, timeMs));
        });
    }

    @Override
    public void deleteBookingMessagesForBooking(final int bookerId, final int idType, final int bookingStatus, final Object activity,
                                                final RequestListener<Integer> listener) {
        // One MESSAGES event is fired if any message row was removed.
        run(listener, db -> messagesChanged(DbBookingMessage.deleteBookingMessagesForBooking(db, bookerId, idType, bookingStatus)));
    }

    @Override
    public <T extends Collection<BookingMessage>> void getBookingMessagesForBooking(final int bookerId, final int idType, final long bookingServerId,
                                                                                   final T messages, final RequestListener<T> listener) {
        run(listener, db -> {
            // The caller's collection is filled on the worker thread and returned as the result.
            DbBookingMessage.getBookingMessagesForBooking(db, bookerId, idType, bookingServerId, messages);
            return messages;
        });
    }

    // ////////////////////////////////////////////////////////////////
    //
    // FAVOURITE ADDRESS
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void getAllFavouriteAddresses(final RequestListener<List<FavouriteAddress>> listener) {
        run(listener, db -> {
            List<FavouriteAddress> addresses = new ArrayList<>();
            DbFavouriteAddress.getAllFavouriteAddresses(db, addresses);
            return addresses;
        });
    }

    @Override
    public void addFavouriteAddress(final FavouriteAddress address, final RequestListener<FavouriteAddress> listener) {
        run(listener, db -> {
            // The new row id is written into the caller's address object, which is then returned
            // as the result.
            address.setRowId(DbFavouriteAddress.addFavouriteAddress(db, address));
            return address;
        });
    }

    @Override
    public void updateFavouriteAddress(final long rowid, final FavouriteAddress address, final RequestListener<Integer> listener) {
        // Returns the updated row count; favourite address changes fire no event.
        run(listener, db -> DbFavouriteAddress.updateFavouriteAddress(db, rowid, address));
    }

    @Override
    public void deleteFavouriteAddress(final long rowid, final RequestListener<Integer> listener) {
        run(listener, db -> DbFavouriteAddress.deleteFavouriteAddress(db, rowid));
    }

    // ////////////////////////////////////////////////////////////////
    //
    // MIGRATION
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void addMigrationListener(Listener listener) {
        migrationListeners.add(listener);
    }

    /**
     * Opens the database, which creates it or upgrades it to the current version, then tells the
     * listeners added so far. A failed upgrade is reported; the listeners are told all the same,
     * so the app does not wait for ever.
     */
    @Override
    public void migrate(Context context) {
        executor.execute(() -> {
            Exception error = null;
            try {
                // A request queued before this one has already opened the database through run(),
                // and the same open would have done the upgrade there.
                dbOpenHelper.getWritableDatabase();
            } catch (Exception e) {
                Timber.e(e, "Database migration failed");
                error = e;
            }
            final Exception migrationError = error;
            mainHandler.post(() -> {
                // The failure is reported only when a reporter is set; otherwise it is only logged
                // above.
                if (migrationError != null && problemReporter != null) {
                    problemReporter.sendProblemReport("Database migration failed", migrationError, new Date());
                }
                // The list is copied and cleared before any call, so a listener added during
                // ready() is not walked in this pass and waits for the next migrate.
                List<Listener> ready = new ArrayList<>(migrationListeners);
                migrationListeners.clear();
                for (Listener l : ready) {
                    l.ready();
                }
            });
        });
    }

    // ////////////////////////////////////////////////////////////////
    //
    // BOOKING
    //
    // ////////////////////////////////////////////////////////////////

    /**
     * Parameters in order: due time, serverId, fleetId, fleet name, fleet time zone, fleet phone
     * number, booking, pickup and destination address sources.
     */
    @Override
    public void addBookingRequest(final long timeCode, final int bookerId, final int idType,
                                  final String pickupString, final String destinationString, final String reference,
                                  final PBooking json, final String customerName,
                                  final String customerPhoneNumber,
                                  final RequestListener<BookingRequest> listener) {
        // The rowid from the insert becomes the first field, and the other fields echo the
        // arguments rather than being read back. Booking requests fire no change event.
        run(listener, db -> new BookingRequest(
                DbBookingRequest.addBookingRequest(db, timeCode, bookerId, idType, pickupString, destinationString, reference, json, customerName, customerPhoneNumber),
                timeCode, bookerId, idType, pickupString, destinationString, reference, json, customerName, customerPhoneNumber));
    }

    /**
     * Parameters in order as DbBooking.addBooking takes them. The last flag replaces a stored
     * booking with the same ids; without it such a booking fails with
     * DuplicateBookingIdException.
     */
    @Override
    public void addBooking(final Long localTime, final int bookerId, final int idType,
                           final long pickupTime, final long dueTime, final PBooking json, final String from,
                           final String to, final String notes, final long fleetId, final String customerName, final String customerPhone,
                           final String narrative, final boolean becameActive,
                           final boolean oldBookingsHandled,
                           Rating rating, boolean arrivalNotified,
                           boolean deleted,
                           final Object activity, RequestListener<Booking> listener) {
        run(listener, db -> {
            long rowid;
            try {
                // Any constraint failure on this insert is reported as
                // DuplicateBookingIdException, and run() passes it through so the caller can tell
                // it apart from other errors.
                rowid = DbBooking.addBooking(db, localTime, bookerId, idType, pickupTime, dueTime, json, from, to, notes, fleetId,
                        customerName, customerPhone, narrative, becameActive, oldBookingsHandled, rating, arrivalNotified, deleted);
            } catch (SQLiteConstraintException e) {
                throw new DuplicateBookingIdException(e);
            }
            // Reads the stored row back so the listener and observers get what the database holds,
            // including its rowid.
            Booking booking = DbBooking.getBooking(db, rowid);
            fire(bookingsChange, OBSERVABLE_PROPERTY_BOOKING, booking);
            return booking;
        });
    }

    @Override
    public void getUnreadBookingCount(RequestListener<Integer> listener) {
        // The Db method takes the database and returns the Integer count, so it fits Work
        // directly.
        run(listener, DbBooking::getUnreadBookingCount);
    }

    @Override
    public void getUnreadCustomerMessageCount(RequestListener<Integer> listener) {
        run(listener, DbCustomerMessage::getUnreadCustomerMessageCount);
    }

    @Override
    public void getUnreadMessageCount(RequestListener<Integer> listener) {
        run(listener, DbBookingMessage::getUnreadMessageCount);
    }

    /**
     * The flag includes bookings marked deleted.
     */
    @Override
    public <T extends Collection<Booking>> void getAllBookings(final T storage, final boolean oldHandledVisible, final RequestListener<T> listener) {
        run(listener, db -> {
            // storage is filled on the worker thread and returned as the result.
            DbBooking.getAllBookings(db, oldHandledVisible, storage);
            return storage;
        });
    }

    /**
     * The first flag includes bookings marked deleted, the second reads each booking's payment
     * details too.
     */
    @Override
    public <T extends Collection<BookingWithMessage>> void getAllBookingsWithMessage(final T storage, final boolean oldHandledVisible,
                                                                                    final boolean showUnreadOnly, final RequestListener<T> listener) {
        run(listener, db -> {
            // storage is filled on the worker thread and is safe to read only in onComplete.
            DbBooking.getAllBookingsWithMessage(db, oldHandledVisible, showUnreadOnly, storage);
            return storage;
        });
    }

    /**
     * Finds the booking by rowid.
     */
    @Override
    public void getBooking(final long timeCode, final RequestListener<Booking> listener) {
        run(listener, db -> DbBooking.getBooking(db, timeCode));
    }

    @Override
    public void getBooking(final int bookerId, final int idType, final long bookingServerId, final RequestListener<Booking> listener) {
        run(listener, db -> DbBooking.getBooking(db, bookerId, idType, bookingServerId));
    }

    /**
     * The flag includes a booking marked deleted.
     */
    @Override
    public void getBookingWithLatestMessage(final int bookerId, final int idType, final int bookingStatus,
                                            final boolean showUnreadOnly, final RequestListener<BookingWithMessage> listener) {
        run(listener, db -> DbBooking.getBookingWithLatestMessage(db, bookerId, idType, bookingStatus, showUnreadOnly));
    }

    @Override
    public void getBookingRequest(final long timeCode, final int bookerId, final int idType, final RequestListener<BookingRequest> listener) {
        run(listener, db -> DbBookingRequest.getBookingRequest(db, timeCode, bookerId, idType));
    }

    // ////////////////////////////////////////////////////////////////
    //
    // MESSAGE LISTENERS
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void addBookingsChangeListener(PropertyChangeListener listener) {
        // Observers are called on the main thread, because every fire() goes through mainHandler.
        bookingsChange.addPropertyChangeListener(listener);
    }

    @Override
    public void addBookingMessagesChangeListener(PropertyChangeListener listener) {
        messagesChange.addPropertyChangeListener(listener);
    }

    @Override
    public void addCustomerMessagesChangeListener(PropertyChangeListener listener) {
        customerMessagesChange.addPropertyChangeListener(listener);
    }

    @Override
    public void removeBookingMessagesChangeListener(PropertyChangeListener listener) {
        messagesChange.removePropertyChangeListener(listener);
    }

    @Override
    public void removeCustomerMessagesChangeListener(PropertyChangeListener listener) {
        customerMessagesChange.removePropertyChangeListener(listener);
    }

    @Override
    public void removeBookingsChangeListener(PropertyChangeListener listener) {
        bookingsChange.removePropertyChangeListener(listener);
    }

    // ////////////////////////////////////////////////////////////////
    //
    // BOOKING STATUS
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void setBookingCancelledByClient(final long timeCode, final Object activityInstance, final RequestListener<Integer> listener) {
        // The update's row count decides whether the booking is read back and announced.
        run(listener, db -> bookingChanged(db, timeCode, DbBooking.setBookingCancelledByClient(db, timeCode)));
    }

    @Override
    public void setBookingRating(final long timeCode, final Rating rating, final Object activityInstance, final RequestListener<Integer> listener) {
        // The booking is announced only if the rating update changed a row.
        run(listener, db -> bookingChanged(db, timeCode, DbBooking.setBookingRating(db, timeCode, rating)));
    }

    @Override
    public void setBookingRead(final long timeCode, final Object activityInstance, final RequestListener<Integer> listener) {
        run(listener, db -> bookingChanged(db, timeCode, DbBooking.setBookingRead(db, timeCode, true)));
    }

    @Override
    public void setBookingArrivalNotified(final long timeCode, final Object activityInstance, final RequestListener<Integer> listener) {
        // Announces the booking with its arrival-notified flag set, or fires nothing if no row
        // matched.
        run(listener, db -> bookingChanged(db, timeCode, DbBooking.setBookingArrivalNotified(db, timeCode, true)));
    }

    /**
     * A booking marked deleted leaves the lists, so all bookings are announced as changed.
     */
    @Override
    public void setBookingDeletedTime(final long timeCode, final long deletedTime, final Object activityInstance, final RequestListener<Integer> listener) {
        run(listener, db -> bookingsChanged(DbBooking.setBookingDeletedTime(db, timeCode, deletedTime)));
    }

    @Override
    public void deleteBookingRequest(final long timeCode, final RequestListener<Integer> listener) {
        // Booking requests have no observers, so no event is fired.
        run(listener, db -> DbBookingRequest.deleteBookingRequest(db, timeCode));
    }

    /**
     * Parameters in order: serverId, fleetId, bookingId, status name, time of the status message
     * and whether the status counts as read. A booking still held under serverId 0 takes the
     * given serverId.
     */
    @Override
    public void setBookingStatus(final int bookerId, final int idType, final long bookingServerId,
                                 final String reference, final long bookTime, final boolean cleanupRequired, final Object activityInstance,
                                 final RequestListener<Integer> listener) {
        run(listener, db -> {
            // Unlike the rowid setters, this looks the booking up by its server, fleet and booking
            // ids, because those are all this call has. A booking moved off serverId 0 is found
            // under the new serverId.
            int count = DbBooking.setBookingStatus(db, bookerId, idType, bookingServerId, reference, bookTime, cleanupRequired);
            if (count > 0) {
                fire(bookingsChange, OBSERVABLE_PROPERTY_BOOKING, DbBooking.getBooking(db, bookerId, idType, bookingServerId));
            }
            return count;
        });
    }

    @Override
    public void deleteBookingRequestsDueBeforeTime(final long timeCode, final RequestListener<Integer> listener) {
        // The listener receives the number of removed requests; no event is fired.
        run(listener, db -> DbBookingRequest.deleteBookingRequestsDueBeforeTime(db, timeCode));
    }

    /**
     * Stores the bookings, all or none, then gives bookings held under serverId 0 the server id
     * of their messages.
     */
    @Override
    public <T extends Collection<Booking>> void importBookingsAndReplaceZeroServerId(final T newBookings, final Object activityInstance,
                                                                                    final RequestListener<T> listener) {
        run(listener, db -> {
            DbBooking.importBookings(db, newBookings);
            DbBooking.replaceBookingZeroServerIdWithMessageServerId(db);
            // The fixed count of 1 fires the BOOKINGS event even when newBookings is empty.
            bookingsChanged(1);
            return newBookings;
        });
    }

    @Override
    public void clearBookingsDeletedTimes(final Object activityInstance, final RequestListener<Integer> listener) {
        // If any row was cleared, the whole list is announced, because bookings no longer marked
        // deleted come back into the lists.
        run(listener, db -> bookingsChanged(DbBooking.clearBookingsDeletedTimes(db)));
    }

    @Override
    public void purgeDeletedBookingsWithMessages(long timeMs, Object activityInstance, RequestListener<int[]> listener) {
        run(listener, db -> {
            int[] counts = DbBooking.purgeDeletedBookingsWithMessages(db, timeMs);
            // Only counts[1] decides the MESSAGES event, and no bookings event is fired; the
            // listener receives the whole array.
            messagesChanged(counts[1]);
            return counts;
        });
    }

    // ////////////////////////////////////////////////////////////////
    //
    // CREDIT CARDS
    //
    // ////////////////////////////////////////////////////////////////

    @Override
    public void getCreditCards(RequestListener<List<PCreditCardDetails>> listener) {
        run(listener, DbCreditCards::getAllCreditCards);
    }

    /**
     * Finds the card by its fingerprint.
     */
    @Override
    public void getCreditCard(String clientBookingId, RequestListener<PCreditCardDetails> listener) {
        run(listener, db -> DbCreditCards.getCreditCard(db, clientBookingId));
    }

    @Override
    public void addCreditCard(PCreditCardDetails creditCard, RequestListener<PCreditCardDetails> listener) {
        run(listener, db -> {
            // The caller's card object is returned after the insert; nothing is read back.
            DbCreditCards.addCreditCard(db, creditCard);
            return creditCard;
        });
    }

    /**
     * Fails when no card with that fingerprint is stored.
     */
    @Override
    public void updateCreditCard(PCreditCardDetails creditCard, RequestListener<PCreditCardDetails> listener) {
        run(listener, db -> {
            // A row count of zero reaches the listener as an error rather than as a result of 0.
            if (DbCreditCards.updateCreditCard(db, creditCard) == 0) {
                throw new DataStoreException("No stored card to update");
            }
            return creditCard;
        });
    }

    /**
     * Removes the card with that fingerprint.
     */
    @Override
    public void removeCreditCard(String clientBookingId, RequestListener<Boolean> listener) {
        run(listener, db -> {
            // The result is TRUE whenever the delete does not throw, whether or not a card
            // matched.
            DbCreditCards.deleteCreditCard(db, clientBookingId);
            return Boolean.TRUE;
        });
    }

    @Override
    public void addPaymentDetails(PPaymentChargeStatusResponse response) {
        // With no listener the result is dropped, and a failure is only logged by run().
        run(null, db -> DbPaymentDetails.addPaymentDetails(db, response));
    }

    @Override
    public void getLatestPaymentDetails(RequestListener<PPaymentChargeStatusResponse> listener) {
        run(listener, DbPaymentDetails::getLatestPaymentDetails);
    }

    @Override
    public void getPaymentDetails(long clientBookingId, RequestListener<List<PPaymentChargeStatusResponse>> requestListener) {
        run(requestListener, db -> DbPaymentDetails.getPaymentDetails(clientBookingId, db));
    }

    @Override
    public void deletePaymentDetails(long clientBookingId, RequestListener<Boolean> requestListener) {
        run(requestListener, db -> {
            // TRUE whenever no exception is thrown, however many rows were removed.
            DbPaymentDetails.removePaymentDetails(clientBookingId, db);
            return Boolean.TRUE;
        });
    }
}
