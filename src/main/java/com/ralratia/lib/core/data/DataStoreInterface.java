/*
 * Declares the asynchronous contract for a local store of bookings, booking requests, booking and
 * customer messages, driver notes, favourite addresses, credit cards and payment details, along
 * with backup, restore, deletion and migration. Query and update methods return void and pass
 * their outcome to a RequestListener: a result through onComplete, or a DataStoreException through
 * onException. Callers that need to follow changes register PropertyChangeListener instances for
 * bookings, booking messages or customer messages. Migration reports readiness through the nested
 * Listener registered with addMigrationListener.
 */
package com.ralratia.lib.core.data;

import android.content.Context;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.core.messages.ProblemReportInterface;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

public interface DataStoreInterface {

	/**
	 * Interface fields are implicitly public, static and final, so these property-name strings are
	 * shared constants that every implementation and caller sees with the same values.
	 */
	static final String OBSERVABLE_PROPERTY_BOOKINGS = "bookings";
	static final String OBSERVABLE_PROPERTY_BOOKING = "booking";

	static final String OBSERVABLE_PROPERTY_CUSTOMER_MESSAGES = "customerMessages";

	static final String OBSERVABLE_PROPERTY_MESSAGES = "messages";
	static final String OBSERVABLE_PROPERTY_MESSAGE = "message";

	/**
	 * Callback for the outcome of a data store request
	 * 
	 * <T> for the result type of the listener callback
	 */
	public static interface RequestListener<T> {

		/**
		 * Upon completion of the query
		 * 
		 * @param result
		 *            the result of the query
		 */
		public void onComplete(T result);

		/**
		 * If an exception occurred fulfilling the query
		 * 
		 * @param exception
		 *            the exception thrown while fulfilling the request
		 */
		public void onException(DataStoreException exception);
	}

	/**
	 * Single-method callback with no arguments; within this interface only addMigrationListener
	 * accepts it.
	 */
	public static interface Listener {

		public void ready();
	}

	// ////////////////////////////////////////////////////////////////
	//
	// UPDATE
	//
	// ////////////////////////////////////////////////////////////////

	public void setProblemReporter(ProblemReportInterface problemReportInterface);

	/**
	 * A RequestListener<Void> can only ever receive null in onComplete because Void has no
	 * instances, so completion itself is the signal and failure arrives through onException.
	 */
	public void backup(final RequestListener<Void> listener);

	public void restore(final Object activity, final RequestListener<Void> listener);

	public void deleteDataStore(final Object activity, final RequestListener<Void> listener);

	/**
	 * The listener is typed Void and returns no data, so the two caller-supplied collections are
	 * the only parameters that can carry bookings, requests and messages back; read them once
	 * onComplete has fired.
	 */
	public void getAllData(final Collection<BookingRequest> outgoingRequests,
			final Collection<BookingWithMessages> bookingsAndMessages,
			final RequestListener<Void> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// UPDATE : DRIVER NOTE
	//
	// ////////////////////////////////////////////////////////////////

	public void addDriverNote(final boolean isDefaultNote, final long insertTimeMs, final String text,
			final RequestListener<DriverNote> listener);

	public void deleteDriverNote(final long timeMs, final RequestListener<Integer> listener);

	public void recordDriverNoteLastUsedTimestamp(final long timestamp, final String text, final RequestListener<Integer> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// UPDATE : CUSTOMER MESSAGE
	//
	// ////////////////////////////////////////////////////////////////

	public void addCustomerMessage(final Object activity, final long bookingServerId,
			final int idType, final int messageStatus, final String text, final long timeMs,
			final String refCode, final String remoteReference, final boolean isRead,
			final RequestListener<CustomerMessage> listener);

	public void setCustomerMessageRead(final long timeMs, final Object activity,
			final RequestListener<Integer> listener);

	public void deleteCustomerMessage(final long timeMs, final Object activity,
			final RequestListener<Integer> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// UPDATE : BOOKING MESSAGE
	//
	// ////////////////////////////////////////////////////////////////

	public void addBookingMessageIfDiffersFromLast(final int bookerId, final int idType, final int messageStatus, final String text, final String refCode,
			final long bookingServerId, final long timeMs, final Object activity,
			final RequestListener<BookingMessage> listener);

	/**
	 * Array form of setBookingMessageRead: each element is one message's timeMs, and the single
	 * isRead flag covers all of them, so marking some messages read and others unread takes two
	 * calls.
	 */
	public void setBookingMessagesRead(final long[] timeMs, boolean isRead, final Object activity, final RequestListener<Integer> listener);

	public void setBookingMessageRead(final long timeMs, boolean isRead, final Object activity, final RequestListener<Integer> listener);

	/**
	 * Unlike the neighbouring delete methods, which take timeMs values or booking keys, this one
	 * takes the BookingMessage object itself.
	 */
	public void deleteBookingMessage(final BookingMessage message, final Object activity, final RequestListener<Integer> listener);

	public void deleteBookingMessages(final long[] timeMs, final Object activity, final RequestListener<Integer> listener);

	public void deleteBookingMessagesWithoutBooking(final long timeMs, final Object activity, final RequestListener<Integer> listener);

	/**
	 * Selects the booking by the bookerId and idType pair plus a bookingStatus, while the query
	 * methods key a booking by bookerId, idType and bookingServerId, so pass the value each
	 * signature names.
	 */
	public void deleteBookingMessagesForBooking(final int bookerId, final int idType, final int bookingStatus, final Object activity,
			final RequestListener<Integer> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// QUERY : BOOKING MESSAGE
	//
	// ////////////////////////////////////////////////////////////////

	public <T extends Collection<BookingMessage>> void getBookingMessagesForBooking(final int bookerId, final int idType, final long bookingServerId,
			final T messages, final RequestListener<T> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// QUERY : DRIVER NOTE
	//
	// ////////////////////////////////////////////////////////////////

	public <T extends Collection<DriverNote>> void getAllDriverNotes(final T messages,
			final RequestListener<T> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// QUERY : CUSTOMER MESSAGE
	//
	// ////////////////////////////////////////////////////////////////

	public void getAllCustomerMessages(final RequestListener<List<CustomerMessage>> listener);

	/**
	 * Takes a long index rather than the timeMs value that the customer-message update methods use
	 * as their key.
	 */
	public void getCustomerMessage(final long index,
			final RequestListener<CustomerMessage> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// QUERY : FAVOURITE ADDRESS
	//
	// ////////////////////////////////////////////////////////////////

	public void getAllFavouriteAddresses(final RequestListener<List<FavouriteAddress>> listener);

	/**
	 * The listener receives a FavouriteAddress, while update and delete below are keyed by a long
	 * rowid, the same type that FavouriteAddress.getRowid() returns.
	 */
	public void addFavouriteAddress(final FavouriteAddress address,
			final RequestListener<FavouriteAddress> listener);

	public void updateFavouriteAddress(final long rowid, final FavouriteAddress address,
			final RequestListener<Integer> listener);

	public void deleteFavouriteAddress(final long rowid,
			final RequestListener<Integer> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// MIGRATION
	//
	// ////////////////////////////////////////////////////////////////

	public void addMigrationListener(Listener listener);

	/**
	 * Takes an Android Context, whereas the other lifecycle calls take an untyped Object activity,
	 * and has no callback parameter; addMigrationListener is the only hook this interface offers
	 * for learning when it is ready.
	 */
	public void migrate(Context context);

	// ////////////////////////////////////////////////////////////////
	//
	// QUERY : BOOKING
	//
	// ////////////////////////////////////////////////////////////////

	public void addBookingRequest(final long timeCode, final int bookerId, final int idType,
			final String pickupString, final String destinationString, final String reference,
			final PBooking json, final String customerName,
			final String customerPhoneNumber,
			final RequestListener<BookingRequest> listener);

	/**
	 * localTime is a boxed Long while every other time here is a primitive long, so the signature
	 * admits null for it; rating, arrivalNotified and deleted give initial values that
	 * setBookingRating, setBookingArrivalNotified and setBookingDeletedTime below can later
	 * change.
	 */
	public void addBooking(final Long localTime, final int bookerId, final int idType,
			final long pickupTime, final long dueTime, final PBooking json, final String from,
			final String to, final String notes, final long fleetId, final String customerName, final String customerPhone,
			final String narrative, final boolean becameActive,
			final boolean oldBookingsHandled,
			Rating rating, boolean arrivalNotified,
			boolean deleted,
			final Object activity, RequestListener<Booking> listener);

	public void getUnreadBookingCount(RequestListener<Integer> listener);

	public void getUnreadCustomerMessageCount(RequestListener<Integer> listener);

	public void getUnreadMessageCount(RequestListener<Integer> listener);

	/**
	 * The caller supplies the collection and gets a result typed as that same T, so it can choose,
	 * for example, a List or a sorted Set without casting in the callback.
	 */
	public <T extends Collection<Booking>> void getAllBookings(final T storage,
			final boolean oldHandledVisible, final RequestListener<T> listener);

	public <T extends Collection<BookingWithMessage>> void getAllBookingsWithMessage(final T storage,
			final boolean oldHandledVisible, final boolean showUnreadOnly, final RequestListener<T> listener);

	/**
	 * Overload keyed by a single timeCode; the next one finds a booking by the bookerId, idType
	 * and bookingServerId triple instead.
	 */
	public void getBooking(final long timeCode, final RequestListener<Booking> listener);

	public void getBooking(final int bookerId, final int idType, final long bookingServerId,
			final RequestListener<Booking> listener);
	
	public void getBookingWithLatestMessage(final int bookerId, final int idType, final int bookingStatus,
			final boolean showUnreadOnly, final RequestListener<BookingWithMessage> listener);

	public void getBookingRequest(final long timeCode, final int bookerId, final int idType,
			final RequestListener<BookingRequest> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// MESSAGE LISTENERS
	//
	// ////////////////////////////////////////////////////////////////

	public void addBookingsChangeListener(PropertyChangeListener listener);

	public void addBookingMessagesChangeListener(PropertyChangeListener listener);

	public void addCustomerMessagesChangeListener(PropertyChangeListener listener);

	public void removeBookingMessagesChangeListener(PropertyChangeListener listener);

	public void removeCustomerMessagesChangeListener(PropertyChangeListener listener);

	public void removeBookingsChangeListener(PropertyChangeListener listener);

	// ////////////////////////////////////////////////////////////////
	//
	// BOOKING MESSAGE STATUS
	//
	// ////////////////////////////////////////////////////////////////

	public void setBookingCancelledByClient(final long timeCode, final Object activityInstance,
			final RequestListener<Integer> listener);

	public void setBookingRating(final long timeCode, final Rating rating,
			final Object activityInstance,
			final RequestListener<Integer> listener);

	public void setBookingRead(final long timeCode, final Object activityInstance,
			final RequestListener<Integer> listener);

	public void setBookingArrivalNotified(final long timeCode, final Object activityInstance,
			final RequestListener<Integer> listener);

	public void setBookingDeletedTime(final long timeCode, final long deletedTime, final Object activityInstance,
			final RequestListener<Integer> listener);


	public void deleteBookingRequest(final long timeCode,
			final RequestListener<Integer> listener);

	public void setBookingStatus(final int bookerId, final int idType, final long bookingServerId,
			final String reference, final long bookTime, final boolean cleanupRequired, final Object activityInstance,
			final RequestListener<Integer> listener);

	public void deleteBookingRequestsDueBeforeTime(final long timeCode,
			final RequestListener<Integer> listener);

	/**
	 * Generic like getAllBookings, so the listener gets back a value of the caller's own
	 * collection type T.
	 */
	public <T extends Collection<Booking>> void importBookingsAndReplaceZeroServerId(final T newBookings, final Object activityInstance,
			final RequestListener<T> listener);

	public void clearBookingsDeletedTimes(final Object activityInstance,
			final RequestListener<Integer> listener);

	/**
	 * The only method whose listener takes an int[], so its callback carries several integers at
	 * once rather than a single Integer.
	 */
	public void purgeDeletedBookingsWithMessages(long timeMs, Object activityInstance, RequestListener<int[]> listener);

	// ////////////////////////////////////////////////////////////////
	//
	// CREDIT CARDS
	//
	// ////////////////////////////////////////////////////////////////

	public void getCreditCards(RequestListener<List<PCreditCardDetails>> listener);

	public void getCreditCard(String clientBookingId, RequestListener<PCreditCardDetails> listener);

	public void addCreditCard(PCreditCardDetails creditCard, RequestListener<PCreditCardDetails> listener);

	public void updateCreditCard(PCreditCardDetails creditCard, RequestListener<PCreditCardDetails> listener);

	public void removeCreditCard(String clientBookingId, RequestListener<Boolean> listener);

	public void replaceDefaultDriverNotes(String[] array, RequestListener<Void> object);

	/**
	 * Unlike its payment and credit-card neighbours, this takes no RequestListener, so the caller
	 * gets neither a completion nor a failure notice.
	 */
	public void addPaymentDetails(PPaymentChargeStatusResponse response);
	
	public void getLatestPaymentDetails(RequestListener<PPaymentChargeStatusResponse> listener);
	
	/**
	 * Payment details are keyed by a long clientBookingId, whereas getCreditCard and
	 * removeCreditCard take clientBookingId as a String.
	 */
	public void getPaymentDetails(
			long clientBookingId,
			RequestListener<List<PPaymentChargeStatusResponse>> requestListener);

	public void deletePaymentDetails(long clientBookingId, RequestListener<Boolean> requestListener);
}
