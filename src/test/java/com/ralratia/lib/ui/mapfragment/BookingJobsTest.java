/*
 * Drives the map screen's booking jobs under Robolectric on a 360 by 800 dp screen, with a
 * StubServer on its default port and the device placed at a fixed coordinate before signing in.
 * Tests type into the AddressSearchView bars, pick suggestions or points on the map, set the
 * vehicle type and passenger count, read the fleet candidates as text and confirm bookings. What
 * the server stored is then fetched over HTTPS through BookingWatchJobsTest.get. The GoogleMap is
 * read for markers, polylines and camera position. bookForLaterWithAnAmbiguousTime changes the
 * default time zone and restores it in finally.
 */
package com.ralratia.lib.ui.mapfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.searchview.AddressSearchView;
import com.ralratia.stub.server.StubServer;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The booking jobs from the map screen, against the stand-in server (Sydney). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BookingJobsTest {
    private StubServer server;
    private RalraTiaActivity main;
    /**
     * Taken once from the MapView after startup; markers, polylines and the camera are read from
     * it rather than from views.
     */
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(StubServer.DEFAULT_PORT);
        TestHost.placeDevice(-33.8833, 151.2066);
        main = TestHost.startSignedIn();
        map = ((MapView) main.findViewById(R.id.map_view)).getMap();
    }

    @After
    public void stop() {
        server.stop();
    }

    private List<Marker> vehicles() {
        // Only markers whose icon has a bitmap count as vehicles; other markers are left out.
        return map.getMarkers().stream().filter(m -> m.getOptions().getIcon().bitmap != null).collect(Collectors.toList());
    }

    private String text(int searchViewId) {
        return ((AddressSearchView) main.findViewById(searchViewId)).getQuery();
    }

    /**
     * Matches within 1e-4 degrees on each axis, which is about 11 m of latitude.
     */
    private boolean vehicleNear(double latitude, double longitude) {
        return vehicles().stream().anyMatch(m -> Math.abs(m.getPosition().latitude - latitude) < 1e-4
                && Math.abs(m.getPosition().longitude - longitude) < 1e-4);
    }

    @Test
    public void mapHomeCentresOnTheDeviceWithPickupAndNearbyVehicles() {
        // Waits for at least two vehicles and a filled pickup; the count is kept to check later
        // that a move adds no marker.
        TestHost.settleUntil(() -> vehicles().size() >= 2 && !text(R.id.pickup_search_view).isEmpty());
        int shown = vehicles().size();
        assertEquals(-33.8833, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals("Central Station, Eddy Avenue, Haymarket", text(R.id.pickup_search_view));
        assertTrue(vehicleNear(-33.8830, 151.2060));

        // The fleet reports vehicle 11 some 250 m further north; the next poll moves its marker there.
        server.moveVehicle(11, -33.8808f, 151.2055f);
        // Up to 700 settles while a vehicle is still at its old position, then 30 seconds of
        // main-looper idle before the new position is checked.
        for (int i = 0; i < 700 && vehicleNear(-33.8830, 151.2060); i++) {
            TestHost.settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(vehicleNear(-33.8808, 151.2055));
        // The same count shows that the marker moved rather than a second one appearing.
        assertEquals(shown, vehicles().size());
    }

    /** The user taps the search bar, clears it and types the text. */
    private void type(int searchViewId, String text) {
        AddressSearchView search = main.findViewById(searchViewId);
        search.setSearchFocused(true);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        // The field is cleared first, then each character is appended on its own so every
        // keystroke is a separate change; an empty text does only the clear.
        input.setText("");
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    /** The suggestion of the bar that shows the text, once it shows. */
    private View suggestion(int searchViewId, String text) {
        // Only attached children are scanned, so this returns null until the matching row is
        // bound.
        RecyclerView list = main.findViewById(searchViewId).findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(com.arlib.floatingsearchview.R.id.body)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void choose(int searchViewId, String text) {
        TestHost.settleUntil(() -> suggestion(searchViewId, text) != null);
        suggestion(searchViewId, text).performClick();
        TestHost.settle();
    }

    /** Picks a point for the bar on the map: the pinned entry, a pan to the point, then Select. */
    private void pickOnMap(int searchViewId, double latitude, double longitude) {
        // Typing "x" then nothing leaves the bar cleared, which is when it offers the pinned
        // entry.
        type(searchViewId, "x");
        type(searchViewId, "");
        choose(searchViewId, "Pick on the map");
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_crosshair_layout).getVisibility());
        // The camera is moved straight to the point, and button_primary then acts as Select for
        // the crosshair.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        main.findViewById(R.id.button_primary).performClick();
        TestHost.settle();
    }

    @Test
    public void addressSearchCompletesResolvesAndPicksOnTheMap() {
        TestHost.settleUntil(() -> !text(R.id.pickup_search_view).isEmpty());
        // The picked point is resolved to an address that fills the pickup bar.
        pickOnMap(R.id.pickup_search_view, -33.8731, 151.2065);
        TestHost.settleUntil(() -> text(R.id.pickup_search_view).startsWith("Town"));
        assertEquals("Town Hall, 483 George Street, Sydney", text(R.id.pickup_search_view));

        // Out at sea there is no address: the user is told so.
        pickOnMap(R.id.dest_search_view, -33.85, 151.32);
        String notFound = main.getString(R.string.dialog_address_resolve_error);
        // A point that resolves to no address shows the resolve-error dialog and leaves the
        // destination bar empty.
        TestHost.settleUntil(() -> notFound.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(notFound, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", text(R.id.dest_search_view));

        // A lowercase partial query is enough to match the suggestion.
        type(R.id.dest_search_view, "crown st");
        choose(R.id.dest_search_view, "Café Zürich, 12 Crown Street, Surry Hills");
        TestHost.settleUntil(() -> !map.getPolylines().isEmpty());
        assertEquals("Café Zürich, 12 Crown Street, Surry Hills", text(R.id.dest_search_view));
        // The route runs from the pickup picked on the map to the chosen destination's coordinate.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(-33.8731, 151.2065), route.get(0));
        assertEquals(new LatLng(-33.8790, 151.2140), route.get(route.size() - 1));

        // A house number and a known street: Google's street address, its number kept as the street prefix.
        type(R.id.dest_search_view, "20 George Street");
        choose(R.id.dest_search_view, "20 George Street, Sydney");
        MapViewModel model = (MapViewModel) main.getModel(RalraTiaFragment.FragmentType.MAP_FRAGMENT);
        // The Google Maps reference is filled in after the choice, so the wait needs it to be
        // non-null before its street prefix, the typed house number, is checked.
        TestHost.settleUntil(() -> model.getDestAddressSuggestion() != null
                && model.getDestAddressSuggestion().getPhoneAddress().getAddressReference().getGoogleMapsReference() != null);
        assertEquals("20", model.getDestAddressSuggestion().getPhoneAddress().getAddressReference().getGoogleMapsReference().getStreetPrefix());
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        TestHost.settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Finds a DialogFragment by its tag; the tags used here are attribute, drivernote, date and
     * ambiguous.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Sends a GET to the server on localhost with its token and the booking id and parses the
     * reply as JSON, to check what the server stored.
     */
    private static JSONObject server(String path, long bookingId) throws Exception {
        return new JSONObject(BookingWatchJobsTest.get("https://localhost:" + StubServer.DEFAULT_PORT + path
                + "?token=" + StubServer.TOKEN + "&bookingId=" + bookingId));
    }

    /** The fleet candidates as the fleet slide shows them: name, estimate and any reason. */
    private List<String> candidates() {
        // One string per attached pager item: name and estimate, plus a third part only when the
        // eligibility reason is visible, so eligible fleets give two parts.
        RecyclerView pager = main.findViewById(R.id.fleet_select_pager);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View item = pager.getChildAt(i);
            View reason = item.findViewById(R.id.fleet_candidate_eligible);
            shown.add(text(item, R.id.fleet_candidate_name) + " | " + text(item, R.id.fleet_candidate_estimate)
                    + (reason.getVisibility() == View.VISIBLE ? " | " + text(item, R.id.fleet_candidate_eligible) : ""));
        }
        return shown;
    }

    /** Chooses the destination by search, once the pickup is filled from the device's position. */
    private void toDestination(String dest) {
        TestHost.settleUntil(() -> !text(R.id.pickup_search_view).isEmpty());
        // Types the first five characters in lower case, so dest needs at least five characters;
        // for example "Sydney Opera..." is typed as "sydne".
        type(R.id.dest_search_view, dest.substring(0, 5).toLowerCase());
        choose(R.id.dest_search_view, dest);
    }

    /** Swipes the pager until the item at the centre shows the text. */
    private static void swipeTo(RecyclerView pager, View parent, int id, String text) {
        // Scrolls position by position from 0 and stops once the view shows the text or every
        // position has been tried; if the text is never found, nothing fails here.
        for (int i = 0; i < pager.getAdapter().getItemCount() && !text.equals(text(parent, id)); i++) {
            pager.scrollToPosition(i);
            TestHost.settle();
        }
    }

    /** The attribute dialog: the vehicle type on its pager, the passengers on its bar, then save. */
    private void chooseAttributes(String type, int passengers) {
        click(R.id.button_attrs);
        Dialog attrs = dialog("attribute");
        swipeTo(attrs.findViewById(R.id.attr_select_pager), attrs.getWindow().getDecorView(), R.id.attr_select_attr_title, type);
        ((SeekBar) attrs.findViewById(R.id.attr_select_seekbar)).setProgress(passengers - 1);
        attrs.findViewById(R.id.button_save_attr).performClick();
    }

    @Test
    public void vehicleTypeAndPassengersChangeVehiclesAndBooking() throws Exception {
        TestHost.settleUntil(() -> vehicleNear(-33.8830, 151.2060) && vehicleNear(-33.8790, 151.2150));
        // Two passengers fit every fleet, but Harbour Cabs has no Maxi.
        chooseAttributes("Maxi", 2);
        toDestination("Sydney Opera House, Bennelong Point, Sydney");
        click(R.id.button_primary);
        String noMaxi = "Book with Harbour Cabs | Estimate: $11.85 | This fleet does not have the chosen vehicle type.";
        TestHost.settleUntil(() -> candidates().contains(noMaxi));
        assertEquals(List.of(noMaxi, "Book with Maxi Taxis | Estimate: $14.75"), candidates());
        // Back leaves the fleet slide before the attributes are changed again.
        main.onBackPressed();
        TestHost.settle();

        chooseAttributes("Maxi", 6);
        // The sedan seats 4: only the maxi taxis stay on the map.
        TestHost.settleUntil(() -> !vehicleNear(-33.8830, 151.2060));
        assertEquals("6 Pax, Maxi", text(main.findViewById(android.R.id.content), R.id.button_attrs));
        assertFalse(vehicleNear(-33.8830, 151.2060));
        assertTrue(vehicleNear(-33.8790, 151.2150));

        click(R.id.button_primary);
        String tooMany = "Book with Harbour Cabs | Estimate: $11.85 | This fleet has no vehicle for that many passengers.";
        TestHost.settleUntil(() -> candidates().contains(tooMany));
        assertEquals(List.of(tooMany,
                "Book with Maxi Taxis | Estimate: $14.75"), candidates());
        // Select is disabled while the centred candidate is ineligible; scrolling to position 1
        // enables it.
        assertFalse(main.findViewById(R.id.button_select_fleet).isEnabled());
        ((RecyclerView) main.findViewById(R.id.fleet_select_pager)).scrollToPosition(1);
        TestHost.settleUntil(() -> main.findViewById(R.id.button_select_fleet).isEnabled());
        click(R.id.button_select_fleet);
        View confirm = main.findViewById(R.id.booking_confirm_layout);
        assertEquals("6", text(confirm, R.id.confirm_passengers_text));
        assertEquals("Maxi", text(confirm, R.id.confirm_attr_text));
        click(R.id.button_confirm_booking);
        TestHost.settleUntil(() -> TestHost.app().getBookingManager().getCurrentBooking() != null);
        // The server's copy of the booking holds the passenger count and the attribute ids that
        // were sent.
        JSONObject booking = server("/booking/details", TestHost.app().getBookingManager().getCurrentBooking().getBookingId());
        assertEquals(6, booking.getInt("passengerCount"));
        assertEquals("[3]", booking.getJSONArray("attributes").toString());
    }

    @Test
    public void passengersAreSavedWhenNoVehicleTypeIsOffered() {
        // No attributes are offered, yet the dialog still saves the passenger count: progress 2
        // gives 3 passengers.
        main.getAppState().setAvailableAttributes(new ArrayList<>());
        click(R.id.button_attrs);
        ((SeekBar) dialog("attribute").findViewById(R.id.attr_select_seekbar)).setProgress(2);
        dialog("attribute").findViewById(R.id.button_save_attr).performClick();
        TestHost.settle();
        assertTrue(text(main.findViewById(android.R.id.content), R.id.button_attrs).startsWith("3 Pax"));
    }

    @Test
    public void bookNowWithAFleetAndDriverNote() throws Exception {
        TestHost.settleUntil(() -> !text(R.id.pickup_search_view).isEmpty());
        type(R.id.pickup_search_view, "bondi");
        choose(R.id.pickup_search_view, "Bondi Beach, Campbell Parade, Bondi");
        toDestination("Central Station, Eddy Avenue, Haymarket");
        click(R.id.button_primary);
        // Both fleets are listed; the second shows that it does not serve this pickup.
        TestHost.settleUntil(() -> candidates().size() == 2);
        assertEquals(List.of("Book with Harbour Cabs | Estimate: $19.23",
                "Book with Maxi Taxis | Estimate: $23.47 | This fleet does not serve the pickup location."), candidates());
        // Select takes the centred candidate, which is the first one here, without any scrolling.
        click(R.id.button_select_fleet);
        View confirm = main.findViewById(R.id.booking_confirm_layout);
        assertEquals("Harbour Cabs", text(confirm, R.id.confirm_fleet_text));
        assertEquals("$19.23", text(confirm, R.id.confirm_estimate_text));
        // Tapping the note opens the drivernote dialog; the saved text is shown on the confirm
        // slide and sent as driverInfo.
        confirm.findViewById(R.id.confirm_note_text).performClick();
        TestHost.settle();
        ((EditText) dialog("drivernote").findViewById(R.id.edittext_driver_note)).setText("Gate 3, by the kiosk");
        dialog("drivernote").findViewById(R.id.button_save).performClick();
        TestHost.settle();
        assertEquals("Gate 3, by the kiosk", text(confirm, R.id.confirm_note_text));

        click(R.id.button_confirm_booking);
        View slide = main.findViewById(R.id.booking_info_layout);
        // The booking number appears on the info slide once the server has answered.
        TestHost.settleUntil(() -> !text(slide, R.id.booking_number_text).isEmpty());
        long number = Long.parseLong(text(slide, R.id.booking_number_text));
        assertEquals("Bondi Beach, Campbell Parade, Bondi", text(slide, R.id.booking_pickup_text));
        assertEquals("Harbour Cabs", text(slide, R.id.confirm_fleet_text));
        assertEquals("Gate 3, by the kiosk", server("/booking/details", number).getString("driverInfo"));
        // The server's status names fleet 101 for this booking.
        assertEquals(101, server("/booking/status", number).getJSONObject("bookingStatus").getInt("fleetId"));
    }

    @Test
    public void bookForLaterWithAnAmbiguousTime() throws Exception {
        // The device zone is saved, then Australia/Sydney is made the default so the app's
        // wall-clock times are Sydney's; finally restores the saved zone.
        TimeZone deviceZone = TimeZone.getDefault();
        ZoneId sydney = ZoneId.of("Australia/Sydney");
        TimeZone.setDefault(TimeZone.getTimeZone(sydney));
        try {
            toDestination("Sydney Opera House, Bennelong Point, Sydney");
            // Ten minutes ahead is too soon: the dial says so and stays open.
            ZonedDateTime soon = ZonedDateTime.now(sydney).plusMinutes(10);
            pickTime(soon.toLocalDate(), soon.getHour(), soon.getMinute());
            // The time dialog, found under the "date" tag, stays open with its error shown.
            Dialog time = dialog("date");
            assertTrue(time.isShowing());
            assertEquals(View.VISIBLE, time.findViewById(R.id.error).getVisibility());
            assertEquals("Choose a time at least 30 minutes from now", text(time.getWindow().getDecorView(), R.id.error));
            time.findViewById(R.id.cancel_button).performClick();
            TestHost.settle();

            // Half past two on the night the clocks go back happens twice: the user takes the later one.
            ZoneOffsetTransition overlap = sydney.getRules().nextTransition(Instant.now());
            while (!overlap.isOverlap()) {
                overlap = sydney.getRules().nextTransition(overlap.getInstant());
            }
            // getDateTimeAfter is the local time just after the clocks go back, so 30 minutes
            // later is a wall time that happens in both offsets.
            LocalDateTime wall = overlap.getDateTimeAfter().plusMinutes(30);
            pickTime(wall.toLocalDate(), wall.getHour(), wall.getMinute());
            ListView which = ((androidx.appcompat.app.AlertDialog) dialog("ambiguous")).getListView();
            // The dialog lists the earlier AEDT reading first and the later AEST one second; item
            // 1 picks the later.
            assertEquals("02:30 AEDT", which.getAdapter().getItem(0));
            assertEquals("02:30 AEST", which.getAdapter().getItem(1));
            which.performItemClick(null, 1, 1);
            TestHost.settleUntil(() -> candidates().size() == 2);
            click(R.id.button_select_fleet);
            String shown = text(main.findViewById(R.id.booking_confirm_layout), R.id.confirm_time_text);
            assertTrue(shown, shown.contains(" 2:30"));
            main.findViewById(R.id.button_confirm_booking).performClick();
            // Confirming ends with a dialog whose text starts with the given words.
            BookingWatchJobsTest.awaitDialog("Your booking from Central Station, Eddy Avenue, Haymarket for ");
            Booking booking = TestHost.app().getBookingManager().getFutureBookings().get(0);
            // The later 02:30 comes 30 minutes (30 × 60000 = 1,800,000 ms) after the transition
            // instant; both the stored booking and the server hold that epoch millisecond value.
            long later = overlap.getInstant().toEpochMilli() + 30 * 60000;
            assertEquals(later, booking.getBooking().getPickupTime());
            assertEquals(later, server("/booking/details", booking.getBookingId()).getLong("pickupTime"));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    /** Book for later: the clock button, the day in the calendar, then the time on the dial. */
    private void pickTime(LocalDate day, int hour, int minute) {
        click(R.id.button_secondary);
        // Clicking the secondary button opens the calendar under the "date" tag.
        CalendarDatePickerDialogFragment calendar = (CalendarDatePickerDialogFragment) main.getSupportFragmentManager().findFragmentByTag("date");
        // The calendar takes a zero-based month, hence getMonthValue() - 1.
        calendar.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        calendar.getDialog().findViewById(R.id.done_button).performClick();
        TestHost.settle();
        ((RadialPickerLayout) dialog("date").findViewById(R.id.time_picker)).setTime(hour, minute);
        dialog("date").findViewById(R.id.done_button).performClick();
        TestHost.settle();
    }
}
