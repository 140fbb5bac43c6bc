package com.ralratia.lib.bookingstore;

import android.content.Context;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An in-memory layer over the booking store that preserves booking information even if the app is
 * terminated.
 * 
 * <p>
 * The booking store <strong>only stores and provides read access</strong> to booking information.
 * 
 * <p>
 * Threading: this class assumes that the calling code does not access the store in parallel
 * threads. Therefore you should always access it from the same thread (normally the main Android UI
 * thread).
 * 
 */
public class BookingStore {

	/**
	 * The static booking store singleton
	 */
	private static BookingStore singleton;

	/**
	 * An integer that can be incremented to control the JSON format version for booking storage
	 * serialisation. Allows incompatible changes in the format.
	 */
	public static final int BOOKING_STORE_VERSION = 1;

	/**
	 * The name of the file used to store the booking data.
	 */
	public static final String BOOKING_STORE_FILENAME = "bookings.json";

	/**
	 * These keys define the stored JSON layout. Renaming one makes files written earlier fail to
	 * decode, because most keys are read with required getters.
	 */
	public static final String BOOKINGSTORE_FIELDNAME_FORMAT_VERSION = "formatVersion";
	public static final String BOOKINGSTORE_FIELDNAME_BOOKING_LIST = "bookingList";
	public static final String BOOKINGSTORE_FIELDNAME_BOOKING = "booking";
	public static final String BOOKINGSTORE_FIELDNAME_BOOKING_STATUS = "bookingStatus";
	public static final String BOOKINGSTORE_FIELDNAME_FLEET_NAME = "fleetName";
	public static final String BOOKINGSTORE_FIELDNAME_FLEET_TIME_ZONE = "fleetTimeZone";
	public static final String BOOKINGSTORE_FIELDNAME_CLIENT_CANCELLED = "clientCancelled";
	public static final String BOOKINGSTORE_FIELDNAME_TIME_CREATED = "timeCreated";
	public static final String BOOKINGSTORE_FIELDNAME_READ = "read";

	/**
	 * A decoder interface for creating a {@link BookingStoreRecord} from a {@link JSONObject}.
	 * 
	 */
	interface ClientBookingRecordJsonDecoder {
		/**
		 * Throws JSONException when a record cannot be decoded, and loadBookings then skips that
		 * record.
		 */
		BookingStoreRecord decode(JSONObject json) throws JSONException;
	}

	/**
	 * The default implementation that decodes the JSON using the default algorithm.
	 */
	private final ClientBookingRecordJsonDecoder clientRecordJsonDecoder = new ClientBookingRecordJsonDecoder() {

		@Override
		public BookingStoreRecord decode(JSONObject json) throws JSONException {

			// The booking, status, fleet name, time zone and cancellation flag are required. A
			// missing key throws JSONException, so the whole record is dropped.
			JSONObject bookingJson = json.getJSONObject(BOOKINGSTORE_FIELDNAME_BOOKING);
			JSONObject bookingStatusJson = json.getJSONObject(BOOKINGSTORE_FIELDNAME_BOOKING_STATUS);
			String fleetName = json.getString(BOOKINGSTORE_FIELDNAME_FLEET_NAME);
			String fleetTimeZone = json.getString(BOOKINGSTORE_FIELDNAME_FLEET_TIME_ZONE);
			boolean clientCancelled = json.getBoolean(BOOKINGSTORE_FIELDNAME_CLIENT_CANCELLED);

			// The read flag is optional, so records stored without it come back as unread.
			boolean read = json.optBoolean(BOOKINGSTORE_FIELDNAME_READ, false);

			/* The small part that is optional is the time created information. */
			long timeCreated = 0;
			// Catching every exception covers both a missing key and a non-numeric value. Either
			// way timeCreated stays 0, the value BookingStoreRecord treats as absent.
			try {
				timeCreated = json.getLong(BOOKINGSTORE_FIELDNAME_TIME_CREATED);
			}
			catch (Exception ignore) {
			}

			PBooking booking = new PBooking();
			PBookingStatus status = new PBookingStatus();
			// A JSONException from either readObject drops this record in the same way as a
			// missing key.
			booking.readObject(bookingJson);
			status.readObject(bookingStatusJson);

			return new BookingStoreRecord(booking, status, fleetName, fleetTimeZone, clientCancelled,
					timeCreated, read);
		}
	};

	/**
	 * Set to true during {@link #assertInitialised(Context)} to prevent accidentally initialising
	 * more than once.
	 */
	private boolean initialised = false;

	/**
	 * The actual list of bookings built whenever the booking store is initialised from storage.
	 */
	private final List<BookingStoreRecord> bookingList = new ArrayList<BookingStoreRecord>();

	/**
	 * A wrapped view on the bookingList, so we don't need to create a new instance every time one is
	 * needed
	 */
	private final List<BookingStoreRecord> unmodifiableBookingList = Collections
			.unmodifiableList(bookingList);

	/**
	 * Default constructor for the booking store. All initialisation is done lazily when booking state
	 * is first accessed.
	 */
	private BookingStore() {
	}

	/**
	 * Get the static booking store singleton.
	 * 
	 * @return The booking store singleton instance.
	 */
	public static BookingStore getSingleton() {
		// This lazy creation has no locking, so it relies on all access coming from one thread.
		if (null == singleton) {
			singleton = new BookingStore();
		}
		return singleton;
	}

	/**
	 * Assert that we are running on the main thread.
	 * 
	 * @throws IllegalStateException if not on the main thread.
	 */
	private static void assertMainThread() {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalStateException("must be on the main thread");
		}
	}

	/**
	 * <p>
	 * Read the booking store content from a file into a single String object.
	 * 
	 * @param context The application context.
	 * @return The content of the file, or null if the file does not exist.
	 * @throws BookingStoreException if the file exists but is not readable.
	 */
	static String loadBookingStoreContent(Context context) throws BookingStoreException {
		// A missing file is the normal state before anything has been stored. It yields null
		// rather than an error, and the loaded list stays empty.
		if (!context.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME).exists()) {
			return null;
		}
		FileInputStream fis;
		try {
			fis = context.openFileInput(BookingStore.BOOKING_STORE_FILENAME);
		}
		catch (IOException e) {
			throw new BookingStoreException("Failed to open booking store", e);
		}
		// read string from the file line by line
		StringBuilder content = new StringBuilder();
		BufferedReader reader = null;
		try {
			// This uses the platform default charset, the same one OutputStreamWriter uses in
			// storeBookingList, so writing and reading agree.
			reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			// Line breaks are dropped. The stored text is compact JSON from JSONObject.toString,
			// which escapes newlines inside strings, so nothing is lost.
			while (null != (line = reader.readLine())) {
				content.append(line);
			}
		}
		catch (IOException e) {
			throw new BookingStoreException("Error reading booking storage file", e);
		}
		finally {
			try {
				// Closing the reader also closes fis. A close failure is ignored because the
				// content has already been read or an error is already propagating.
				if (null != reader) {
					reader.close();
				}
			}
			catch (IOException ignore) {
			}
		}
		return content.toString();
	}

	/**
	 * Load the list of booking data from the packaged format to a list.
	 * <p>
	 * If the method fails with an exception, then the state of the output object is undefined.
	 * 
	 * @param context The application context required to get access to stored data.
	 * @param bookingList An output list for storing the parsed booking list.
	 * @param clientRecordDecoder The decoder that will be used on each JSON object found in the
	 *            storage.
	 * @throws BookingStoreException if the file could not be read (a wrapped JSONException can be
	 *             obtained from {@link BookingStoreException#getCause()}).
	 */
	static void loadBookings(Context context, ArrayList<BookingStoreRecord> bookingList,
			ClientBookingRecordJsonDecoder clientRecordDecoder) throws BookingStoreException {
		String storeString = loadBookingStoreContent(context);
		if (null == storeString) {
			return;
		}
		JSONArray bookingListJson;
		try {
			JSONObject json = new JSONObject(storeString);
			// getInt only requires that the version is present and numeric. Its value is
			// discarded, so files of any version number go through the current decoder.
			json.getInt(BookingStore.BOOKINGSTORE_FIELDNAME_FORMAT_VERSION);
			bookingListJson = json
					.getJSONArray(BookingStore.BOOKINGSTORE_FIELDNAME_BOOKING_LIST);
		}
		catch (JSONException e) {
			throw new BookingStoreException("Error decoding all stored data", e);
		}
		/* decode each booking record and create a BookingStoreRecord instance */
		BookingStoreRecord record;
		// A bad record does not stop the loop. Every decodable record is added to the output list
		// before the first error is thrown.
		JSONException firstJsonError = null;
		for (int i = 0, len = bookingListJson.length(); i < len; i++) {
			try {
				record = clientRecordDecoder.decode(bookingListJson.getJSONObject(i));
				bookingList.add(record);
			}
			catch (JSONException clientError) {
				if (null == firstJsonError) {
					firstJsonError = clientError;
				}
			}
		}
		if (null != firstJsonError) {
			/* Records that could not be decoded are reported with the first error found. */
			throw new BookingStoreException("Error decoding stored data", firstJsonError);
		}
	}

	/**
	 * Used to write all the booking store information to its persistent storage.
	 * 
	 * @param context The application context allows filesystem access.
	 * @param bookingList The booking list to store.
	 * @throws BookingStoreException if the file could not be written (a wrapped IOException can be
	 *             obtained from {@link BookingStoreException#getCause()}).
	 */
	static void storeBookingList(Context context, List<BookingStoreRecord> bookingList)
			throws BookingStoreException {
		// The whole store is encoded to a string before any file is opened. An encoding error
		// therefore leaves the existing file untouched.
		JSONObject json = new JSONObject();
		String bookingJsonString;
		try {
			json.put(BookingStore.BOOKINGSTORE_FIELDNAME_FORMAT_VERSION,
					BookingStore.BOOKING_STORE_VERSION);
			JSONArray bookingListJson = new JSONArray();
			BookingStoreRecord booking;
			for (BookingStoreRecord bookingRecord : bookingList) {
				JSONObject bookingJson = new JSONObject();
				JSONObject bookingStatusJson = new JSONObject();
				booking = bookingRecord;
				booking.getBooking().writeObject(bookingJson);
				booking.getBookingStatus().writeObject(bookingStatusJson);
				JSONObject bookingRecordJson = new JSONObject();
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_BOOKING, bookingJson);
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_BOOKING_STATUS,
						bookingStatusJson);
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_FLEET_NAME,
						bookingRecord.getFleetName());
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_FLEET_TIME_ZONE,
						bookingRecord.getFleetTimeZoneId());
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_CLIENT_CANCELLED,
						bookingRecord.isClientCancelled());
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_TIME_CREATED,
						bookingRecord.getTimeCreated());
				bookingRecordJson.put(BookingStore.BOOKINGSTORE_FIELDNAME_READ,
						bookingRecord.isRead());
				bookingListJson.put(bookingRecordJson);
			}
			json.put(BookingStore.BOOKINGSTORE_FIELDNAME_BOOKING_LIST, bookingListJson);
			bookingJsonString = json.toString();
		}
		catch (JSONException e) {
			throw new BookingStoreException("Error encoding data for storage", e);
		}
		// Data is written to a temporary file and then renamed over bookings.json. A failed or
		// interrupted write leaves the previous file intact rather than a truncated one.
		String tempStorageFileName = BookingStore.BOOKING_STORE_FILENAME + ".tmp";
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates any temporary file left by an earlier failed attempt.
			fos = context.openFileOutput(tempStorageFileName, Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write(bookingJsonString);
			// The writer itself is never closed. Without this flush its buffered text would never
			// reach fos before fos is closed.
			writer.flush();
			fos.flush();
		}
		catch (IOException e) {
			throw new BookingStoreException("Error storing data", e);
		}
		finally {
			if (null != fos) {
				try {
					// An exception thrown from here replaces any exception already propagating
					// from the write.
					fos.close();
				}
				catch (IOException e) {
					/*
					 * This error is being caught rather than ignored because otherwise it might not
					 * ever be known when it occurs...
					 */
					throw new BookingStoreException("Error closing stored data file", e);
				}
			}
		}
		File tempFile = context.getFileStreamPath(tempStorageFileName);
		// If the rename fails, the temporary file stays behind and bookings.json keeps its
		// previous content.
		boolean renameOk = tempFile.renameTo(context.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME));
		if (!renameOk) {
			throw new BookingStoreException("Failed to rename temporary data file \""
					+ tempStorageFileName + "\" to its permanent name \"" + BOOKING_STORE_FILENAME
					+ "\"");
		}
	}

	/**
	 * For clearing up after logout, this method completely deletes the booking store file.
	 * 
	 * @throws BookingStoreException if there was a problem deleting the booking store
	 */
	public static void deleteLocalBookingStore(Context context) throws BookingStoreException {
		// A missing file counts as success. A directory at this path is reported as an error
		// rather than removed.
		File bookingStoreFile = context.getFileStreamPath(BOOKING_STORE_FILENAME);
		if (bookingStoreFile.exists()) {
			if (!bookingStoreFile.isFile()) {
				throw new BookingStoreException("The booking storage is not a file!");
			}
			if (!bookingStoreFile.delete()) {
				throw new BookingStoreException("Could not delete booking storage file: "
						+ BOOKING_STORE_FILENAME);
			}
		}
	}

	/**
	 * Seamlessly initialise the booking store when the static state is first accessed.
	 * 
	 * @param context The application context is not required to be provided. If the context value is
	 *            null and this method has already been called once, then the booking store is assumed
	 *            to be initialised. Calling this method with a non-null context is harmless and
	 *            return as quickly as possible if the booking store is already initialised.
	 * @throws BookingStoreException
	 */
	public void assertInitialised(Context context) throws BookingStoreException {
		// Once initialised, the context is ignored and the file is never read again.
		if (true == this.initialised) {
			return;
		}
		if (null == context) {
			throw new BookingStoreException(
					"The booking store is not initialised and context argument was not provided to initialise it");
		}
		// Loading goes into a separate list, so a failure leaves bookingList and initialised
		// unchanged and the next call tries the load again. Records that decoded before the error
		// are discarded.
		ArrayList<BookingStoreRecord> loadedBookingList = new ArrayList<BookingStoreRecord>();
		loadBookings(context, loadedBookingList, this.clientRecordJsonDecoder);
		this.bookingList.clear();
		this.bookingList.addAll(loadedBookingList);
		this.initialised = true;
	}

	/**
	 * Get the list of currently available bookings.
	 * 
	 * @param context the context in which this is called
	 * @return The list of current bookings, if any. The list is a read-only view on the actual booking
	 *         data and will reflect any changes that occur to the data. It will never be null.
	 * @throws BookingStoreException 
	 */
	public List<BookingStoreRecord> getAllBookings(Context context) throws BookingStoreException {
		// The same read-only view is returned every time, and it shows later changes to
		// bookingList.
		assertInitialised(context);
		return this.unmodifiableBookingList;
	}

}
