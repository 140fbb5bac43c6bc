package com.ralratia.lib.bookings;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RCancelBookingRequest;
import com.braromex.smartMove.common.ralratia.json.RCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.ralratia.lib.R;
import com.ralratia.lib.async.HttpRequester;
import com.ralratia.lib.async.HttpRequesterBuilderException;
import com.ralratia.lib.async.HttpRequesterException;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.MessageCode;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Flow: start() marks the booking cancelled-by-client in storage. The store listener then runs
 * doInBackground on the serial executor to POST the cancel request. onPostExecute marks the
 * booking Cancelled or reports an error. An AsyncTask executes only once, so each instance serves
 * one cancellation attempt.
 */
public class CancelBookingTask extends AsyncTask<Void, Integer, RCancelBookingResponse> {

    /**
     * The appState object used to send cancellation request to server
     */
    private AppStateInterface appState;

    /**
     * The booking objects of the booking to be cancelled
     */
    private Booking booking;

    /**
     * Listener of cancellation completion
     */
    private Listener listener;

    /**
     * Exception involved in cancellation
     */
    private Exception exception;

    /**
     * Interface used to handle the various conditions that may occur following an attempt to cancel a booking
     */
    public interface Listener {
        /**
         * titleId and detailsId are string resource ids. This class always passes null for
         * detailString.
         */
        void onError(int titleId, int detailsId, String detailString);
        void success();
    }

    /**
     * Constructor referencing the booking objects, the application state object and the listener of cancellation completion
     * @param booking                   The booking objects of the booking to be cancelled
     * @param appState                  The appState object used to send cancellation request to server
     * @param listener                  Listener of cancellation completion
     */
    public CancelBookingTask(Booking booking, ProblemReportInterface problemReporter, DataStoreInterface dataStore, AppStateInterface appState, Listener listener) {
        // problemReporter, dataStore and appState are used without null checks. booking may be
        // null; start() checks it.
        this.booking = booking;
        this.appState = appState;
        this.dataStore = dataStore;
        this.problemReporter = problemReporter;
        this.listener = listener;
    }

    /**
     * The listener to process a successful acknowledgment of the set booking cancelled on client
     */
    private DataStoreInterface.RequestListener<Integer> setBookingCancelledByClientListener = new DataStoreInterface.RequestListener<Integer>() {

        public void onException(DataStoreException e) {
            Timber.e( e, "setBookingCancelledByClientListener.onException");

            try {
                CancelBookingTask.this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (RejectedExecutionException rej) {
                Timber.e(rej, "setBookingCancelledByClientListener.onException: RejectedExecutionException");
                listener.onError(R.string.dialog_title_error, R.string.dialog_message_code_server, null);
            }
        }

        public void onComplete(Integer result) {
            Timber.i("setBookingCancelledByClientListener.onComplete %d", result);

            // call AsyncTask.doInBackground
            try {
                // The serial executor runs this task one at a time, after anything already queued
                // on it.
                CancelBookingTask.this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (RejectedExecutionException rej) {
                Timber.e(rej, "setBookingCancelledByClientListener.onComplete: RejectedExecutionException");
                listener.onError(R.string.dialog_title_error, R.string.dialog_message_code_server, null);
            }

        }
    };

    /**
     * Request object for cancel request to be sent to server
     */
    private RCancelBookingRequest request;
    private DataStoreInterface dataStore;
    private ProblemReportInterface problemReporter;

    /**
     * Method to send cancellation request to server and also any necessary tidy up operations
     */
    public void start() {

        // A null booking fails at once, before any event is logged, storage is touched or a
        // request is sent.
        if(booking == null) {
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_failed, null);
            return;
        }

        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put("server", booking.getServerId());
        //noinspection ConstantConditions
        attributes.put("fleet", booking.getFleetId());
        attributes.put("bookingId", booking.getBookingId());

        problemReporter.logCustomEvent("Cancel Slick Booking", attributes);

        // The network request starts only from this store call's listener.
        dataStore.setBookingCancelledByClient(booking.getRowid(), this, setBookingCancelledByClientListener);
    }

    @Override
    protected RCancelBookingResponse doInBackground(Void... params) {
        Timber.i("Running CancelBookingTask in background...");
        JSONObject json = new JSONObject();
        try {
            this.request = new RCancelBookingRequest();
            this.request.setAppId(this.appState.getPackageName());
            this.request.setToken(this.appState.getServerRequestToken());
            // The request takes an int id, so this cast keeps only the low 32 bits of the long,
            // e.g. 4294967297 becomes 1.
            this.request.setBookingId((int) this.booking.getBookingId());
            this.request.setFleetId(this.booking.getFleetId());
            this.request.setPhoneNumber(this.appState.getContactPhone());
            this.request.setPhoneId(this.appState.getDeviceId());
            this.request.writeObject(json);
        } catch (JSONException e) {
            Timber.e(e, "doInBackground: JSONException");
            this.exception = e;
            return null;
        }

        try {
            //Get the server
            RServerData server = this.appState.getServerData(this.booking.getServerId());
            //Build the proper URL string and build an HTTP requester with it
            String urlString = this.appState.getHttpPrefix() + server.getServerUrl()
                    + server.getRestPath() + this.appState.getBookingCancelServletEndpoint();
            // Every "/rest/" in the whole URL is collapsed, e.g. ".../rest/cancelServlet" becomes
            // ".../cancelServlet".
            urlString = urlString.replace("/rest/", "/"); // Hack to ignore REST path for this servlet

            HttpRequester requester = new HttpRequester.Builder(urlString)
                    .setRequestType(HttpRequester.Builder.RequestType.POST)
                    .addRequestBody(json.toString(), "application/json")
                    .build(this.appState.getNetworkLayer());

            // Run the request and get its response
            return this.decodeResponse(requester.getObjectResponse());

        } catch (Exception e) {
            // Any exception, including a response decode failure, ends as a null result.
            Timber.e( e, "doInBackground: Exception");
            this.exception = e;
            return null;
        }
    }

    /**
     * Method to decode JSON response from server into a RCancelBookingResponse object
     * @param response      The JSONObject response
     * @return              The RCancelBookingResponse object returned from server
     * @throws JSONException
     */
    private RCancelBookingResponse decodeResponse(JSONObject response) throws JSONException {
        RCancelBookingResponse cancelBookingResponse = new RCancelBookingResponse();
        cancelBookingResponse.readObject(response);
        return cancelBookingResponse;
    }

    /**
     * The listener to process a successful acknowledgment of the update booking status task
     */
    private final DataStoreInterface.RequestListener<Integer> updateBookingStatusTaskListener = new DataStoreInterface.RequestListener<Integer>() {

        public void onException(DataStoreException e) {
            Timber.w( e, "Server confirmed booking was cancelled, but client failed to update the booking in persistent storage");
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_storage_error, null);
        }

        public void onComplete(Integer result) {
            listener.success();
        }
    };

    /**
     * Runs on the main thread with the result of doInBackground.
     */
    @Override
    protected void onPostExecute(RCancelBookingResponse response) {

        if (response != null) {
            Timber.i("onPostExecute: response %s", response );

            // if we receive cancelled, or already cancelled or already complete, mark in local db
            boolean genuineCancel = (response.getMessageCode() == 0 && response.isCancelled());
            // Any of three outcomes marks the booking Cancelled in storage: code 0 with the
            // cancelled flag set, already cancelled, or already completed.
            boolean alreadyCancelled = response.getMessageCode() == MessageCode.ServerErrorBookingAlreadyCancelled.getCode();
            boolean alreadyCompleted = response.getMessageCode() == MessageCode.ServerErrorBookingAlreadyCompleted.getCode();

            if(genuineCancel ||alreadyCancelled ||alreadyCompleted){
                long timestamp = (new Date()).getTime();

                dataStore.setBookingStatus(
                        booking.getServerId(),
                        booking.getFleetId(),
                        booking.getBookingId(),
                        PhoneBookingStatus.Cancelled.name(),
                        timestamp,
                        true,
                        this,
                        updateBookingStatusTaskListener
                );
            }
            else {
                // Any other response, including code 0 with the cancelled flag unset, is treated
                // as an error.
                this.errorResponse(response);
            }
        }
        else {
            this.processException();
        }

    }

    /**
     * Log error and send report when booking cancellation request has error response from server
     * @param response      The cancellation response received from server
     */
    private void errorResponse(RCancelBookingResponse response) {

        HashMap<String,Object> attributes = new HashMap<>();
        attributes.put("server", booking.getServerId());
        //noinspection ConstantConditions
        attributes.put("fleet", booking.getFleetId());
        attributes.put("bookingId", booking.getBookingId());

        problemReporter.logCustomEvent("Failed Cancel Slick Booking", attributes);

        // request is non-null here, because a non-null response means doInBackground finished
        // building it.
        String msg = String.format(Locale.getDefault(), "messageCode=%s (%s) received error response, requested[servletUrl=%s, fleetId=%d], request=[%s]",
                response.getMessageCode(),
                MessageCode.getMessageCode(response.getMessageCode()),
                this.appState.getBookingCancelServletEndpoint(),
                this.request.getFleetId(),
                this.request.toString());
        Exception ex = new Exception("dummy for stack trace only");
        problemReporter.sendProblemReport(msg, ex, new Date());


        // Only the "already started" code gets its own message; every other error code gets the
        // generic failure text.
        if (response.getMessageCode() == MessageCode.ServerErrorBookingAlreadyStarted.getCode()) {
            // we might be able to cancel but the task is deemed to have started
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_bad_state, null);
        }
        else {
            // Some other problem
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_failed, null);
        }
    }

    /**
     * Log error and send report when no response received from server when trying to cancel booking
     */
    private void processException() {
        // Only a builder failure is reported as failed. Every other exception, including a JSON
        // error while building the request, is reported as uncertain.
        if (this.exception instanceof HttpRequesterBuilderException) {
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_failed, null);
        }
        else if (this.exception instanceof HttpRequesterException) {
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_uncertain, null);
        }
        else {
            listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_uncertain, null);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task has been cancelled, so the listener still
        // hears exactly one outcome.
        Timber.w("onCancelled");
        listener.onError(R.string.dialog_title_error, R.string.dialog_cancel_failed, null);
    }
}
