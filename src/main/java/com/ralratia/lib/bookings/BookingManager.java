/*
 * Keeps an in-memory view of the user's bookings, split into past bookings, future bookings and
 * one current booking. It turns user actions and server messages into data-store writes and
 * background tasks. Bookings are loaded from the data store at construction and re-sorted whenever
 * the store reports a change, and listeners hear of list changes, status changes and errors.
 * Create, update and cancel tasks report back through callbacks that refresh the maps and call the
 * server message manager, so setServerMessageManager must run before any such callback fires. Card
 * changes rewrite the payment entry on the current booking and on any future booking whose
 * payments differ.
 */
package com.ralratia.lib.bookings;

import android.location.Location;
import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingPayment;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PEmailAddress;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.payments.PaymentRecordType;
import com.ralratia.lib.R;
import com.ralratia.lib.async.BookingLinker;
import com.ralratia.lib.async.BookingShareTask;
import com.ralratia.lib.async.CreateRecoveredBookingTask;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.bookings.BookingMessageHandlerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.jobdispatcher.JobDispatcherInterface;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.MessageCode;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.util.RatingUtil;
import com.ralratia.lib.util.ResponseUtil;
import com.ralratia.lib.util.ScreenshotUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Serves as the booking manager and as a card listener: cardAddedOrRemoved pushes new card data
 * into stored bookings.
 */
public class BookingManager implements BookingManagerInterface, PaymentManagerInterface.CardAddedListener {

    /**
     * Formatted with the current epoch millis, so "time=%d" becomes something like "time=123456".
     */
    private static final String ADDRESS_SOURCE_TIME_FORMAT = "time=%d";
    /**
     * Prefix shared by the pickup and destination address-source strings built in createBooking.
     */
    private static final String ADDRESS_SOURCE_SEARCH_COORDINATES = "searchCoordinates:";

    private AppStateInterface appState;
    private ProblemReportInterface problemReporter;
    private DataStoreInterface dataStore;
    private JobDispatcherInterface jobDispatcher;
    private PaymentManagerInterface paymentManager;
    private AuthenticationManagerInterface authenticationManager;
    private MessageManagerInterface serverMessageManager;
    private final BookingMessageHandlerInterface bookingMessageHandler;
    /**
     * Minimum gap between pickup times of two future bookings; a new booking whose pickup is
     * closer than this to any future booking is refused.
     */
    private final int bookingOverlapLimitMillis;

    /**
     * The single booking chosen by BookingSorter as current; it is the only one monitored and the
     * one whose cards are always refreshed.
     */
    private Booking currentBooking;
    private Set<UpdateListener> updateListeners = new HashSet<>();
    /**
     * Holds every listener added through either add method; an UpdateListener added with
     * addUpdateListener sits in both sets.
     */
    private Set<StatusUpdateListener> statusUpdateListeners = new HashSet<>();


    /**
     * Both maps are keyed by booking identifier and are replaced with new instances on every sort,
     * never edited in place except by DeleteListener.
     */
    private Map<String, Booking> pastBookings = new HashMap<>();
    private Map<String, Booking> futureBookings = new HashMap<>();

    /**
     * The initial fetch is asynchronous, so the maps and currentBooking stay empty until the data
     * store answers.
     */
    public BookingManager(AppStateInterface appState, ProblemReportInterface problemReporter, DataStoreInterface dataStore, JobDispatcherInterface jobDispatcher, PaymentManagerInterface paymentManager, AuthenticationManagerInterface authenticationManager, int bookingOverlapLimitMillis) {
        this.appState = appState;
        this.problemReporter = problemReporter;
        this.dataStore = dataStore;
        this.jobDispatcher = jobDispatcher;
        this.paymentManager = paymentManager;
        this.authenticationManager = authenticationManager;
        this.bookingOverlapLimitMillis = bookingOverlapLimitMillis;
        fetchBookings();
        // A change event whose new value is a single Booking reloads just that row; any other
        // event reloads and re-sorts the whole list.
        dataStore.addBookingsChangeListener(event -> {
            if (event.getNewValue() instanceof Booking) {
                reloadBooking(((Booking)event.getNewValue()).getRowid());
            } else {
                fetchBookings();
            }
        });
        // Created last; it only needs the data store and handles booking chat messages on behalf
        // of this manager.
        this.bookingMessageHandler = new BookingMessageHandler(dataStore);
    }

    /**
     * Must be set before any create, cancel or force-cancel callback runs, since those call
     * fetchUnreadMessages on it without a null check.
     */
    public void setServerMessageManager(MessageManagerInterface serverMessageManager) {
        this.serverMessageManager = serverMessageManager;
    }

    /**
     * Reads one row by rowid, merges it into the maps and then raises status callbacks; a null
     * result is ignored and a store error is only logged.
     */
    private void reloadBooking(long rowid) {
        Timber.d("reloadBooking at rowId %s", rowid);
        dataStore.getBooking(rowid, new DataStoreInterface.RequestListener<Booking>() {
            @Override
            public void onException(DataStoreException ex) {
                Timber.e(ex, "Error loading booking");
            }

            @Override
            public void onComplete(Booking updatedBooking) {
                if (updatedBooking != null) {
                    Timber.d("Loaded booking %s", updatedBooking.getBookingId());
                    updateBookingInMaps(updatedBooking);
                    // True only when the booking is Cancelled and the client cancelled it; any
                    // other status gives false even if the client flag is set.
                    boolean cancelledByClient = updatedBooking.getStatus() == PhoneBookingStatus.Cancelled && updatedBooking.isClientCancelled();

                    // Records the identifier so the app can ask for feedback on this booking
                    // later.
                    if(RatingUtil.showFeedbackForBooking(updatedBooking)){
                        appState.setCompletedBookingString(updatedBooking.getIdentifier());
                    }

                    // For a completed booking, listeners are told only after the static image step
                    // calls back, so screens reacting to completion can rely on the image attempt
                    // having run.
                    if (updatedBooking.getStatus() == PhoneBookingStatus.Complete) {
                        ScreenshotUtil.getAndSaveStaticImage(updatedBooking, appState, () -> {
                            informListenersStatusUpdated(updatedBooking.getIdentifier(), updatedBooking.getStatus(), cancelledByClient);
                        });
                    } else {
                        informListenersStatusUpdated(updatedBooking.getIdentifier(), updatedBooking.getStatus(), cancelledByClient);
                    }
                }
            }
        });
    }

    /**
     * Decides whether the background booking monitor should run, using only the current booking.
     */
    public void updateMonitorState() {
        Booking bookingToMonitor = getBookingToMonitor();
        // Stops the monitor when there is no current booking, arrival was already notified, or the
        // status is null, Complete, Cancelled or NoShow.
        if (bookingToMonitor == null || bookingToMonitor.isArrivalNotified() || !shouldMonitorStatus(bookingToMonitor.getStatus())) {
            jobDispatcher.stopBookingMonitor();
        } else {
            // Needs the current booking to have a pickup with GPS coordinates; these give the
            // monitor its pickup latitude and longitude.
            jobDispatcher.startBookingMonitor(bookingToMonitor.getServerId(), bookingToMonitor.getBookingId(), bookingToMonitor.getFleetId(), bookingToMonitor.getBooking().getPickup().getGpsCoordinates().getLatitude(), bookingToMonitor.getBooking().getPickup().getGpsCoordinates().getLongitude());
        }
    }

    /**
     * Collects every known booking into one identifier-keyed map, with past first, then future,
     * then current, so the passed booking added last replaces any older copy with the same
     * identifier before everything is re-sorted.
     */
    private void updateBookingInMaps(Booking booking) {
        Map<String, Booking> allBookings = new HashMap<>();
        for (Booking oldBooking : pastBookings.values()) {
            allBookings.put(oldBooking.getIdentifier(), oldBooking);
        }
        for (Booking oldBooking : futureBookings.values()) {
            allBookings.put(oldBooking.getIdentifier(), oldBooking);
        }
        if (currentBooking != null) {
            allBookings.put(currentBooking.getIdentifier(), currentBooking);
        }
        allBookings.put(booking.getIdentifier(), booking);
        // Re-sorting may move the booking between past, future and current, for example when its
        // status changes.
        sortBookings(allBookings.values());
    }

    /**
     * Starts an asynchronous load of all bookings; the result arrives in fetchListener.
     */
    private void fetchBookings() {
        List<Booking> dbBookings = new ArrayList<>();
        // The empty list is handed to the store to fill; the outcome reaches fetchListener, not
        // this method.
        dataStore.getAllBookings(dbBookings, false, fetchListener);
    }

    /**
     * Shared listener for full reloads: a failure reports an error to update listeners, a success
     * re-sorts and notifies them.
     */
    private DataStoreInterface.RequestListener<List<Booking>> fetchListener = new DataStoreInterface.RequestListener<List<Booking>>() {
        @Override
        public void onException(DataStoreException ex) {
            informListenersError();
        }

        @Override
        public void onComplete(List<Booking> bookings) {
            sortBookings(bookings);
            // Only the list-changed callback fires here; per-booking status callbacks come from
            // reloadBooking.
            informListenersUpdated();
        }
    };


    /**
     * Looks in currentBooking first, then past, then future, and returns null when the identifier
     * is in none of them.
     */
    @Override
    public Booking getBooking(String identifier) {
        if (currentBooking != null && currentBooking.getIdentifier().equals(identifier)) {
            return currentBooking;
        } else if (pastBookings.containsKey(identifier)) {
            return pastBookings.get(identifier);
        } else if (futureBookings.containsKey(identifier)) {
            return futureBookings.get(identifier);
        }
        return null;
    }

    /**
     * Returns the past booking with Complete status that has the latest status server message
     * time, or null if no past booking is Complete.
     */
    @Override
    public Booking getLastCompletedBooking() {
        List<Booking> copy = getPastBookings();

        //Sorts bookings by status update time
        Collections.sort(copy, (o1, o2) -> Long.compare(o2.getStatusServerMessageTime(), o1.getStatusServerMessageTime()));

        // After the descending sort, the first Complete booking is the latest; for times 300, 200
        // and 100 with statuses Cancelled, Complete and Complete, the one at 200 is returned.
        for(Booking booking : copy) {
            if (PhoneBookingStatus.Complete.equals(booking.getStatus())){
                return booking;
            }
        }
        return null;
    }

    /**
     * Rebuilds both maps from scratch and lets BookingSorter fill them, and the booking it returns
     * becomes currentBooking, possibly null.
     */
    private void sortBookings(Collection<Booking> bookings) {
        pastBookings = new HashMap<>();
        futureBookings = new HashMap<>();

        BookingSorter sorter = new BookingSorter(pastBookings, futureBookings, bookings);
        currentBooking = sorter.sortAndReturnCurrentBooking();
    }

    /**
     * Checks the new booking against future bookings only; past and current bookings never cause
     * an overlap.
     */
    private boolean bookingOverlap(PBooking bookingToCheck) {
        for (Booking booking : futureBookings.values()) {
            // With a limit of 1,800,000 and pickups 1,200,000 apart, the difference is under the
            // limit and the booking counts as overlapping; a gap exactly equal to the limit does
            // not.
            if (Math.abs(booking.getBooking().getPickupTime() - bookingToCheck.getPickupTime()) < bookingOverlapLimitMillis) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared path for new bookings and updates: rowIdForUpdate of 0 means a new booking, any other
     * value marks an update of that row.
     */
    private void createBooking(final PBooking ralratiaBooking, long rowIdForUpdate, final PFleet mappedFleet, int rfid, PhoneBookingStatus status, final boolean linkBooking, Location currentLocation, final CreateBookingListener listener) {
        Timber.i("Create booking with fleet %s: %s", mappedFleet, ralratiaBooking);
        // Without a network nothing is sent and the listener gets the no-internet error at once.
        if (!appState.isNetworkAvailable()) {
            Timber.e("No internet");
            listener.onError(R.string.dialog_title_error, R.string.dialog_no_internet, null);
            return;
        }

        // Only new bookings are checked for overlap, since an updated booking would otherwise
        // clash with its own stored copy.
        if (rowIdForUpdate == 0) {
            if (bookingOverlap(ralratiaBooking)) {
                Timber.e("Booking id conflict");
                listener.onError(R.string.dialog_title_overlap, R.string.dialog_message_overlap, null);
                return;
            }
        } else {
            ralratiaBooking.setBookingUpdateId((int) rowIdForUpdate);
        }
        // Client name, phone number, operator, contact email and device id are overwritten from
        // app and user state on every create or update.
        User user = authenticationManager.getUser();
        ralratiaBooking.setClientName(user.getDisplayName());
        ralratiaBooking.setPhoneNumber(user.getPhoneNumber());
        ralratiaBooking.setOperatorId(appState.getOperatorId());

        // The contact email list is replaced with a single entry holding the app's contact email.
        PEmailAddress contactZEmailAddress = new PEmailAddress();
        contactZEmailAddress.setAddress(appState.getContactEmail());
        ArrayList<PEmailAddress> contactZEmailAddressList = new ArrayList<>();
        contactZEmailAddressList.add(contactZEmailAddress);
        ralratiaBooking.setEmailAddresses(contactZEmailAddressList);

        ralratiaBooking.setPhoneId(appState.getDeviceId());

        // Payment data is attached only when linkBooking is true; public createBooking passes the
        // caller's flag, while updates always pass true.
        if (linkBooking) {
            List<PCreditCardDetails> cards = paymentManager.getCards();
            setBookingPayments(cards, ralratiaBooking);
        }

        // Missing pickup or empty destination list leaves the matching coordinate null;
        // String.format then writes "null" for those latitude and longitude values.
        final PGPSCoordinates pickupGpsCoordinate;
        final PGPSCoordinates destinationGpsCoordinate;
        if(ralratiaBooking.getPickup()!=null){
            pickupGpsCoordinate = ralratiaBooking.getPickup().getGpsCoordinates();
        }
        else{
            pickupGpsCoordinate = null;
        }
        if(ralratiaBooking.getDestinations()!=null && ralratiaBooking.getDestinations().size()>0){
            destinationGpsCoordinate = ralratiaBooking.getDestinations().get(0).getGpsCoordinates();
        }
        else{
            destinationGpsCoordinate = null;
        }

        /**
         * creating pickup search coordinate string
         */
        final String pickupSource = ADDRESS_SOURCE_SEARCH_COORDINATES
                + String.format(Locale.getDefault(), ADDRESS_SOURCE_TIME_FORMAT, System.currentTimeMillis())
                + String.format(Locale.US,
                ",lat=%f,lng=%f",
                pickupGpsCoordinate!=null?pickupGpsCoordinate.getLatitude():null,
                pickupGpsCoordinate!=null?pickupGpsCoordinate.getLongitude():null);

        /**
         * creating dest search coordinate string ( if applicable )
         */
        final String destinationSource = ralratiaBooking.getDestinations()!=null && ralratiaBooking.getDestinations().size()>0?
                ADDRESS_SOURCE_SEARCH_COORDINATES
                        + String.format(Locale.getDefault(), ADDRESS_SOURCE_TIME_FORMAT, System.currentTimeMillis())
                        + String.format(Locale.US,
                        ",lat=%f,lng=%f",
                        destinationGpsCoordinate!=null?destinationGpsCoordinate.getLatitude():null,
                        destinationGpsCoordinate!=null?destinationGpsCoordinate.getLongitude():null):
                null;

        // pickupSource comes out as, for example,
        // "searchCoordinates:time=123456,lat=51.500000,lng=-0.120000", and destinationSource has
        // the same shape, or is null when there are no destinations.
        CreateBookingTask task = new CreateBookingTask(ralratiaBooking, rowIdForUpdate, mappedFleet, pickupSource, destinationSource, currentLocation, rfid, problemReporter, dataStore, status, appState, new CreateBookingTask.Listener() {
            @Override
            public void bookingConfirmed(Booking updatedBooking) {
                Timber.i("Create booking success: %s", updatedBooking.getBookingId());
                // The maps are refreshed before the caller's listener runs, so a lookup by
                // identifier from inside bookingConfirmed finds the new booking.
                updateBookingInMaps(updatedBooking);
                listener.bookingConfirmed(updatedBooking);
                serverMessageManager.fetchUnreadMessages();
            }

            @Override
            public void bookingIdMismatch(long expectedId, long actualId) {
                problemReporter.sendProblemReport("Booking Link error! Expected " + expectedId + "but got " + actualId, new Exception("Dummy for stack trace"), new Date());

            }

            @Override
            public void onError(int titleId, int errorId, String errorMessage) {
                Timber.i("Create booking error: %s, %s", Integer.toString(errorId), errorMessage);
                // An errorId of -1 maps to the generic server message; any other value is read as
                // a MessageCode number and turned into its string resource.
                listener.onError(titleId, errorId == -1 ? R.string.dialog_message_code_server : ResponseUtil.StringIdForMessageCode(MessageCode.getMessageCode(errorId)), errorMessage);
                serverMessageManager.fetchUnreadMessages();
            }
        });

        // Runs asynchronously; this method returns before the booking is confirmed or rejected.
        task.start();

    }

    /**
     * New bookings always start in Created status with no update row.
     */
    @Override
    public void createBooking(PBooking ralratiaBooking, PFleet mappedFleet, int rfid, boolean linkBooking, Location currentLocation, CreateBookingListener listener) {
        createBooking(ralratiaBooking, 0, mappedFleet, rfid, PhoneBookingStatus.Created, linkBooking, currentLocation, listener);
    }

    /**
     * Sends the cancel request through CancelBookingTask; the local status change is expected to
     * arrive later through the data store change listener.
     */
    @Override
    public void cancelBooking(Booking booking, CancelBookingListener listener) {
        Timber.i("Attempting to cancel booking %s", booking != null ? booking.toString() : "null");
        // Without a network the listener gets the no-internet error and no task starts.
        if (!appState.isNetworkAvailable()) {
            listener.onError(R.string.dialog_title_error, R.string.dialog_no_internet, null);
            return;
        }
        // Success only tells the caller; unread messages are fetched on the error path alone.
        CancelBookingTask task = new CancelBookingTask(booking, problemReporter, dataStore, appState, new CancelBookingTask.Listener() {
            @Override
            public void success() {
                listener.bookingCancelled();
            }

            @Override
            public void onError(int titleId, int errorId, String errorMessage) {
                listener.onError(titleId, errorId, errorMessage);
                serverMessageManager.fetchUnreadMessages();
            }
        });
        task.start();
    }

    /**
     * Marks the booking Cancelled in the local store only, with no server request, and passes true
     * where server-driven status updates pass false.
     */
    @Override
    public void forceCancelBooking(Booking booking, CancelBookingListener listener) {
        Timber.w("forceCancelBooking %s", booking);
        // The store change that follows triggers reloadBooking through the constructor's listener,
        // which re-sorts the maps.
        dataStore.setBookingStatus(booking.getServerId(), booking.getFleetId(), booking.getBookingId(), PhoneBookingStatus.Cancelled.name(), System.currentTimeMillis(), true, this, new DataStoreInterface.RequestListener<Integer>() {
            @Override
            public void onException(DataStoreException ex) {
                Timber.e(ex, "forceCancelBooking.onException");
                listener.onError(R.string.dialog_title_error, R.string.ralratia_bookingNotCreated_dataStoreError, null);
            }

            @Override
            public void onComplete(Integer changed) {
                Timber.i("forceCancelBooking.onComplete");
                listener.bookingCancelled();
                serverMessageManager.fetchUnreadMessages();
            }
        });
    }


    @Override
    public Booking getCurrentBooking() {
        return currentBooking;
    }

    /**
     * Monitoring always follows currentBooking; no other booking is considered.
     */
    private Booking getBookingToMonitor() {
        return currentBooking;
    }

    /**
     * Returns a new list each call, so callers may sort or iterate it while the maps are replaced.
     */
    @Override
    public List<Booking> getPastBookings() {
        return new ArrayList<>(pastBookings.values());
    }

    @Override
    public List<Booking> getFutureBookings() {
        return new ArrayList<>(futureBookings.values());
    }

    /**
     * Marks the row deleted by time rather than removing it; a null booking or negative rowid only
     * raises an error callback.
     */
    @Override
    public void deletePastBooking(Booking booking) {
        if (booking == null || booking.getRowid() < 0) {
            informListenersError();
        } else {
            Timber.i("deletePastBooking %s", booking);
            dataStore.setBookingDeletedTime(booking.getRowid(), System.currentTimeMillis(), this, new DeleteListener(booking.getIdentifier()));
        }
    }

    /**
     * Completes a past-booking deletion: it drops the booking from memory, removes its saved image
     * and payment details, then notifies listeners.
     */
    private class DeleteListener implements DataStoreInterface.RequestListener<Integer> {

        private String identifier;

        private DeleteListener(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public void onException(DataStoreException ex) {
            Timber.e(ex, "Failed to delete booking");
            informListenersError();
        }

        @Override
        public void onComplete(Integer rows) {
            // Removes the entry from the current pastBookings map; a later full reload would
            // rebuild the maps from the store.
            pastBookings.remove(identifier);
            ScreenshotUtil.deleteBookingImage(identifier);
            // Payment-detail removal runs on its own and its outcome is only logged, so listeners
            // are told of the update before it finishes.
            dataStore.deletePaymentDetails(Booking.getIdFromIdentifier(identifier), new DataStoreInterface.RequestListener<Boolean>() {
                @Override
                public void onException(DataStoreException ex) {
                    Timber.e(ex, "Error deleting payment details associated with booking %s", identifier);
                }

                @Override
                public void onComplete(Boolean result) {
                    Timber.i("Successfully deleted payment details associated with booking %s", identifier);
                }
            });
            informListenersUpdated();
        }
    }

    /**
     * Rebuilds a PFleet from the fleet fields stored on the booking so an existing booking can be
     * resent through the shared create path.
     */
    private void updateBooking(Booking booking, Location locationForEstimate, CreateBookingListener listener) {
        Timber.i("Updating booking %s", booking.getIdentifier());
        final PFleet mappedFleet = new PFleet();
        mappedFleet.setFleetId(booking.getFleetId());
        mappedFleet.setPhoneNumber(booking.getFleetPhoneNumber());
        mappedFleet.setName(booking.getFleetName());
        mappedFleet.setTimeZone(booking.getFleetTimeZoneId());
        mappedFleet.setServerId(booking.getServerId());

        // Passes the booking id as the update row and the server id in the rfid position, with the
        // booking's current status.
        updateBooking(booking.getBooking(), booking.getBookingId(), booking.getServerId(), mappedFleet, booking.getStatus(), locationForEstimate, listener);
    }

    /**
     * Public update entry; it always attaches card payments, because linkBooking is forced to
     * true.
     */
    @Override
    public void updateBooking(PBooking ralratiaBooking, long rowIdForUpdate, int rfid, PFleet mappedFleet, PhoneBookingStatus status, Location locationForEstimate, CreateBookingListener listener) {
        createBooking(ralratiaBooking, rowIdForUpdate, mappedFleet, rfid, status, true, locationForEstimate, listener);
    }

    /**
     * Iterates a copied list, so DeleteListener removing entries from pastBookings cannot disturb
     * the loop; each deletion completes asynchronously.
     */
    public void deleteAllPastBookings() {
        Timber.i("deleteAllPastBookings");
        for (Booking booking : getPastBookings()) {
            deletePastBooking(booking);
        }
    }

    /**
     * Applies a server status message to the matching booking. The listener may be null
     * (linkBooking passes null), and every path ends by acknowledging the message as processed,
     * including a data-store failure.
     */
    @Override
    public void bookingStatusReceived(final long date, final PBookingStatus message, MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.i("Received status %s", message);
        // The identifier is built from booking, fleet and server ids, the same key the maps use.
        Booking booking = getBooking(Booking.getIdentifier(message.getBookingId(), message.getFleetId(), message.getServerId()));
        // An unknown status string ends processing here, and the message is acknowledged.
        try{
            PhoneBookingStatus.valueOf(message.getStatus());
        }catch (Exception e ){
            Timber.w(e, "Invalid status received, not processing");
            if (listener != null) {
                listener.processingSuccessful();
            }
            return;
        }
        // An unknown booking is not dropped: its details are fetched through a share code and
        // linked.
        if (booking != null) {
            PhoneBookingStatus newStatus;
            try {
                newStatus = PhoneBookingStatus.valueOf(message.getStatus());
            } catch (IllegalArgumentException ex) {
                if (listener != null) {
                    listener.processingSuccessful();
                }
                return;
            }
            // Ignores a repeat of the current status and any Created status for a booking that has
            // moved on; a booking at Complete that receives Created is left unchanged.
            if (newStatus == booking.getStatus() || newStatus == PhoneBookingStatus.Created && booking.getStatus() != PhoneBookingStatus.Created) {
                if (listener != null) {
                    listener.processingSuccessful();
                }
                return;
            }
            // The new status is only written to the store here; the map update and listener
            // callbacks follow from the store's change event through reloadBooking.
            dataStore.setBookingStatus(booking.getServerId(), message.getFleetId(), message.getBookingId(), message.getStatus(), date, false, this, new DataStoreInterface.RequestListener<Integer>() {
                @Override
                public void onException(DataStoreException ex) {
                    informListenersError();
                    if (listener != null) {
                        listener.processingSuccessful();
                    }
                }

                @Override
                public void onComplete(Integer changed) {
                    if (listener != null) {
                        listener.processingSuccessful();
                    }
                }
            });
        } else {
            getBookingDetails(message, listener);
        }
    }

    /**
     * Fetches a share code for a booking this device does not know, then links it with
     * linkBooking; success, link failure and fetch error all acknowledge the message.
     */
    private void getBookingDetails(final PBookingStatus message, final MessageHandlerInterface.MessageProcessedListener listener) {
        String url = appState.getBookingShareUrl(message.getServerId());

        BookingShareTask task = new BookingShareTask(url, appState.getServerRequestToken(), message.getServerId(), message.getFleetId(), message.getBookingId(), appState.getNetworkLayer(), new BookingShareTask.Listener() {
            @Override
            public void codeReceived(String code) {
                linkBooking(code, new BookingLinkListener() {
                    @Override
                    public void success(String identifier) {
                        if (listener != null) {
                            listener.processingSuccessful();
                        }
                    }

                    @Override
                    public void failed(int errorMessage) {
                        if (listener != null) {
                            listener.processingSuccessful();
                        }
                    }
                });
            }

            @Override
            public void error() {
                if (listener != null) {
                    listener.processingSuccessful();
                }
            }
        });
        // Runs on the shared thread pool rather than the default serial AsyncTask executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Terminal statuses Complete, Cancelled and NoShow, and a null status, need no monitoring;
     * every other status does.
     */
    private boolean shouldMonitorStatus(PhoneBookingStatus status) {
        if (status == null) {
            return false;
        }
        switch (status) {
            case Complete:
            case Cancelled:
            case NoShow:
                return false;
            default:
                return true;
        }
    }


    /**
     * Writes Cancelled for a known booking with the server's date; unlike bookingStatusReceived,
     * the listener is used without a null check, so callers must pass one.
     */
    @Override
    public void bookingCancelReceived(final long date, final int serverId, final int fleetId, final long bookingId, final MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.i("bookingCancelReceived for serverId %d, fleetId %d, bookingId %d", serverId, fleetId, bookingId);
        Booking booking = getBooking(Booking.getIdentifier(bookingId, fleetId, serverId));
        if (booking != null) {
            dataStore.setBookingStatus(serverId, fleetId, bookingId, PhoneBookingStatus.Cancelled.name(), date, false, this, new DataStoreInterface.RequestListener<Integer>() {
                @Override
                public void onException(DataStoreException ex) {
                    informListenersError();
                    listener.processingSuccessful();
                }

                @Override
                public void onComplete(Integer changed) {
                    listener.processingSuccessful();
                }
            });
        } else {
            // A cancel for an unknown booking is acknowledged without any change.
            listener.processingSuccessful();
        }
    }

    /**
     * A known booking just acknowledges the message; an unknown one is rebuilt by
     * CreateRecoveredBookingTask, and this is the only handler here that can report
     * processingFailed.
     */
    @Override
    public void bookingCreateReceived(PBooking ralratiaBooking, long bookingId, int fleetId, int serverId, long pickupTime, long createdTime, MessageHandlerInterface.MessageProcessedListener listener) {
        Timber.i("bookingCreateReceived for serverId %d, fleetId %d, bookingId %d", serverId, fleetId, bookingId);
        Booking booking = getBooking(Booking.getIdentifier(bookingId, fleetId, serverId));
        if (booking != null) {
            listener.processingSuccessful();
        } else {
            new CreateRecoveredBookingTask(bookingId, fleetId, serverId, pickupTime, createdTime, dataStore, problemReporter, (success) -> {
                if (success) {
                    listener.processingSuccessful();
                } else {
                    listener.processingFailed();
                }
            }).start();
        }
    }

    /**
     * Reads chat messages for one booking from the store into a fresh list and passes them on, or
     * reports an error.
     */
    @Override
    public void getBookingMessagesForBooking(int serverId, int fleetId, long bookingId, BookingMessageFetchListener listener) {
        dataStore.getBookingMessagesForBooking(serverId, fleetId, bookingId, new ArrayList<>(), new DataStoreInterface.RequestListener<List<BookingMessage>>() {
            @Override
            public void onException(DataStoreException ex) {
                listener.error();
            }

            @Override
            public void onComplete(List<BookingMessage> result) {
                listener.messagesFetched(result);
            }
        });
    }

    /**
     * Reports the newest payment charge status for a booking, null when none are stored, or an
     * error when the identifier is unknown or the read fails.
     */
    @Override
    public void getLatestPaymentChargeStatus(String identifier, PaymentChargeStatusFetchListener listener) {
        Booking booking = getBooking(identifier);
        if (booking == null) {
            listener.error();
            return;
        }

        dataStore.getPaymentDetails(booking.getBookingId(), new DataStoreInterface.RequestListener<List<PPaymentChargeStatusResponse>>() {
            @Override
            public void onException(DataStoreException ex) {
                listener.error();
            }

            @Override
            public void onComplete(List<PPaymentChargeStatusResponse> result) {
                // A null or empty result is passed on as a null payment rather than as an error.
                if (result == null || result.size() <= 0) {
                    listener.paymentFetched(null);
                    return;
                }
                // Sorts by request time, newest first, so that entry 0 is the latest; for request
                // times 10, 30 and 20 the entry at 30 is returned.
                Collections.sort(result, (o1, o2) -> {
                    return Long.compare(o2.getRequestTime(), o1.getRequestTime());
                });
                listener.paymentFetched(result.get(0));
            }
        });
    }

    /**
     * An unknown identifier is ignored silently.
     */
    @Override
    public void markBookingNotified(String bookingIdentifer) {
        Timber.i("markBookingNotified for %s", bookingIdentifer);
        final Booking booking = getBooking(bookingIdentifer);
        if (booking == null) {
            return;
        }
        dataStore.setBookingArrivalNotified(booking.getRowid(), this, new DataStoreInterface.RequestListener<Integer>() {
            @Override
            public void onException(DataStoreException ex) {
                Timber.e(ex, "Unable to mark booking arrival as notified");
            }

            @Override
            public void onComplete(Integer changed) {
                // The in-memory flag is set only after the store write succeeds; the next
                // updateMonitorState then stops the monitor for this booking.
                booking.setArrivalNotified(true);
            }
        });
    }

    /**
     * UpdateListener is also a StatusUpdateListener, so it goes into both sets;
     * informListenersStatusUpdated skips the duplicate in its first loop.
     */
    @Override
    public void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);

        statusUpdateListeners.add(listener);
    }

    @Override
    public void removeUpdateListener(UpdateListener listener) {
        updateListeners.remove(listener);

        statusUpdateListeners.remove(listener);
    }

    /**
     * A status-only listener receives status changes but no list updates or errors.
     */
    @Override
    public void addStatusUpdateListener(StatusUpdateListener listener) {
        statusUpdateListeners.add(listener);
    }

    @Override
    public void removeStatusUpdateListener(StatusUpdateListener listener) {
        statusUpdateListeners.remove(listener);
    }

    /**
     * Chat message handling is delegated entirely to the BookingMessageHandler built in the
     * constructor.
     */
    @Override
    public void bookingMessageReceived(PBookingMessageResponse message, MessageHandlerInterface.MessageProcessedListener listener) {
        bookingMessageHandler.bookingMessageReceived(message, listener);
    }

    @Override
    public void addBookingMessageReceivedListener(BookingMessageHandlerInterface.BookingMessageReceivedListener listener) {
        bookingMessageHandler.addBookingMessageReceivedListener(listener);
    }

    @Override
    public void removeBookingMessageReceivedListener(BookingMessageHandlerInterface.BookingMessageReceivedListener listener) {
        bookingMessageHandler.removeBookingMessageReceivedListener(listener);
    }

    /**
     * Turns a share code into a local booking through BookingLinker; each failure is logged as a
     * custom event with its reason and shown through a string resource.
     */
    @Override
    public void linkBooking(String share, final BookingLinkListener linkListener) {
        BookingLinker linker = new BookingLinker(appState, this, share, new BookingLinker.Listener() {

            @Override
            public void invalidServerError() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "invalidServerError");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_link_server_error);
            }

            @Override
            public void fetchFailed() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "fetchFailed");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_message_code_server);
            }

            @Override
            public void invalidCodeError() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "invalidCodeError");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_link_code_error);
            }

            @Override
            public void dataStoreError() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "dataStoreError");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.ralratia_bookingNotCreated_dataStoreError);
            }

            @Override
            public void statusFetchFailed() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "statusFetchFailed");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_message_code_server);
            }

            @Override
            public void bookingUpdateFailed() {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "bookingUpdateFailed");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_link_update_error);
            }

            @Override
            public void bookingStatusInvalid(PhoneBookingStatus status) {
                Map<String, Object> eventData = new HashMap();
                eventData.put("reason", "bookingStatusInvalid");
                problemReporter.logCustomEvent("Link booking failure", eventData);
                linkListener.failed(R.string.dialog_link_status_error);
            }

            // On success the fetched status is fed through bookingStatusReceived with no listener,
            // and the caller receives the booking's identifier.
            @Override
            public void success(PBookingStatus message) {
                problemReporter.logCustomEvent("Link booking success", null);
                BookingManager.this.bookingStatusReceived(System.currentTimeMillis(), message, null);
                Booking.getIdentifier(message.getBookingId(), message.getFleetId(), message.getServerId());
                linkListener.success(Booking.getIdentifier(message.getBookingId(), message.getFleetId(), message.getServerId()));
            }
        });
        linker.link();
    }

    /**
     * Only UpdateListeners receive list changes; status-only listeners do not.
     */
    private void informListenersUpdated() {
        for (UpdateListener listener : updateListeners) {
            listener.bookingsUpdated();
        }
    }

    /**
     * Tells every status listener once about a booking's new status, and fires the payment
     * authorisation listener first when the booking is Complete.
     */
    private void informListenersStatusUpdated(String identifier, PhoneBookingStatus status, boolean clientCancelled) {

        if (status == PhoneBookingStatus.Complete) {
            /**
             * When a booking has completed, fire the payment authorisation listener
             */
            paymentManager.firePaymentAuthListener();
        }

        // A listener may change screens, and so the listeners, while it is called: the loop walks a copy.
        for (StatusUpdateListener listener : new ArrayList<>(statusUpdateListeners)) {
            // Listeners that are also update listeners are skipped here and reached in the second
            // loop, so none is called twice.
            if (updateListeners.contains(listener)) {
                continue;
            }
            listener.bookingStatusUpdated(identifier, status,clientCancelled);
        }

        // Unlike the first loop, this walks the live set rather than a copy.
        for(UpdateListener listener : updateListeners){
            listener.bookingStatusUpdated(identifier, status,clientCancelled);
        }
    }

    /**
     * Error callbacks reach UpdateListeners only.
     */
    private void informListenersError() {
        for (UpdateListener listener : updateListeners) {
            listener.error();
        }
    }

    /**
     * Rewrites payment data on the current booking and on each future booking whose payments
     * differ from the card list, then resends them as updates.
     */
    private void updateBookingCards(List<PCreditCardDetails> cards, BookingManagerInterface.CardAddedListener listener) {
        // The current booking is updated regardless of whether its payments differ; the listener
        // hears the result of that update only.
        if (currentBooking != null && currentBooking.getBooking() != null) {
            setBookingPayments(cards, currentBooking.getBooking());
            updateBooking(currentBooking, null, new CreateBookingListener() {
                @Override
                public void bookingConfirmed(Booking updatedBooking) {
                    if (listener != null) {
                        listener.success();
                    }
                }

                @Override
                public void onError(int titleId, int messageId, String message) {
                    if (listener != null) {
                        listener.failed(messageId);
                    }
                }
            });
        } else if (listener != null) {
            // With no current booking, the listener is told of success at once, before any
            // future-booking updates finish.
            listener.success();
        }
        // Future-booking updates report through the general update and error callbacks, not
        // through the passed listener.
        for (Booking booking : futureBookings.values()) {
            if (bookingPaymentsNeedUpdating(cards, booking.getBooking())) {
                setBookingPayments(cards, booking.getBooking());
                updateBooking(booking, null, new CreateBookingListener() {
                    @Override
                    public void bookingConfirmed(Booking updatedBooking) {
                        informListenersUpdated();
                    }

                    @Override
                    public void onError(int titleId, int messageId, String message) {
                        informListenersError();
                    }
                });
            }
        }
    }

    /**
     * Card changes from the payment manager carry no listener, so results surface only through
     * update and error callbacks.
     */
    @Override
    public void cardAddedOrRemoved(List<PCreditCardDetails> cards) {
        Timber.i("cardAddedOrRemoved: %d", cards.size());
        updateBookingCards(cards, null);
    }

    /**
     * Returns true when any card has no payment with the same reference or any payment has no card
     * with the same reference; empty cards and empty payments give false.
     */
    private boolean bookingPaymentsNeedUpdating(List<PCreditCardDetails> cards, PBooking booking) {
        for (PCreditCardDetails card : cards) {
            boolean hasCard = false;
            for (PBookingPayment payment : booking.getBookingPayments()) {
                // References take the form last4|country|brand, for example "4242|US|Visa".
                String refNumber = card.getLast4() + "|" + card.getCountry() + "|" + card.getBrand();
                if (payment.getReferenceNumber().equals(refNumber)) {
                    hasCard = true;
                }
            }
            if (!hasCard) {
                return true;
            }
        }
        // This second pass catches payments left for cards that were removed.
        for (PBookingPayment payment : booking.getBookingPayments()) {
            boolean hasPayment = false;
            for (PCreditCardDetails card : cards) {
                String refNumber = card.getLast4() + "|" + card.getCountry() + "|" + card.getBrand();
                if (payment.getReferenceNumber().equals(refNumber)) {
                    hasPayment = true;
                }
            }
            if (!hasPayment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts at most one payment on the booking, built from the first card whose test flag matches
     * the environment: non-PROD environments use test cards, PROD uses live ones.
     */
    private void setBookingPayments(List<PCreditCardDetails> cards, PBooking booking) {
        Timber.i("Set booking payment data for %s", booking.toString());
        boolean needsTest = appState.getEnvironment() != Environment.PROD;
        for (PCreditCardDetails card : cards) {
            // With cards [live, test] outside PROD, the live card is skipped and the test card is
            // used.
            if (card.getIsTest() != needsTest) {
                continue;
            }
            PBookingPayment payment = new PBookingPayment();
            payment.setAccountNumber(card.getPaymentProviderCustomerId());
            payment.setType(PaymentRecordType.StripeApp);
            payment.setReferenceNumber(card.getLast4() + "|" + card.getCountry() + "|" + card.getBrand());
            ArrayList<PBookingPayment> bookingPayments = new ArrayList<>();
            bookingPayments.add(payment);
            // Replaces any existing payments with a single-entry list; if no card matches, the
            // booking's payments are left as they were.
            booking.setBookingPayments(bookingPayments);
            break;
        }
    }


}
