/*
 * Collects problem reports and service feedback, queues them and uploads them in batches as HTML
 * bodies through LogSender. The public sendProblemReport runs on the main thread: it captures Play
 * Services state and asks the data store to fill booking collections. It then passes everything to
 * the protected overload, which queues a ProblemReport and starts a ReportSenderTask when none is
 * running. Each task takes the whole queue, builds one combined message and uploads it. When it
 * finishes, it starts another task if new reports arrived in the meantime. logCustomEvent is
 * separate and forwards events to Firebase Analytics.
 */
package com.ralratia.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralratia.lib.LogsMessageBuilder;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.BookingWithMessages;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.smartmove.androidfilelogger.ApiConfig;
import com.smartmove.androidfilelogger.LogManagerInterface;
import com.smartmove.androidfilelogger.LogSender;
import com.smartmove.androidfilelogger.LogSenderCallback;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class ProblemReporter implements ProblemReportInterface {
    private Context context;
    private AppStateInterface appState;
    private DataStoreInterface dataStore;
    private LogManagerInterface logManager;
    /**
     * Cached by getProblemReportUri after the first successful parse; stays null while no valid
     * URI has been built.
     */
    private URI problemReportUri = null;
    /**
     * Reports waiting to be uploaded. A task drains it in onPreExecute, and entries added during
     * an upload are picked up by the next task in the chain.
     */
    private final List<ProblemReport> problemReportQueue = new ArrayList<>();
    /**
     * Set when a task is started and cleared when a task finishes with an empty queue or is
     * cancelled for lack of a URI. While it is true, new reports only join the queue.
     */
    private boolean reportBeingSent = false;

    /**
     * Snapshot of one report, with the Play Services state captured when it was raised; the
     * booking collections are filled by the data store before the report is built.
     */
    private static class ProblemReport {
        final String message;
        final Throwable cause;
        final Date timestamp;
        final Collection<BookingRequest> bookingRequests;
        final Collection<BookingWithMessages> bookingsWithMessages;
        final String googlePlayServicesAvailability;
        final String googlePlayServicesVersion;
        final ReportType type;

        public ProblemReport(String message, Throwable cause, Date timestamp,
                             Collection<BookingRequest> bookingRequests,
                             Collection<BookingWithMessages> bookingsWithMessages,
                             String googlePlayServicesAvailability,
                             String googlePlayServicesVersion,
                             ReportType type) {
            this.message = message;
            this.cause = cause;
            this.timestamp = timestamp;
            this.bookingRequests = bookingRequests;
            this.bookingsWithMessages = bookingsWithMessages;
            this.googlePlayServicesAvailability = googlePlayServicesAvailability;
            this.googlePlayServicesVersion = googlePlayServicesVersion;
            this.type = type;
        }
    }

    public ProblemReporter(Context context, AppStateInterface appState, DataStoreInterface dataStore,
                           LogManagerInterface logManager) {
        this.context = context;
        this.appState = appState;
        this.dataStore = dataStore;
        this.logManager = logManager;

        // Hands this reporter to the data store; without a data store, reports carry no booking
        // data.
        if (null != dataStore) {
            dataStore.setProblemReporter(this);
        }
    }

    @Override
    public void sendProblemReport(final String message, final Throwable cause,
                                  final Date timestamp, final ReportType reportType) {
        // Throws IllegalStateException off the main thread. The queue and flag are also used by
        // the task's onPreExecute and onPostExecute, which run on the main thread.
        if (!isMainThread()) {
            throw new IllegalStateException("must call on main thread");
        }

        final String googlePlayServicesAvailability = getGooglePlayServicesAvailability();
        final String googlePlayServicesVersion = getGoogleplayServicesVersion();
        // These start empty and are filled by dataStore.getAllData. The report is sent from the
        // listener, so it waits until that read completes.
        final Collection<BookingRequest> bookingRequests = new ArrayList<>();
        final Collection<BookingWithMessages> bookingsWithMessages = new ArrayList<>();
        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(message);

        if (null != dataStore) {
            DataStoreInterface.RequestListener<Void> listener = new DataStoreInterface.RequestListener<Void>() {
                @Override
                public void onComplete(Void obj) {
                    sendProblemReport(messageBuilder.toString(), cause, timestamp,
                            bookingRequests, bookingsWithMessages, googlePlayServicesAvailability,
                            googlePlayServicesVersion, reportType);
                }

                @Override
                public void onException(DataStoreException ex) {
                    // A failed read does not drop the report: the error text is appended and
                    // whatever the collections hold is sent. For example, "Crash" becomes
                    // "Crash\nerror reading data store: " followed by the exception message.
                    messageBuilder.append("\nerror reading data store: ").append(ex.getMessage());
                    sendProblemReport(messageBuilder.toString(), cause, timestamp,
                            bookingRequests, bookingsWithMessages, googlePlayServicesAvailability,
                            googlePlayServicesVersion, reportType);
                }
            };

            dataStore.getAllData(bookingRequests, bookingsWithMessages, listener);
        } else {
            // Without a data store the report goes out at once with empty booking collections.
            sendProblemReport(messageBuilder.toString(), cause, timestamp,
                    bookingRequests, bookingsWithMessages, googlePlayServicesAvailability,
                    googlePlayServicesVersion, reportType);
        }
    }

    @Override
    public void sendProblemReport(String message, Throwable cause, Date timestamp) {
        // Reports without an explicit type are sent as RalraTiaLogs.
        sendProblemReport(message, cause, timestamp, ReportType.RalraTiaLogs);
    }

    @Override
    public void logCustomEvent(String eventName, Map<String, Object> eventData) {
        Bundle bundle = new Bundle();

        if(eventData != null){
            // Non-string values are stored through toString(), so for example Integer 42 becomes
            // "42".
            for(Map.Entry<String, Object> item: eventData.entrySet()){
                if(item.getValue() instanceof String)
                    bundle.putString(item.getKey(), (String)item.getValue());
                else
                    bundle.putString(item.getKey(), item.getValue().toString());
            }
        }
        // Added after the loop, so this overwrites any "version" key supplied in eventData.
        bundle.putString("version", Integer.toString(appState.getVersionCode()));
        RalraTiaApp.firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Reached either directly or from the data store callback, once the booking data has been
     * gathered.
     */
    protected void sendProblemReport(String message, Throwable cause, Date timestamp,
                                     Collection<BookingRequest> bookingRequests,
                                     Collection<BookingWithMessages> bookingsWithMessages,
                                     String googlePlayServicesAvailability,
                                     String googlePlayServicesVersion,
                                     ReportType reportType) {
        // Don't send in Automated Mode.
        if (Build.MODEL.contains("Calypso AppCrawler")) {
            return;
        }

        ProblemReport problemReport = new ProblemReport(message, cause, timestamp, bookingRequests,
                bookingsWithMessages, googlePlayServicesAvailability, googlePlayServicesVersion, reportType);

        // Queued before the flag check, so a report raised during an upload is sent by the next
        // task in the chain.
        problemReportQueue.add(problemReport);

        if (reportBeingSent == false) {
            reportBeingSent = true;
            // Only a report arriving while no task runs starts one; later ones wait in the queue.
            new ReportSenderTask().execute();
        }
    }

    private class ReportSenderTask extends AsyncTask<Void, Void, Void> {
        private List<ProblemReport> reportList;
        private URI uri;
        private String subject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both values are resolved here on the main thread, before the background work reads
            // them.
            uri = getProblemReportUri();
            subject = getLogReportSubject();

            if(uri == null) {
                // Without a URI nothing can be sent. A cancelled AsyncTask skips doInBackground
                // and onPostExecute, so the flag is cleared here to let the next report start a
                // new task. The queue is kept, so waiting reports go out with that later attempt.
                super.cancel(false);
                reportBeingSent = false;
                return;
            }

            // Copies and empties the queue in one step, so the background thread works on its own
            // list while new reports keep queueing.
            reportList = new ArrayList<>(problemReportQueue);
            problemReportQueue.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final StringBuilder messageBuilder = new StringBuilder();

            // For example, three queued reports start the body with "Combined problem report,
            // count=3"; a single report has no such prefix.
            if(reportList.size() > 1) {
                messageBuilder.append("Combined problem report, count=");
                messageBuilder.append(reportList.size());
            }

            // A single report keeps its own type; a combined batch is always sent as
            // RalraTiaLogs.
            ReportType reportType = reportList.size() == 1 ? reportList.get(0).type : ReportType.RalraTiaLogs;
            // The fleet is known only when the app settings list exactly one fleet id. A
            // ServiceFeedback report with a last booking replaces it below, and with several such
            // reports the last one processed wins. For example, settings [7] plus feedback about a
            // fleet-12 booking sends fleet 12.
            Integer fleetId = null;

            if( appState.getAppSettings() != null && appState.getAppSettings().getFleetIds().size() == 1)
                fleetId = appState.getAppSettings().getFleetIds().get(0);

            for (ProblemReport problemReport : reportList) {
                switch(problemReport.type) {
                    case RalraTiaLogs:
                        messageBuilder.append("<h2> Next Problem Report" + "</h2>\n");

                        LogsMessageBuilder logsMessageBuilder = new LogsMessageBuilder(appState);
                        // The non-greedy pattern strips each tag separately, so "a <b>x</b> c"
                        // becomes "a x c" with the surrounding text kept.
                        logsMessageBuilder.setMessage(problemReport.message.replaceAll("\\<.*?>", ""));// remove html
                        logsMessageBuilder.setTimestamp(problemReport.timestamp);
                        logsMessageBuilder.setBookingRequests(problemReport.bookingRequests);
                        logsMessageBuilder.setBookingsWithMessages(problemReport.bookingsWithMessages);
                        logsMessageBuilder.setThrowable(problemReport.cause);
                        logsMessageBuilder.setGooglePlayServicesAvailability(problemReport.googlePlayServicesAvailability);
                        logsMessageBuilder.setGooglePlayServicesVersion(problemReport.googlePlayServicesVersion);

                        logsMessageBuilder.build(messageBuilder);
                        break;
                    case ServiceFeedback:
                        // passenger message, passenger details and the last booking, if there is one
                        messageBuilder.append("<h2>Message</h2>");
                        messageBuilder.append(problemReport.message.replaceAll("\\<.*?>", ""));// remove html.
                        messageBuilder.append("<h2>Passenger Details:</h2>");
                        messageBuilder.append("Name: ");
                        messageBuilder.append(appState.getContactName());
                        messageBuilder.append("<br/>");
                        messageBuilder.append("Phone Number: ");
                        messageBuilder.append(appState.getContactPhone());
                        messageBuilder.append("<br/>");
                        messageBuilder.append("Email: ");
                        messageBuilder.append(appState.getContactEmail());
                        messageBuilder.append("<br/>");

                        BookingWithMessages lastBookingPackets = null;

                        if(problemReport.bookingsWithMessages != null && !problemReport.bookingsWithMessages.isEmpty()) {
                            // The collection is copied only so it can be indexed; the last booking
                            // is the final element in the collection's iteration order.
                            List<BookingWithMessages> list = new ArrayList<BookingWithMessages>(problemReport.bookingsWithMessages);
                            lastBookingPackets = list.get(problemReport.bookingsWithMessages.size() - 1);
                        }

                        Booking booking = null;

                        if(lastBookingPackets != null)
                            booking = lastBookingPackets.booking;

                        if(booking != null) {
                            fleetId = booking.getFleetId();

                            messageBuilder.append("<h2>Last Booking:</h2>");

                            messageBuilder.append("Fleet: ");
                            messageBuilder.append(booking.getFleetName());
                            messageBuilder.append("<br/>");

                            messageBuilder.append("Booking ID: ");
                            RServerData serverData = appState.getServerData(booking.getServerId());
                            // Used when appState has no server data for the booking's server id.
                            String serverUrl = "https://fleets.example";

                            if(serverData != null)
                                serverUrl = "https://" + serverData.getServerUrl();

                            // Builds a link to the server's WebAdmin page, with the anchor
                            // REPORT_BOOKING-<bookingId>_<fleetId>. For example, booking 1234 in
                            // fleet 7 gives REPORT_BOOKING-1234_7.
                            messageBuilder.append("<a href=");
                            messageBuilder.append(serverUrl);
                            messageBuilder.append("/WebAdmin/WebAdmin.html#REPORT_BOOKING-");
                            messageBuilder.append(booking.getBookingId());
                            messageBuilder.append("_");
                            messageBuilder.append(booking.getFleetId());
                            messageBuilder.append(">");
                            messageBuilder.append(booking.getBookingId());
                            messageBuilder.append("</a>");
                            messageBuilder.append("<br/>");

                            messageBuilder.append("Booking Status: ");
                            messageBuilder.append(booking.getStatus());
                            messageBuilder.append("<br/>");

                            String address = null;

                            if(booking.getBooking() != null && booking.getBooking().getPickup() != null)
                                address = booking.getBooking().getPickup().getText();

                            if(address != null) {
                                messageBuilder.append("Pickup Address: ");
                                messageBuilder.append(address);
                                messageBuilder.append("<br/>");
                            }

                            String destination = null;

                            // Only the first destination is shown, and only when the list is
                            // non-empty.
                            if(booking.getBooking() != null && booking.getBooking().getDestinations() != null
                                    && booking.getBooking().getDestinations().isEmpty() == false )
                                destination = booking.getBooking().getDestinations().get(0).getText();

                            if(destination != null) {
                                messageBuilder.append("Destination Address: ");
                                messageBuilder.append(destination);
                                messageBuilder.append("<br/>");
                            }
                        }
                        break;
                }
            }

            Map<String, String> parameters = new HashMap<>();
            // One upload carries the whole batch: its type, HTML body and subject, plus the fleet
            // when one was determined.
            parameters.put("type", reportType.name());
            parameters.put("body", messageBuilder.toString());
            parameters.put("subject", subject);

            if(fleetId != null)
                parameters.put("fleet", fleetId.toString());

            ApiConfig apiConfig = new ApiConfig(uri.toString(), parameters);
            LogSender logSender = new LogSender(apiConfig, logManager);

            // The callback only logs the outcome; reports in this batch are not put back in the
            // queue.
            LogSenderCallback callback = new LogSenderCallback() {
                    @Override
                    public void onSuccess() {
                        Timber.i("Succesfully sent logs");
                    }

                    @Override
                    public void onFailure() {
                        Timber.e("Failed to send logs");
                    }
                };

            logSender.sendLogs(callback, -1, parameters);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Reports that arrived during the upload are sent by a fresh task. The flag stays true
            // through the chain and is cleared only when the queue is empty.
            if( problemReportQueue.size() > 0)
                new ReportSenderTask().execute();
            else
                reportBeingSent = false;
        }
    }

    /**
     * Combines the app's label with appState's environment; the label falls back to "<undef>" when
     * the app has no label resource.
     */
    protected String getLogReportSubject() {
        String application = "<undef>";

        if(context.getApplicationInfo().labelRes != 0) {
            application = context.getString(context.getApplicationInfo().labelRes);
        }

        return String.format("RalraTia Logs Uploaded (Android %s %s)",
                    application, appState.getEnvironment());
    }

    /**
     * Formats the device's Play Services check as "code - NAME", for example "0 - SUCCESS". Codes
     * not listed here become "<code> - UnexpectedValue".
     */
    private String getGooglePlayServicesAvailability() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(context);
        String description;

        switch (result) {
            case ConnectionResult.SUCCESS:
                description = "SUCCESS";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                description = "SERVICE_DISABLED";
                break;
            case ConnectionResult.SERVICE_INVALID:
                description = "SERVICE_INVALID";
                break;
            case ConnectionResult.SERVICE_MISSING:
                description = "SERVICE_MISSING";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                description = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            default:
                description = "UnexpectedValue";
                break;
        }

        return String.format(Locale.getDefault(), "%d - %s", result, description);
    }

    /**
     * Both values are static constants of GoogleApiAvailability, so this reports the package name
     * and that constant version code without querying the device.
     */
    private String getGoogleplayServicesVersion() {
        String packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        int versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

        return String.format(Locale.getDefault(), "%s - (%d)", packageName, versionCode);
    }

    /**
     * Resolution order: the cached value, then appState's URI, then the logging_url_fallback
     * string resource.
     */
    public URI getProblemReportUri() {
        if (problemReportUri != null) {
            return problemReportUri;
        }

        String problemReportStr = appState.getProblemReportUri();

        if (problemReportStr == null) {
            problemReportStr = context.getString(R.string.logging_url_fallback);
        }

        try {
            problemReportUri = new URI(problemReportStr);
        } catch (URISyntaxException e) {
            Timber.w(e, "Error parsing \"" + problemReportStr + "\" as URI");
        }

        return problemReportUri;
    }

    /**
     * True only when called on the thread that owns the main Looper.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
