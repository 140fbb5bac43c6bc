/*
 * Runs the whole app under Robolectric against a local StubServer to check a booking's life on the
 * booking screen: watching it progress to completion, cancelling it normally or when the server
 * refuses, and linking a booking that another phone made by using a share code. Each test gets a
 * fresh server and a signed-in activity from start, books through TestHost, and then polls with
 * watchUntil until the screen reaches the expected state. Dialogs are found with ShadowDialog and
 * their buttons are clicked directly. The server's own view of a booking is read back over HTTP
 * with get and compared with the app's BookingManager.
 */
package com.ralratia.lib.ui.mapfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.RNewBookingRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.SphericalUtil;
import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.async.HttpRequester;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.summary.SummaryFragment;
import com.ralratia.stub.server.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Watching, cancelling and linking a booking, from the app's start against the stand-in server,
 * whose bookings move on one stage every two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingWatchJobsTest {
    /**
     * Base URL of the local server, built from its default port; share links and status queries
     * are checked against it.
     */
    private static final String SERVER = "https://localhost:" + StubServer.DEFAULT_PORT;
    /**
     * Pickup point of every trip, and the reference point for the distance checks on the vehicle
     * marker and the route line.
     */
    private static final LatLng OPERA_HOUSE = new LatLng(-33.8568, 151.2153);
    private StubServer server;
    private RalraTiaActivity main;

    @Before
    public void start() throws Exception {
        // The property is set only while the constructor runs and is cleared before start, so
        // later tests in the same JVM do not inherit it.
        System.setProperty("stubserver.stepMillis", "2000");
        server = new StubServer();
        System.clearProperty("stubserver.stepMillis");
        server.start(StubServer.DEFAULT_PORT);
        // Every view lookup and click in the tests goes through this activity.
        main = TestHost.startSignedIn();
    }

    @After
    public void stop() {
        // Stopping the server frees the fixed port so the next test's start can bind it again.
        server.stop();
    }

    @Test
    public void watchBooking() {
        Booking booking = book();
        String number = Long.toString(booking.getBookingId());
        assertEquals(number, text(R.id.booking_number_text));
        assertEquals("Created: sending your booking", text(R.id.booking_status_text));
        main.findViewById(R.id.button_share).performClick();
        // The positive button of the share dialog starts activities; the loop below skips queued
        // intents until it finds the chooser.
        click(awaitDialog("Share ride 1"), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(main).getNextStartedActivity();
        }
        // The share text is the EXTRA_TEXT of the intent wrapped inside the chooser, and its first
        // line is the tracking link.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(SERVER + "/track/1"));
        // Only the text before the first newline is fetched, so the link must end at a line break,
        // and the page it serves must name the booking number.
        assertTrue(get(link.substring(0, link.indexOf('\n'))).contains("booking " + number));

        GoogleMap map = ((MapView) main.findViewById(R.id.map_view)).getMap();
        // A vehicle marker and an ETA appear only after the server has moved the booking on to
        // Booked.
        watchUntil(() -> vehicle(map) != null && !text(R.id.booking_eta_text).isEmpty());
        assertEquals("Booked: a vehicle is on its way", text(R.id.booking_status_text));
        assertEquals("Skoda Octavia", text(R.id.booking_vehicle_text));
        assertEquals("Destination Arrival time Vehicle", text(R.id.booking_dest_title) + " " + text(R.id.booking_eta_title) + " " + text(R.id.booking_vehicle_title));

        LatLng first = vehicle(map).getPosition();
        String eta = text(R.id.booking_eta_text);
        // The vehicle drives to the pickup: its marker moves (an animation takes 30 s), the ETA
        // follows and the route line runs from the pickup to it (once each request has returned).
        watchUntil(() -> {
            // Each poll advances 30 s of virtual main-looper time so the marker animation finishes
            // before positions are compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // With no polyline yet, the list holds only OPERA_HOUSE, so the condition then asks
            // for the vehicle to be within 5 m of the pickup.
            List<LatLng> line = map.getPolylines().isEmpty() ? List.of(OPERA_HOUSE) : map.getPolylines().get(0).getPoints();
            return !text(R.id.booking_eta_text).equals(eta)
                    && SphericalUtil.computeDistanceBetween(vehicle(map).getPosition(), line.get(line.size() - 1)) < 5;
        });
        assertNotEquals(eta, text(R.id.booking_eta_text));
        LatLng now = vehicle(map).getPosition();
        // Having the vehicle nearer the pickup than at first sight shows that it drove toward the
        // pickup.
        assertTrue(SphericalUtil.computeDistanceBetween(now, OPERA_HOUSE) < SphericalUtil.computeDistanceBetween(first, OPERA_HOUSE));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the pickup (its first point) to the vehicle (its last point), each
        // end within 5 m.
        assertTrue(SphericalUtil.computeDistanceBetween(OPERA_HOUSE, route.get(0)) < 5);
        assertTrue(SphericalUtil.computeDistanceBetween(now, route.get(route.size() - 1)) < 5);

        main.findViewById(R.id.booking_info_button).performClick();
        TestHost.settle();
        // The beacon shows only the last three digits of the number; for example, "1234" gives
        // "Booking:\n234".
        assertEquals("Booking:\n" + number.substring(number.length() - 3), text(R.id.beacon_text));
        // Going back returns to the map screen, where the arrival dialog and later status updates
        // appear.
        main.onBackPressed();

        watchUntil(() -> showing("Your vehicle is arriving."));
        assertTrue(showing("Your vehicle is arriving."));
        watchUntil(() -> text(R.id.booking_status_text).startsWith("Engaged"));
        // Once the booking is Engaged, the cancel button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.button_cancel_booking).getVisibility());
        // Completion replaces the booking screen with SummaryFragment, and the app then also
        // records the booking as Complete.
        watchUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SummaryFragment);
        assertEquals(PhoneBookingStatus.Complete, TestHost.app().getBookingManager().getBooking(booking.getIdentifier()).getStatus());
    }

    @Test
    public void cancelBooking() {
        Booking booking = book();
        main.findViewById(R.id.button_cancel_booking).performClick();
        click(awaitDialog("Do you want to cancel this booking?"), DialogInterface.BUTTON_POSITIVE);
        awaitDialog("Your booking has been cancelled.");
        // The server's raw status JSON must show the cancellation too, not only the app.
        assertTrue(status(booking).contains("\"status\":\"Cancelled\""));
        assertEquals(PhoneBookingStatus.Cancelled, TestHost.app().getBookingManager().getBooking(booking.getIdentifier()).getStatus());
        assertMapReadyToBook();
    }

    @Test
    public void forceCancelWhenServerRefuses() {
        // From here on the server refuses cancels, so the app must take its fallback path.
        server.setCancelRefused(true);
        Booking booking = book();
        // Waiting for Booked makes the cancel request reach a booking that the server has already
        // accepted.
        watchUntil(() -> text(R.id.booking_status_text).startsWith("Booked"));
        main.findViewById(R.id.button_cancel_booking).performClick();
        click(awaitDialog("Do you want to cancel this booking?"), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog("The booking could not be cancelled."), DialogInterface.BUTTON_POSITIVE);
        awaitDialog("Please contact the fleet directly about this booking.");
        // The server still holds the booking as Booked, yet the app marks it Cancelled locally and
        // returns to the map.
        assertTrue(status(booking).contains("\"status\":\"Booked\""));
        assertEquals(PhoneBookingStatus.Cancelled, TestHost.app().getBookingManager().getBooking(booking.getIdentifier()).getStatus());
        assertMapReadyToBook();
    }

    @Test
    public void linkBookingFromAnotherPhone() throws Exception {
        // The booking is made directly over HTTP, so this app's BookingManager does not know about
        // it until it is linked.
        int bookingId = anotherPhoneBooks();
        String code = get(SERVER + "/booking/shareCode?token=" + StubServer.TOKEN + "&bookingId=" + bookingId);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_link, 0);
        TestHost.settle();
        ((EditText) main.findViewById(R.id.edittext_ride_code)).setText("1ZZZ");
        main.findViewById(R.id.button_send_ride_code).performClick();
        click(awaitDialog("The code is not valid."), DialogInterface.BUTTON_NEUTRAL);

        ((EditText) main.findViewById(R.id.edittext_ride_code)).setText(code);
        main.findViewById(R.id.button_send_ride_code).performClick();
        // The booking number view exists only once the linked booking's screen is shown.
        TestHost.settleUntil(() -> main.findViewById(R.id.booking_number_text) != null);
        assertEquals(Integer.toString(bookingId), text(R.id.booking_number_text));
        assertEquals(bookingId, TestHost.app().getBookingManager().getCurrentBooking().getBookingId());
    }

    /** Another phone books the Opera House to Central Station, as the app there sends it. */
    private static int anotherPhoneBooks() throws Exception {
        // Uses the same fleet, 101, as book(), with a different phone id; the answer's bookingId
        // is what the share-code query needs.
        RNewBookingRequest request = new RNewBookingRequest();
        request.setToken(StubServer.TOKEN);
        request.setAppId("");
        request.setPhoneId("another-phone");
        request.setFleetId(101);
        request.setBooking(trip());
        JSONObject json = new JSONObject();
        request.writeObject(json);
        return new HttpRequester.Builder(SERVER + "/booking/new").setRequestType(HttpRequester.Builder.RequestType.POST)
                .addRequestBody(json.toString(), "application/json").build(TestHost.app().getApplicationState().getNetworkLayer())
                .getObjectResponse().getInt("bookingId");
    }

    /**
     * Checks that the map is back in its pre-booking state: no booking in the model, the search
     * overlay shown, and map scrolling enabled.
     */
    private void assertMapReadyToBook() {
        TestHost.settle();
        assertNull(((MapViewModel) main.getModel(RalraTiaFragment.FragmentType.MAP_FRAGMENT)).getBooking());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_overlay).getVisibility());
        assertTrue(((MapView) main.findViewById(R.id.map_view)).getMap().getUiSettings().isEnabled("scrollGestures"));
    }

    /**
     * One destination and one passenger, with the pickup at OPERA_HOUSE.
     */
    private static PBooking trip() {
        PBooking booking = new PBooking();
        booking.setPickup(TestHost.address(OPERA_HOUSE.latitude, OPERA_HOUSE.longitude));
        booking.setDestinations(Collections.singletonList(TestHost.address(-33.8832, 151.2065)));
        booking.setPassengerCount(1);
        return booking;
    }

    /** Books the Opera House to Central Station with Harbour Cabs, as the confirm slide does. */
    private Booking book() {
        // Settling afterwards lets the booking screen and its first status appear before the test
        // reads them.
        Booking booking = TestHost.book(trip(), 101, false);
        TestHost.settle();
        return booking;
    }

    /** Polls as the phone's pushes make the app do: its inbox, and the booking's status and vehicle. */
    private static void watchUntil(BooleanSupplier done) {
        // Every poll fetches the inbox and the external status before testing the condition, so
        // the condition sees the server's latest stage.
        MessageManagerInterface messages = TestHost.app().getServerMessageManager();
        TestHost.settleUntil(() -> {
            messages.fetchUnreadMessages();
            messages.fetchExternalBookingStatus(false);
            return done.getAsBoolean();
        });
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Marker vehicle(GoogleMap map) {
        // Takes the first marker whose vertical anchor is 0.5 as the vehicle, and returns null
        // when there is none; conditions check for null before they use it.
        return map.getMarkers().stream().filter(marker -> marker.getOptions().getAnchorV() == 0.5f).findFirst().orElse(null);
    }

    private static String status(Booking booking) {
        // Returns the server's raw JSON for the booking, which the tests search as text.
        return get(SERVER + "/booking/status?token=" + StubServer.TOKEN + "&bookingId=" + booking.getBookingId());
    }

    /**
     * Any failure, connection or read, becomes an AssertionError so the test fails instead of
     * erroring; the body is decoded as UTF-8.
     */
    static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the dialog shown last is showing the text. */
    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the dialog's whole view tree, so the text may sit in its title, its message or
        // a custom layout.
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search by substring; for a view that is not a ViewGroup the loop never runs, and
     * the result is false.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the dialog shown last to hold the text, without the host's dismissing of prompts. */
    static Dialog awaitDialog(String text) {
        // Up to 200 rounds of a real 50 ms sleep (about 10 s), each followed by idling the main
        // looper, give server answers on other threads time to arrive.
        for (int i = 0; i < 200 && !showing(text); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The text doubles as the failure message when the dialog never appears.
        assertTrue(text, showing(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int which) {
        // Handles both the framework and the AppCompat AlertDialog, because the app shows both
        // kinds.
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idling runs the button's handlers before the caller looks for the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
