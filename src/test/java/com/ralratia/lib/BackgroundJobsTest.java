/*
 * Robolectric tests that drive the app end to end against a local StubServer, one new server per
 * test on the fixed default port. Each test signs a user in through TestHost and usually books a
 * trip with book(). It then queues server responses for PHONE or hands push payloads to the app's
 * messaging service, and settles the main looper until the effect shows. Checks cover the data
 * store, shown dialogs, notifications, map markers, log uploads the server took, and files. The
 * server, the app and TestHost.main are shared by every step of a test, so a paused main screen
 * stays paused until a later step resumes it.
 */
package com.ralratia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.braromex.smartMove.common.ralratia.json.PBookingStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PNotification;
import com.braromex.smartMove.common.ralratia.json.PNotificationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.braromex.smartMove.common.ralratia.json.addresses.PSmartMoveDBAddressReference;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.ralratia.lib.bookingstore.BookingStore;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.BookingWithMessages;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.jobdispatcher.BookingMonitorService;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.summary.SummaryFragment;
import com.ralratia.stub.server.StubServer;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Messages, notifications, background and upkeep jobs, from the app's launcher against the
 * stand-in server (one stage of a trip per second; longer where a test needs the vehicle on its way a while).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Key that server.queue and server.unacknowledged use for this device's inbox in every test.
     */
    private static final String PHONE = "test-device-1";
    private final RalraTiaApp app = TestHost.app();
    private StubServer server;
    @Rule
    public final TestName test = new TestName();

    @Before
    public void startServer() throws Exception {
        String name = test.getMethodName();
        // Stage length comes from the test name: a name starting "push" gives 5000 ms, "monitor"
        // gives 2000 ms, and any other gives 1000 ms. So pushShowsANotification... runs at 5000
        // ms, monitorInTheBackground... runs at 2000 ms, and crashLogLeftBy... runs at 1000 ms.
        System.setProperty("stubserver.stepMillis", name.startsWith("push") ? "5000" : name.startsWith("monitor") ? "2000" : "1000");
        server = new StubServer();
        // The property is set only while this server is built, so it does not carry over into
        // anything created later in the run.
        System.clearProperty("stubserver.stepMillis");
        server.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Every test starts its server on the same fixed port, so each one must be stopped before
        // the next starts.
        server.stop();
    }

    @Test
    public void inboxMessagesAreProcessedIntoBookingsAndScreensAndAcknowledged() throws Exception {
        TestHost.startSignedIn();
        Booking booking = book();
        // push() always returns true, so each round pushes a status and then checks it; at 1000 ms
        // stages the booking reaches Complete within the settle limit.
        TestHost.settleUntil(() -> push("bookingStatus") && status(booking) == PhoneBookingStatus.Complete);
        assertEquals(PhoneBookingStatus.Complete, status(booking));

        // Replays the booking the app already holds as a fresh new-booking response, with the same
        // ids and trip.
        PNewBookingResponse created = new PNewBookingResponse();
        created.setBookingId((int) booking.getBookingId());
        created.setFleetId(booking.getFleetId());
        created.setServerId(booking.getServerId());
        created.setBooking(booking.getBooking());
        server.queue(PHONE, created);
        PCancelBookingResponse cancelled = new PCancelBookingResponse();
        // The cancellation carries id 999 rather than the booking's id.
        cancelled.setBookingId(999);
        cancelled.setFleetId(booking.getFleetId());
        cancelled.setServerId(booking.getServerId());
        server.queue(PHONE, cancelled);
        PBookingStatusResponse unknown = new PBookingStatusResponse();
        // This status response holds only a status text and no booking ids.
        unknown.setBookingStatus(new PBookingStatus());
        unknown.getBookingStatus().setStatus("Teleported");
        server.queue(PHONE, unknown);
        // An authorisation that is not yet paid comes first, then a charge status marked paid for
        // the same fare.
        server.queue(PHONE, payment(new PPaymentAuthorisationResponse(), booking, false));
        server.queue(PHONE, payment(new PPaymentChargeStatusResponse(), booking, true));
        // Pushes repeat until the server lists nothing unacknowledged for PHONE, so every queued
        // message was fetched and acknowledged.
        TestHost.settleUntil(() -> push("newBooking") && server.unacknowledged(PHONE).isEmpty());
        assertTrue(server.unacknowledged(PHONE).isEmpty());
        // None of the five queued messages moved the finished booking out of Complete.
        assertEquals(PhoneBookingStatus.Complete, status(booking));
        // the fare's payment request opens the payment screen, which shows the charge status; that is kept with the booking
        TestHost.settleUntil(() -> shown(app.getString(R.string.dialog_payment_success)));
        assertTrue(shown(app.getString(R.string.dialog_payment_success)));
        // Payment details are stored per booking id; the first entry is the charge status the
        // payment screen kept.
        PPaymentChargeStatusResponse charged = TestHost.<List<PPaymentChargeStatusResponse>>await(
                l -> app.getDatastore().getPaymentDetails(booking.getBookingId(), l)).get(0);
        assertTrue(charged.getPaymentDetails().isPaid());
        // a booking's payment details are removed together, however many statuses it has
        app.getDatastore().addPaymentDetails(charged);
        TestHost.<Boolean>await(l -> app.getDatastore().deletePaymentDetails(booking.getBookingId(), l));
        assertTrue(TestHost.<List<PPaymentChargeStatusResponse>>await(l -> app.getDatastore().getPaymentDetails(booking.getBookingId(), l)).isEmpty());
    }

    @Test
    public void driverAndFleetMessagesShowAsPopoversAndStayWithTheBookingUnread() throws Exception {
        TestHost.startSignedIn();
        Booking booking = book();
        // The driver message and the fleet notification are both queued before a single push, so
        // one inbox fetch must bring both.
        server.queue(PHONE, TestHost.driverMessage(booking, "Outside the main entrance"));
        PNotification notification = new PNotification();
        notification.setFleetId(booking.getFleetId());
        notification.setFleetName("Harbour Cabs");
        notification.setMessage("Fares are lower tonight");
        PNotificationResponse fleet = new PNotificationResponse();
        fleet.setNotification(notification);
        server.queue(PHONE, fleet);

        push("bookingMessage");
        // The wait needs both dialogs and an empty unacknowledged list, because popovers can show
        // before the acknowledgement reaches the server.
        TestHost.settleUntil(() -> server.unacknowledged(PHONE).isEmpty() && shown("Outside the main entrance") && shown("Fares are lower tonight"));
        assertTrue(shown("Outside the main entrance") && shown("Fares are lower tonight"));

        // The stored messages are looked up by server, fleet and booking id and collected into the
        // fresh list passed in.
        List<BookingMessage> kept = TestHost.await(l -> app.getDatastore().getBookingMessagesForBooking(booking.getServerId(),
                booking.getFleetId(), booking.getBookingId(), new ArrayList<BookingMessage>(), l));
        assertEquals("Outside the main entrance", kept.get(0).getMessageText());
        // Showing the popover does not mark the stored message read.
        assertFalse(kept.get(0).isRead());
        // The unread count is 1, so the fleet notification adds nothing to it.
        assertEquals(1, (int) TestHost.<Integer>await(l -> app.getDatastore().getUnreadCustomerMessageCount(l)));
    }

    @Test
    public void pushShowsANotificationInTheBackgroundMovesTheVehicleAndSendsRequestedLogs() throws Exception {
        RalraTiaActivity main = TestHost.startSignedIn();
        Booking booking = book();
        // With the main screen paused, a status push is shown as a system notification whose text
        // is the payload's message, "bookingStatus news" from push().
        TestHost.main.pause();
        push("bookingStatus");
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("bookingStatus news", shown.extras.getString(Notification.EXTRA_TEXT));

        TestHost.main.resume();
        GoogleMap map = ((MapView) main.findViewById(R.id.map_view)).getMap();
        // Status pushes repeat until the map carries a vehicle marker, which vehicle() finds by
        // its anchor.
        TestHost.settleUntil(() -> push("bookingStatus") && vehicle(map) != null);
        // The vehicle id is taken from the app's last known location, so the hand-built location
        // below refers to the same vehicle.
        PVehicleLocation booked = app.getApplicationState().getLastVehicleLocation();
        pushMessage(new JSONObject().put("responseType", "vehicleLocation").put("message", "").put("returnValue", "OK")
                .put("fleetId", booking.getFleetId()).put("bookingId", booking.getBookingId()).put("vehicleId", booked.getVehicleId())
                .put("vehicleLatitude", -33.8790).put("vehicleLongitude", 151.2070).put("vehicleDescription", "")
                .put("vehicleIdentifier", ""));
        // the marker drives there along the route (an animation takes 30 s)
        TestHost.settleUntil(() -> {
            // Each round idles the main looper 30 s of virtual time, enough for one full marker
            // animation. It then accepts a position within 1e-4 degrees; the latitude adds 33.8790
            // because the target is negative.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return Math.abs(vehicle(map).getPosition().latitude + 33.8790) < 1e-4
                    && Math.abs(vehicle(map).getPosition().longitude - 151.2070) < 1e-4;
        });
        assertEquals(-33.8790, vehicle(map).getPosition().latitude, 1e-4);
        assertEquals(151.2070, vehicle(map).getPosition().longitude, 1e-4);

        // A requestLogs payload makes the app upload a report; logged() waits for the upload
        // holding the requester and reason.
        pushMessage(new JSONObject().put("responseType", "requestLogs").put("message", "").put("returnValue", "OK")
                .put("requestedBy", "support").put("reason", "slow map"));
        String report = logged("Logs requested by: support, reason: slow map");
        // The report lists bookings under an h3 heading, each starting with the booking identifier
        // and a space, followed by the pickup text set in book().
        assertTrue(report, report.contains("<h3>Bookings</h3>\n" + booking.getIdentifier() + " ")
                && report.contains("Central Station, Eddy Avenue"));
        // The upload also carries log lines written during app start-up, not only those written
        // after the request.
        assertTrue(report.contains("I/AppInitialiser: Fetching app settings"));
    }

    @Test
    public void monitorInTheBackgroundNotifiesTheVehicleArrivalAndOpensTheBooking() throws Exception {
        TestHost.startSignedIn();
        Booking booking = book();
        TestHost.main.pause();
        // The app must report its main activity as not in the foreground, or the monitor would not
        // be running in the background.
        assertFalse(app.isMainActivityForeground());
        // The first pending scheduled job is taken and run by hand below with its own id and
        // extras.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        Thread.sleep(2200); // the vehicle is on its way once the server's clock has moved a stage on
        // The service is only created, never started; onStartJob is called directly with
        // parameters that carry just the job id and extras, with the rest null, false or 0.
        BookingMonitorService service = Robolectric.buildService(BookingMonitorService.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        TestHost.settleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification arrival = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text is the app's vehicle-arriving string, raised by the job without
        // any push.
        assertEquals(app.getString(R.string.vehicle_arriving_notification), arrival.extras.getString(Notification.EXTRA_TEXT));

        // The notification's content intent opens RalraTiaActivity; delivering it to the paused
        // main screen and resuming marks the booking's arrival as notified.
        Intent open = shadowOf(arrival.contentIntent).getSavedIntent();
        assertEquals(RalraTiaActivity.class.getName(), open.getComponent().getClassName());
        TestHost.main.newIntent(open).resume();
        TestHost.settleUntil(() -> app.getBookingManager().getBooking(booking.getIdentifier()).isArrivalNotified());
        assertTrue(app.getBookingManager().getBooking(booking.getIdentifier()).isArrivalNotified());
    }

    @Test
    public void crashLogLeftByAnEarlierRunIsSentAtStartAndRemoved() throws Exception {
        File crashLog = new File(app.getFilesDir(), app.getString(R.string.crash_log_file));
        // The crash log is written under the app's files dir before start-up, as a previous run
        // would have left it.
        try (FileWriter w = new FileWriter(crashLog)) {
            w.write("java.lang.IllegalStateException: left by the last run");
        }
        TestHost.startSignedIn();
        TestHost.settleUntil(() -> !crashLog.exists());
        assertFalse(crashLog.exists());
        // logged() returns null when no upload contains the text within the wait, so non-null
        // means the crash text reached the server.
        assertTrue(logged("left by the last run") != null);
    }

    @Test
    public void startImportsTheOldBookingsFileAndPurgesOldData() throws Exception {
        // Writes the old file store in format version 1 with completed bookings 42 and 43 on fleet
        // 101, each created at time 1000.
        try (FileWriter w = new FileWriter(app.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME))) {
            w.write("{\"formatVersion\":1,\"bookingList\":[" + oldBooking(42) + "," + oldBooking(43) + "]}");
        }
        // Static state from earlier tests is reset so this start reads the file store again, as a
        // fresh process would.
        TestHost.newProcess();
        TestHost.signUp();
        DataStoreInterface store = app.getDatastore();
        // Signing up alone is enough for the booking manager to import both old bookings as past
        // bookings.
        TestHost.settleUntil(() -> app.getBookingManager() != null && app.getBookingManager().getPastBookings().size() == 2);
        Booking deleted = app.getBookingManager().getBooking(Booking.getIdentifier(43, 101, 0));
        // Booking 43 is marked deleted at 1000 ms after the epoch, and a message for booking 77
        // and a booking request are both dated 1000. All three are far in the past.
        TestHost.<Integer>await(l -> store.setBookingDeletedTime(deleted.getRowid(), 1000L, null, l));
        TestHost.<BookingMessage>await(l -> store.addBookingMessageIfDiffersFromLast(1, 101, 77, "Driver", "Old news", 1000L, 1000L, null, l));
        TestHost.<BookingRequest>await(l -> store.addBookingRequest(1000L, 1, 101, "Harbour Cabs", "UTC", null, new PBooking(), "src", null, l));

        // After this launch only booking 42 remains: 43, the message and the request are all
        // purged, and the old file is removed.
        TestHost.launch();
        List<BookingRequest> requests = new ArrayList<>();
        List<BookingWithMessages> bookings = new ArrayList<>();
        TestHost.<Void>await(l -> store.getAllData(requests, bookings, l));
        assertTrue(requests.isEmpty());
        assertEquals(1, bookings.size());
        assertEquals(42, bookings.get(0).booking.getBookingId());
        assertTrue(TestHost.<List<BookingMessage>>await(l -> store.getBookingMessagesForBooking(1, 101, 77, new ArrayList<BookingMessage>(), l)).isEmpty());
        assertFalse(app.getFileStreamPath(BookingStore.BOOKING_STORE_FILENAME).exists());
    }

    @Test
    public void completedTripMapIsFetchedSavedAndShownInTheHistory() throws Exception {
        RalraTiaActivity main = TestHost.startSignedIn();
        Booking booking = book();
        // The navigation drawer's menu; performing its history item opens the booking history as a
        // tap would.
        Menu drawer = main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu();
        drawer.performIdentifierAction(R.id.nav_history, 0);
        // The trip's map image is saved under the files dir as "map_" followed by the booking
        // identifier.
        File map = new File(app.getFilesDir(), "map_" + booking.getIdentifier());
        // The trip ends while the history is open: its summary opens over the history, after the map is saved.
        TestHost.settleUntil(() -> push("bookingStatus")
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SummaryFragment);
        // One more settle lets the map save finish before the file is checked.
        TestHost.settle();
        assertTrue(map.exists());

        // History is opened again so its list is rebuilt with the completed trip.
        drawer.performIdentifierAction(R.id.nav_history, 0);
        TestHost.settleUntil(() -> main.findViewById(R.id.booking_history_list) != null
                && ((RecyclerView) main.findViewById(R.id.booking_history_list)).getChildCount() > 0);
        View row = ((RecyclerView) main.findViewById(R.id.booking_history_list)).getChildAt(0);
        // The row's map view only reaches alpha 1.0 once the saved map is shown in it, so the
        // check is exact.
        TestHost.settleUntil(() -> row.findViewById(R.id.booking_history_map).getAlpha() == 1.0f);
        assertEquals(1.0f, row.findViewById(R.id.booking_history_map).getAlpha(), 0f);
    }

    /** The first log upload the server took with the text, waiting for it a while; null if none. */
    private String logged(String text) {
        // Waits up to settleUntil's limit of 200 settles, then returns the first matching upload
        // or null.
        TestHost.settleUntil(() -> server.logs().stream().anyMatch(log -> log.contains(text)));
        return server.logs().stream().filter(log -> log.contains(text)).findFirst().orElse(null);
    }

    /** Whether a dialog with the message has been shown. */
    private static boolean shown(String message) {
        // Reads the standard message TextView of every dialog shown so far and needs an exact text
        // match; dialogs without that view are skipped.
        return ShadowDialog.getShownDialogs().stream().map(dialog -> (TextView) dialog.findViewById(android.R.id.message))
                .anyMatch(text -> text != null && text.getText().toString().equals(message));
    }

    private static Marker vehicle(GoogleMap map) {
        // The vehicle is the first marker whose vertical anchor is 0.5; returns null while no such
        // marker exists.
        return map.getMarkers().stream().filter(marker -> marker.getOptions().getAnchorV() == 0.5f).findFirst().orElse(null);
    }

    /** A payment message of the type for the booking's fare, as the server's payment side sends it. */
    private static PResponse payment(PResponse message, Booking booking, boolean paid) throws Exception {
        // One timestamp serves as the request time and booking time, and expiry is 60000 ms later.
        long now = System.currentTimeMillis();
        JSONObject details = new JSONObject().put("productionServerId", 1).put("fleetId", booking.getFleetId())
                .put("bookingId", booking.getBookingId()).put("vehicleId", 11).put("requestedFeePercent", "0")
                .put("maxFeePercent", "0").put("taxRate", "0.1").put("stripeRates", new JSONObject().put("r", new JSONArray()))
                .put("amountFare", 1800).put("currency", "AUD").put("description", "").put("statementDescriptor", "")
                .put("customerId", "cus_1").put("paid", paid);
        // readObject fills the given message from JSON that uses its own header's response type.
        // One builder therefore serves both the authorisation and the charge-status messages.
        message.readObject(new JSONObject().put("responseType", message.getHeader().getResponseType()).put("returnValue", "OK")
                .put("message", "").put("requestTime", now).put("expiryTime", now + 60000).put("bookingRequestedTime", now)
                .put("paymentDetails", details));
        return message;
    }

    private static String oldBooking(int id) {
        // One booking in the old file store's format; only the booking id varies, while fleet 101,
        // status Complete and creation time 1000 are fixed.
        return "{\"booking\":{\"pickup\":{\"addressSource\":\"SmartMoveDB\",\"isPlace\":true,\"geoPlaceId\":1,"
                + "\"text\":\"Central Station, Eddy Avenue, Haymarket\",\"latitude\":-33.8832,\"longitude\":151.2065}},"
                + "\"bookingStatus\":{\"bookingId\":" + id + ",\"fleetId\":101,\"status\":\"Complete\"},"
                + "\"fleetName\":\"Harbour Cabs\",\"fleetTimeZone\":\"UTC\",\"clientCancelled\":false,\"timeCreated\":1000}";
    }

    /** Hands a push payload of the type to the app's messaging service, as the phone does; always true. */
    private boolean push(String responseType) {
        try {
            // The message field is the type followed by " news". JSON errors become an
            // AssertionError so callers need no checked exceptions.
            return pushMessage(new JSONObject().put("responseType", responseType).put("message", responseType + " news"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean pushMessage(JSONObject message) {
        // A new service instance handles each payload; the JSON goes under the data key "message"
        // as a string.
        Robolectric.buildService(RalraTiaMessagingService.class).get()
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("message", message.toString()).build());
        // Always true, so a push can start an && chain inside a settleUntil condition.
        return true;
    }

    private PhoneBookingStatus status(Booking booking) {
        // Reads the booking manager's current copy by identifier rather than the snapshot book()
        // returned, so status changes are seen.
        return app.getBookingManager().getBooking(booking.getIdentifier()).getStatus();
    }

    /** Books a trip from Central Station to Town Hall with the first fleet, as the confirm slide does. */
    private Booking book() {
        PBooking booking = new PBooking();
        booking.setPickup(address(1, "Central Station, Eddy Avenue, Haymarket", -33.8832, 151.2065));
        booking.getDestinations().add(address(2, "Town Hall, 483 George Street, Sydney", -33.8731, 151.2065));
        booking.setPassengerCount(1);
        // Counts the inbox fetches the server has seen before booking, so the wait below needs one
        // made after confirmation.
        int fetches = server.requests("/messages/unread");
        // Books with the first fleet in the app's fleet list and without the user's cards.
        Booking confirmed = TestHost.book(booking, app.getApplicationState().getFleetList().get(0).getFleetId(), false);
        // the app fetches its inbox once a booking is confirmed; a test's own messages come after that
        TestHost.settleUntil(() -> server.requests("/messages/unread") > fetches);
        // An extra settle lets the fetched inbox be processed before the test queues its own
        // messages.
        TestHost.settle();
        return confirmed;
    }

    private static PPhoneAddress address(int placeId, String text, double lat, double lon) {
        PPhoneAddress address = new PPhoneAddress();
        address.setAddressReference(new PAddressReference(new PSmartMoveDBAddressReference(true, "", placeId, -1, 1)));
        address.setText(text);
        address.setGpsCoordinates(new PGPSCoordinates(lat, lon));
        return address;
    }
}
