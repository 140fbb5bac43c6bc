package com.ralratia.lib.bookings;

import android.location.Location;
import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PLocation;
import com.braromex.smartMove.common.ralratia.json.RNewBookingRequest;
import com.braromex.smartMove.common.ralratia.json.RNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RResponse;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.R;
import com.ralratia.lib.async.HttpRequester;
import com.ralratia.lib.async.HttpRequesterBuilderException;
import com.ralratia.lib.async.HttpRequesterException;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.MessageCode;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Flow: start() saves a BookingRequest in storage. Its listener runs doInBackground on the serial
 * executor to POST the booking. On success, onPostExecute saves the confirmed booking and then
 * deletes the stored request. On failure, it deletes the request and reports the error. An
 * AsyncTask executes only once, so each instance serves one attempt.
 */
public class CreateBookingTask extends AsyncTask<BookingRequest, Integer, RNewBookingResponse> {

    public interface Listener {
        /**
         * Called if the booking creation is successful but the booking ID on the server side is not matching the booking ID in the client side
         * @param clientId
         * @param serverId
         */
        void bookingIdMismatch(long clientId, long serverId);

        /**
         * Called if an error occurs while communicating with the server, or occurs on the server side
         * @param title
         * @param details
         * @param additionalInfo An additional information for errors with detailed id, e.g. the server's error message
         */
        void onError(int title, int details, String additionalInfo);

        /**
         * Called when the booking is successfully confirmed on the server and saved in the client side
         * @param bookingCurrent
         */
        void bookingConfirmed(Booking bookingCurrent);
    }

    /**
     * The app state
     */
    private AppStateInterface appState;

    /**
     * Booking being created
     */
    private BookingRequest bookingRequest;

    /**
     * The exception thrown in case of an issue
     */
    private Exception exception;

    /**
     * The Request message object describing the new booking to the server
     */
    private RNewBookingRequest newBookingRequest;

    /**
     * Listener called in case of completion or error
     */
    private Listener listener;

    /**
     * Other information derived at creation time
     */
    private int serverId;
    private PFleet fleet;
    private PBooking booking;
    private long bookingId;
    private String pickupAddressSource;
    private String destinationAddressSource;
    private PhoneBookingStatus status;
    private Location myLocation;
    private DataStoreInterface dataStore;
    private ProblemReportInterface problemReporter;

    /**
     * Construtor referencing booking data to be saved to to persistent storage and to be submitted to the server
     * @param bookingCurrent            The booking object to be submitted
     * @param serverId                  The ID of the server to which booking will be submitted
     * @param fleet                     The target fleet object
     * @param pickupAddressSource
     * @param destinationAddressSource
     * @param status                    The placing status of the booking
     * @param appState                  The application state object used in the process of booking submission
     * @param listener                  Listener called in case of completion or error
     */
    public CreateBookingTask(PBooking bookingCurrent, long bookingId, PFleet fleet, String pickupAddressSource, String destinationAddressSource, Location myLocation, int serverId, ProblemReportInterface problemReporter, DataStoreInterface dataStore, PhoneBookingStatus status, AppStateInterface appState, Listener listener) {
        // The caller's PBooking is kept as passed; start() sets the device location on it before
        // it is stored and sent.
        this.booking = bookingCurrent;
        this.bookingId = bookingId;
        this.fleet = fleet;
        this.pickupAddressSource = pickupAddressSource;
        this.destinationAddressSource = destinationAddressSource;
        this.serverId = serverId;
        this.status = status;
        this.appState = appState;
        this.listener = listener;
        this.myLocation = myLocation;
        this.dataStore = dataStore;
        this.problemReporter = problemReporter;
    }

    /**
     * This starts the booking creation process
     */
    public void start() {

        // Attribute ids are joined with commas for the analytics event, and null entries become
        // empty, e.g. [3, null, 7] gives "3,,7". getAttributes() must not return null.
        StringBuilder attrList = new StringBuilder();

        for (Integer a :booking.getAttributes()) {
            if (attrList.length() > 0) {
                attrList.append(",");
            }
            attrList.append( a != null ? a.toString() : "");
        }

        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put("server", this.fleet.getServerId());
        attributes.put("fleet", this.fleet.getName());
        attributes.put("attributes", attrList.toString());

        problemReporter.logCustomEvent("Create Slick Booking", attributes);

        // Add to persistent storage

        long whenRequested = this.booking.getPickupTime();
        // A pickup time of 0 is stored as the current device time.
        if (whenRequested == 0) {
            whenRequested = System.currentTimeMillis();
        }

        String phoneNumber = this.fleet.getPhoneNumber();
        // A blank fleet phone number is stored as null, e.g. "  " becomes null. onPostExecute
        // repeats the same rule.
        if (phoneNumber != null && phoneNumber.trim().length() == 0) {
            phoneNumber = null;
        }

        // The device location is attached only when a fix is known. Accuracy stays unset when the
        // fix reports none.
        if (myLocation != null) {
            PLocation deviceLocation = new PLocation();
            deviceLocation.setTime(myLocation.getTime());
            deviceLocation.setLatitude(myLocation.getLatitude());
            deviceLocation.setLongitude(myLocation.getLongitude());
            if (myLocation.hasAccuracy()) {
                deviceLocation.setAccuracy(myLocation.getAccuracy());
            }
            this.booking.setDeviceLocation(deviceLocation);
        }

        // Nothing is sent to the server unless this store call succeeds, because its listener
        // starts the task.
        this.dataStore.addBookingRequest(
                whenRequested,
                this.fleet.getServerId(),
                this.fleet.getFleetId(),
                this.fleet.getName(),
                this.fleet.getTimeZone(),
                phoneNumber,
                this.booking,
                this.pickupAddressSource,
                this.destinationAddressSource,
                this.addBookingRequestListener
        );
    }


    /**
     * Listener called after adding the booking request to persistent storage
     */
    private final DataStoreInterface.RequestListener<BookingRequest> addBookingRequestListener = new DataStoreInterface.RequestListener<BookingRequest>() {

        public void onException(DataStoreException bookingRequestDataStoreException) {
            Timber.e(bookingRequestDataStoreException,  "Failed to add request");
            listener.onError(R.string.ralratia_bookingCreateErrorTitle_notCreated, R.string.ralratia_bookingNotCreated_dataStoreError, null);
        }

        public void onComplete(BookingRequest bookingRequest) {
            try {
                // The stored request, with its message id, is handed to doInBackground. The id is
                // later used to delete the request row.
                CreateBookingTask.this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, bookingRequest);
            } catch (RejectedExecutionException rej) {
                listener.onError(R.string.dialog_title_error, R.string.dialog_message_code_server, null);
            }
        }
    };

    @Override
    protected RNewBookingResponse doInBackground(BookingRequest... params) {

        // Exactly one BookingRequest is expected, as passed by addBookingRequestListener.
        BookingRequest request = params[0];

        JSONObject json = new JSONObject();
        try {
            // Set first, so errorResponse and rollbackAndWarn can use the message id even when
            // building the JSON fails.
            this.bookingRequest = request;

            this.newBookingRequest = new RNewBookingRequest();
            this.newBookingRequest.setPhoneId(this.appState.getDeviceId());
            this.newBookingRequest.setToken(this.appState.getServerRequestToken());
            this.newBookingRequest.setFleetId(this.fleet.getFleetId());
            this.newBookingRequest.setBooking(this.booking);
            this.newBookingRequest.setAppId(this.appState.getPackageName());

            this.newBookingRequest.writeObject(json);
        } catch (JSONException e) {
            // Wrapped as a builder exception, so processException treats the request as never sent
            // and rolls it back.
            this.exception = new HttpRequesterBuilderException(e);
            return null;
        }

        try {

            RServerData server = this.appState.getServerData(this.serverId);
            String urlString = this.appState.getHttpPrefix() + server.getServerUrl() + server.getRestPath() + this.appState.getBookingServletEndpoint();
            // Every "/rest/" in the whole URL is collapsed, e.g. ".../rest/bookingServlet" becomes
            // ".../bookingServlet".
            urlString = urlString.replace("/rest/", "/"); // Hack to ignore REST path for this servlet


            HttpRequester requester = new HttpRequester.Builder(urlString)
                    .setRequestType(HttpRequester.Builder.RequestType.POST)
                    .addRequestBody(json.toString(), "application/json")
                    .build(this.appState.getNetworkLayer());

            return this.decodeResponse(requester.getObjectResponse());
        } catch (Exception ex) {
            Timber.e( ex, "Booking creation exception");
            // Exceptions other than the HttpRequester types are kept as thrown, and
            // processException reports them as uncertain.
            this.exception = ex;
            return null;
        }
    }

    /**
     * Decode objects from the JSON response to the new booking request
     * @param response              The JSON response to the new booking request
     * @return                      A RNewBookingResponse object containing the decoded response
     * @throws JSONException
     */
    private RNewBookingResponse decodeResponse(JSONObject response) throws JSONException {
        RNewBookingResponse newBookingResponse = new RNewBookingResponse();
        newBookingResponse.readObject(response);
        return newBookingResponse;
    }

    private final DataStoreInterface.RequestListener<Booking> addBookingListener = new DataStoreInterface.RequestListener<Booking>() {


        // The request row is removed only after the confirmed booking is saved. The result of the
        // deletion is not observed.
        public void onComplete(Booking bookingCurrent) {

            // Remove the booking request from persistent storage
            dataStore.deleteBookingRequest(bookingRequest.getRequestMessageId(), null);
            listener.bookingConfirmed(bookingCurrent);
        }

        // The booking exists on the server but not in local storage, and the request row is left
        // in place.
        public void onException(DataStoreException dataStoreException) {
            Timber.w( dataStoreException, "Server confirmed newBooking, but client failed to save the booking to persistent storage");
            listener.onError(R.string.ralratia_bookingCreateErrorTitle_created, R.string.ralratia_bookingCreatedStoreUpdateFailed, null);
        }
    };

    @Override
    protected void onPostExecute(RNewBookingResponse response) {

        if (response != null) {

            // Success needs message code 0 and a positive booking id. Code 0 with an id of 0 or
            // less goes to errorResponse.
            if (response.getMessageCode() == 0 && response.getBookingId() > 0) {

                // Ensure that server returned booking ID is identical with client generated booking ID for updating booking
                if(booking.getBookingUpdateId() > 0 && response.getBookingId() != booking.getBookingUpdateId()) {
                    // For an update (BookingUpdateId > 0) the server must return the same id. For
                    // example, update 120 answered with 121 lands here; nothing is stored and the
                    // request row stays.
                    listener.bookingIdMismatch(booking.getBookingUpdateId(), response.getBookingId());
                }
                else {
                    Calendar.getInstance().getTimeZone();
                    // If server returned a valid booking ID, add booking to persistent storage
                    long useGmt = DateUtils.convert((new Date()).getTime(), TimeZone.getDefault(), TimeZone.getTimeZone(fleet.getTimeZone()));

                    String phoneNumber = this.fleet.getPhoneNumber();
                    if (phoneNumber != null && phoneNumber.trim().length() == 0) {
                        phoneNumber = null;
                    }

                    dataStore.addBooking(
                            this.bookingRequest.getRequestMessageId(),
                            this.serverId,
                            this.fleet.getFleetId(),
                            response.getBookingId(),
                            useGmt,
                            this.booking,
                            pickupAddressSource,
                            destinationAddressSource,
                            status.name(),
                            useGmt,
                            this.fleet.getName(),
                            this.fleet.getTimeZone(),
                            phoneNumber,
                            false,
                            false,
                            null,
                            false,
                            (this.booking.getBookingUpdateId() > 0), // If BookingUpdateId this is an update reservation
                            this,
                            this.addBookingListener
                    );

                }
            }
            else {
                // errorResponse rolls back the stored request and reports the error to the
                // listener.
                this.errorResponse(response);
            }
        }
        else {
            this.processException();
        }
    }

    /**
     * Log further errors in the event of an error response from the server
     * @param response      The response received from the server, which is determined to be an error response
     */
    private void errorResponse(RNewBookingResponse response) {

        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put("servletUrl", this.appState.getBookingServletEndpoint());
        //noinspection ConstantConditions
        attributes.put("fleet", this.bookingRequest.getFleetId());
        attributes.put("booking", this.bookingRequest.getBooking().toString());

        problemReporter.logCustomEvent("Failed Create Slick Booking", attributes);

        // The stored request is deleted and the user told the booking was not created before the
        // report is built.
        this.rollbackAndWarn(response);
        String msg = String.format(Locale.getDefault(),
                "Received error response messageCode=%s (%s), messageCodeText=%s, bookingId=%d, requested[servletUrl=%s, fleetId=%d], request=[%s]",
                response.getMessageCode(), response.getErrorMessage(), MessageCode.getMessageCode(response.getMessageCode()),
                response.getBookingId(),
                this.appState.getBookingServletEndpoint(),
                this.bookingRequest.getFleetId(),
                this.newBookingRequest.toString());
        Exception ex = new Exception(this.bookingRequest.getBooking().toString());
        Timber.e(ex,  msg);

        // A report is sent only for a negative booking id that is not a described fleet rejection.
        // A rejection with server text is shown to the user instead.
        if (response.getBookingId() < 0 && !this.isDescriptiveRejection(response)) {
            problemReporter.sendProblemReport(msg, ex, new Date());
        }
    }

    /**
     * Determines if handling of the booking problem does not require sending a problem report
     * @param response      The booking creation response received from the server, which is determined to be an error response
     * @return              Does handling of the booking problem require sending a problem report
     */
    private boolean isDescriptiveRejection(RNewBookingResponse response) {
        // A fleet rejection counts as descriptive only when the server's message is non-null and
        // non-empty.
        return response.getMessageCode() == MessageCode.BookingRejectedByFleet.getCode() &&
                response.getErrorMessage() != null && !response.getErrorMessage().isEmpty();
    }

    /**
     * Log error and invoke rollback when error occurs when submitting booking request to server
     */
    private void processException() {

        // Both HttpRequester types roll back the stored request. Any other exception leaves it in
        // place and reports an uncertain outcome.
        if (this.exception instanceof HttpRequesterBuilderException || this.exception instanceof HttpRequesterException) {
            this.requestFailed(this.exception);
        } else {
            // Nothing is deleted here, since the server may already have created the booking.
            listener.onError(R.string.ralratia_bookingCreateErrorTitle_uncertain, R.string.ralratia_bookingCreationUncertain_ResponseNotReceived, null);
        }
    }

    /**
     * Called when booking creation request fails to reach the server
     * @param ex        The exception used to log information
     */
    private void requestFailed(Exception ex) {
        Timber.e(ex,  "Error sending request");
        // With no response there is no detail text, and the details code falls back to -1.
        this.rollbackAndWarn(null);
    }

    /**
     * Invoked upon transmission error to roll back unregistering the booking
     * @param response      The error response received from the server
     */
    private void rollbackAndWarn(RResponse response) {
        // Delete booking request from persistent storage first
        this.dataStore.deleteBookingRequest(this.bookingRequest.getRequestMessageId(), null);

        String detailsMessage = null; // Show no more information in error detail string by default
        if (response != null) {
            // Use the server's error message, if any, as the detail string
            detailsMessage = response.getErrorMessage();
        }

        // Give feedback to user about current booking automated unregistering operation
        listener.onError(
                R.string.ralratia_bookingCreateErrorTitle_notCreated,
                ((response != null && response.getMessageCode()>0) ? response.getMessageCode() : -1), // Server message code if positive, otherwise -1
                detailsMessage);
    }

}
