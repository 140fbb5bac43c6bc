/*
 * Runs the app's after-trip screens end to end under Robolectric. Before each test, start sets the
 * stubserver.stepMillis property, starts a new StubServer on its default port, places the device
 * and starts the main activity signed in; stop undoes the property and stops the server. A trip is
 * made through TestHost.book, and completedTrip then polls the inbox until the summary fragment is
 * shown. From there the tests reach the history, future-booking, favourites, card, payment and
 * rating screens by clicks. Shared helpers force a RecyclerView layout to read rows, read text by
 * view id and answer the newest AlertDialog.
 */
package com.ralratia.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.google.android.material.navigation.NavigationView;
import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.payment.BookingPaymentFragment;
import com.ralratia.lib.ui.searchview.AddressSearchView;
import com.ralratia.lib.ui.summary.SummaryFragment;
import com.ralratia.lib.util.ScreenshotUtil;
import com.ralratia.stub.server.StubServer;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** After-trip, list and payment jobs, from the launcher against the stand-in server (a trip step of 100 ms). */
@RunWith(RobolectricTestRunner.class)
public class AfterTripJobsTest {
    /**
     * Texts the app is expected to show for the two coordinates used in book; rows, dialog
     * messages and map suggestions are compared against them.
     */
    private static final String CENTRAL = "Central Station, Eddy Avenue, Haymarket";
    private static final String TOWN_HALL = "Town Hall, 483 George Street, Sydney";
    /**
     * A new instance is built in start and stopped in stop; tests also configure it (queue,
     * setChargePending) or stop it part-way.
     */
    private StubServer server;
    /**
     * Read from TestHost.main after startSignedIn, and used only to pause and resume the activity
     * around a returned activity result.
     */
    private ActivityController<RalraTiaActivity> controller;
    private RalraTiaActivity main;

    @Before
    public void start() throws Exception {
        // Set before the server is built and started, and cleared in stop, so later tests in the
        // same JVM do not inherit the value.
        System.setProperty("stubserver.stepMillis", "100");
        server = new StubServer();
        // The port is the same fixed value in every test, so stop has to run after each one for
        // the next start to bind it again.
        server.start(StubServer.DEFAULT_PORT);
        // Placed before startSignedIn; the same coordinate is the pickup that book sends.
        TestHost.placeDevice(-33.8832, 151.2065);
        main = TestHost.startSignedIn();
        controller = TestHost.main;
    }

    @After
    public void stop() {
        System.clearProperty("stubserver.stepMillis");
        server.stop();
    }

    /** Books Central Station to Town Hall with Harbour Cabs through the booking manager, as the confirm slide does. */
    private Booking book(long pickupTime) {
        // Builds the request directly instead of going through the map screen: the pickup at the
        // device's coordinate, exactly one destination and the given pickup time.
        PBooking request = new PBooking();
        request.setPickup(TestHost.address(-33.8832, 151.2065));
        // A single-element list, so later reads of getDestinations().get(0) see this destination.
        request.setDestinations(Collections.singletonList(TestHost.address(-33.8731, 151.2065)));
        request.setPickupTime(pickupTime);
        // 101 is the fleet id; BookingJobsTest reads the same id back as fleetId from
        // /booking/status for a booking made through the UI.
        return TestHost.book(request, 101, true);
    }

    /** Fetches the inbox, as a push from the server would make the app do, until the condition holds. */
    private static void fetchUntil(BooleanSupplier condition) {
        // Each time settleUntil evaluates this condition, the unread messages are fetched first,
        // so the fetch is repeated for as long as the condition is being checked.
        TestHost.settleUntil(() -> {
            TestHost.app().getServerMessageManager().fetchUnreadMessages();
            return condition.getAsBoolean();
        });
        // One more settle after the condition holds, so UI work started by the last fetch can run
        // before the caller inspects the screen.
        TestHost.settle();
    }

    /** A trip run to its end on the server's clock, until the phone announces it: its summary opens. */
    private Booking completedTrip() {
        // Pickup time 0 here, unlike the time three hours ahead that
        // futureBookingsListedCalledAndCancelled passes; the trip then advances on the server's
        // clock.
        String id = book(0).getIdentifier();
        // Waiting on the screen rather than on a status lets the caller assert on the summary at
        // once.
        fetchUntil(() -> screen() instanceof SummaryFragment);
        // Looked up again by identifier after the wait, so the caller gets what the booking
        // manager holds once the trip is done.
        return main.getBookingManager().getBooking(id);
    }

    private void registerCard() {
        // Saves a card through the payment manager without the card screen. The listener is a
        // java.lang.reflect.Proxy whose handler returns null for every call, so CardSaveListener
        // callbacks are ignored; completion is detected by the card list below instead.
        main.getPaymentManager().saveCard(new Card("4242424242424242", 12, 2040, "123"), "Ann Lee", "ann@example.com",
                "+61400000001", PaymentManagerInterface.Country.AU, (PaymentManagerInterface.CardSaveListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PaymentManagerInterface.CardSaveListener.class}, (proxy, method, args) -> null));
        // The card counts as saved once getCards is non-empty.
        TestHost.settleUntil(() -> !main.getPaymentManager().getCards().isEmpty());
    }

    /**
     * performIdentifierAction runs the menu item's action without opening the drawer; the settle
     * lets the screen change finish.
     */
    private void openFromDrawer(int menuId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuId, 0);
        TestHost.settle();
    }

    /**
     * Tests compare the class of this fragment to learn which screen fills the container.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns null when no view holder is bound at the position, which the tests treat as an empty
     * list, for example row(..., 0) == null after a delete.
     */
    private View row(int listId, int position) {
        RecyclerView list = main.findViewById(listId);
        // findViewHolderForAdapterPosition only finds holders that have been laid out, so the list
        // is measured and laid out at an exact 1080 by 4000 pixels first; without this, rows added
        // since the last pass could be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * The expandable list of driver messages inside a history row.
     */
    private static ExpandableListView messages(View row) {
        return row.findViewById(R.id.message_list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, so it finds views in whichever fragment currently
     * fills the activity.
     */
    private String shown(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        TestHost.settle();
    }

    /** Waits for the app's dialog, then presses one of its buttons. */
    private static void answer(int which) {
        // The dialog opens after posted work, so the wait needs both an AlertDialog and isShowing;
        // which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        TestHost.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestHost.settle();
    }

    /**
     * Reads android.R.id.message of the newest dialog; callers use it only after a wait for that
     * dialog.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rideHistoryListsRepeatsReversesFavouritesAndDeletes() throws Exception {
        Booking trip = completedTrip();
        // Queues a driver message for this device's id; the next inbox fetch delivers it and opens
        // a dialog.
        server.queue(main.getAppState().getDeviceId(), TestHost.driverMessage(trip, "Outside the main entrance"));
        fetchUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The neutral answer closes the message dialog; the history row below still lists the
        // message.
        answer(AlertDialog.BUTTON_NEUTRAL);
        // Leaves the summary screen before the drawer is used.
        click(R.id.button_done);
        openFromDrawer(R.id.nav_history);
        // The row's message adapter is filled after the history loads, so the wait is on the
        // adapter and not just on the row.
        TestHost.settleUntil(() -> messages(row(R.id.booking_history_list, 0)).getExpandableListAdapter() != null);
        View row = row(R.id.booking_history_list, 0);
        // Group 0's title is messages_title formatted with 1, matching the single queued message,
        // and its only child is that message's text.
        assertEquals(main.getString(R.string.messages_title, 1), messages(row).getExpandableListAdapter().getGroup(0));
        assertEquals("Outside the main entrance", messages(row).getExpandableListAdapter().getChild(0, 0));
        assertEquals(CENTRAL, text(row, R.id.booking_pickup_text));
        assertEquals(TOWN_HALL, text(row, R.id.booking_dest_text));
        assertEquals("Harbour Cabs", text(row, R.id.booking_fleet_text));
        assertEquals("Complete", text(row, R.id.booking_status_text));
        // The booking number is shown as the decimal form of getBookingId.
        assertEquals(Long.toString(trip.getBookingId()), text(row, R.id.booking_number_text));

        // The pickup's star on the row adds that address to the address manager's favourites.
        row.findViewById(R.id.pickup_address_fav_icon).performClick();
        TestHost.settle();
        assertTrue(TestHost.app().getAddressManager().isFavourite(trip.getBooking().getPickup()));

        // Reverse swaps the two ends: the dialog names the old destination first and the old
        // pickup second, and confirming fills the map's pickup and destination in that swapped
        // order.
        row.findViewById(R.id.booking_reverse_icon).performClick();
        TestHost.settle();
        TestHost.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(main.getString(R.string.dialog_repeat_booking_message, TOWN_HALL, CENTRAL), dialogText());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The map's view model holds the suggestions that repeat and reverse fill in.
        MapViewModel map = (MapViewModel) main.getModel(RalraTiaFragment.FragmentType.MAP_FRAGMENT);
        assertEquals(TOWN_HALL, map.getPickupAddressSuggestion().getPhoneAddress().getText());
        assertEquals(CENTRAL, map.getDestAddressSuggestion().getPhoneAddress().getText());

        // Confirming left the history screen, so it is opened again before each action.
        openFromDrawer(R.id.nav_history);
        // Repeat keeps the original order, so the pickup is the old pickup again, and the app
        // moves off the history screen.
        row(R.id.booking_history_list, 0).findViewById(R.id.booking_repeat_icon).performClick();
        TestHost.settle();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CENTRAL, map.getPickupAddressSuggestion().getPhoneAddress().getText());
        assertFalse(screen() instanceof com.ralratia.lib.ui.ridehistory.HistoryFragment);

        openFromDrawer(R.id.nav_history);
        // Deleting the only trip empties the list: no row at position 0 and the empty-list view
        // visible.
        row(R.id.booking_history_list, 0).findViewById(R.id.booking_delete_icon).performClick();
        TestHost.settle();
        answer(AlertDialog.BUTTON_POSITIVE);
        TestHost.settleUntil(() -> row(R.id.booking_history_list, 0) == null);
        assertNull(row(R.id.booking_history_list, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_item).getVisibility());
    }

    @Test
    public void futureBookingsListedCalledAndCancelled() {
        // 3 × 3,600,000 ms = 10,800,000 ms, three hours ahead, which makes this a future booking
        // listed under nav_future.
        Booking booking = book(System.currentTimeMillis() + 3 * 3600000L);
        openFromDrawer(R.id.nav_future);
        View row = row(R.id.booking_history_list, 0);
        assertEquals(Long.toString(booking.getBookingId()), text(row, R.id.booking_number_text));

        // The call icon starts an ACTION_DIAL intent; Robolectric only records it, and the number
        // is read from the data's scheme-specific part.
        row.findViewById(R.id.booking_call_icon).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+61255500101", dial.getData().getSchemeSpecificPart());

        // On a future booking, delete is a cancel: after confirming, the future list empties, a
        // success dialog appears and the booking stays in the manager with status Cancelled.
        row.findViewById(R.id.booking_delete_icon).performClick();
        TestHost.settle();
        answer(AlertDialog.BUTTON_POSITIVE);
        TestHost.settleUntil(() -> main.getBookingManager().getFutureBookings().isEmpty());
        assertEquals(main.getString(R.string.dialog_cancel_successful), dialogText());
        assertEquals(PhoneBookingStatus.Cancelled, main.getBookingManager().getBooking(booking.getIdentifier()).getStatus());
        assertNull(row(R.id.booking_history_list, 0));
    }

    @Test
    public void favouritesAddedBySearchRenamedAndDeleted() {
        // The map has settled on the app's default area, as its camera reports when it stops.
        ((MapViewModel) main.getModel(RalraTiaFragment.FragmentType.MAP_FRAGMENT)).setMapParameters(new MapParameters(-33.875, 151.1, 25000));
        openFromDrawer(R.id.nav_favourites);
        click(R.id.button_fav_add);
        AddressSearchView search = main.findViewById(R.id.fav_search_view);
        // The bar is focused before typing, and the focus is asserted so a failure shows up here
        // rather than at the suggestions.
        search.setSearchFocused(true);
        TestHost.settle();
        assertTrue(search.isSearchBarFocused());
        search.setSearchText("Town");
        TestHost.settle();
        TestHost.settleUntil(() -> row(R.id.suggestions_list, 0) != null);
        row(R.id.suggestions_list, 0).performClick();
        // The confirm button is enabled only after a suggestion is picked, so the test waits for
        // that before clicking.
        TestHost.settleUntil(() -> main.findViewById(R.id.button_confirm_fav_add).isEnabled());
        click(R.id.button_confirm_fav_add);
        TestHost.settleUntil(() -> row(R.id.address_list, 0) != null);
        View row = row(R.id.address_list, 0);
        assertEquals(TOWN_HALL, text(row, R.id.address_item_text));

        // Edit, set the label, then confirm on the same row; afterwards the row shows the label
        // followed by the address in parentheses.
        row.findViewById(R.id.address_edit_icon).performClick();
        ((EditText) row.findViewById(R.id.address_label_field)).setText("Concerts");
        row.findViewById(R.id.address_label_confirm).performClick();
        TestHost.settleUntil(() -> text(row(R.id.address_list, 0), R.id.address_item_text).startsWith("Concerts"));
        assertEquals("Concerts (" + TOWN_HALL + ")", text(row(R.id.address_list, 0), R.id.address_item_text));

        // The favourite is offered when the user clears the pickup bar on the map, and picking it sets the pickup.
        openFromDrawer(R.id.nav_map);
        AddressSearchView pickup = main.findViewById(R.id.pickup_search_view);
        pickup.setSearchFocused(true);
        EditText input = pickup.findViewById(R.id.search_bar_text);
        // "x" then "" makes a real change that ends with an empty text, which is how the bar is
        // cleared for the suggestions below.
        input.setText("x");
        input.setText("");
        RecyclerView offered = pickup.findViewById(R.id.suggestions_list);
        // Two suggestions are expected; their order is not fixed here, so the favourite is found
        // by its label prefix.
        TestHost.settleUntil(() -> offered.getChildCount() == 2);
        View favourite = offered.getChildAt(text(offered.getChildAt(0), R.id.body).startsWith("Concerts") ? 0 : 1);
        assertEquals("Concerts (" + TOWN_HALL + ")", text(favourite, R.id.body));
        favourite.performClick();
        MapViewModel map = (MapViewModel) main.getModel(RalraTiaFragment.FragmentType.MAP_FRAGMENT);
        // Choosing the favourite sets the map's pickup asynchronously, hence the wait for a
        // non-null suggestion.
        TestHost.settleUntil(() -> map.getPickupAddressSuggestion() != null);
        assertEquals(TOWN_HALL, map.getPickupAddressSuggestion().getPhoneAddress().getText());

        openFromDrawer(R.id.nav_favourites);
        // Removal needs no confirmation here; the row goes away and the address manager keeps no
        // favourites.
        row(R.id.address_list, 0).findViewById(R.id.address_remove_icon).performClick();
        TestHost.settleUntil(() -> row(R.id.address_list, 0) == null);
        assertNull(row(R.id.address_list, 0));
        assertTrue(TestHost.app().getAddressManager().getFavourites().isEmpty());
    }

    @Test
    public void cardScannedRegisteredListedAndRemoved() {
        openFromDrawer(R.id.nav_cards);
        click(R.id.button_card_add);
        click(R.id.button_card_scan);
        // Scanning starts CardIOActivity for a result; Robolectric records the intent instead of
        // running the activity.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The result arrives between pause and resume, as after coming back from another activity;
        // receiveResult is given the recorded intent so it matches the original request.
        controller.pause();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4242424242424242", 12, 2040, "123", null, null)));
        controller.resume();
        TestHost.settle();
        ((EditText) main.findViewById(R.id.edittext_card_name)).setText("Ann Lee");
        // Saving returns to the card list, so the wait first needs the list view to exist and then
        // a row in it.
        click(R.id.button_save_card_details);
        TestHost.settleUntil(() -> main.findViewById(R.id.card_list) != null && row(R.id.card_list, 0) != null);
        View row = row(R.id.card_list, 0);
        // The row shows the card type, the expiry as month/year from the scan result and the last
        // four digits.
        assertEquals("Visa", text(row, R.id.credit_card_type_text));
        assertEquals("Expires 12/2040", text(row, R.id.credit_card_expiry_text));
        assertEquals("Card ending in 4242", text(row, R.id.credit_card_last4_text));

        // Tapping a card asks whether to remove it; the positive answer removes it from the
        // payment manager and brings back the empty-list view.
        row.performClick();
        TestHost.settle();
        answer(AlertDialog.BUTTON_POSITIVE);
        TestHost.settleUntil(() -> row(R.id.card_list, 0) == null);
        assertTrue(main.getPaymentManager().getCards().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_list_item).getVisibility());
    }

    @Test
    public void invalidCardNumberIsRefused() {
        openFromDrawer(R.id.nav_cards);
        click(R.id.button_card_add);
        CardInputWidget form = main.findViewById(R.id.card_credit_form);
        // The number differs from the one used in the other card tests only in its last digit, and
        // saving is expected to be refused.
        form.setCardNumber("4242424242424241");
        form.setExpiryDate(12, 2040);
        form.setCvcCode("123");
        click(R.id.button_save_card_details);
        // There is no wait: the toast has to be shown by the time click's settle returns.
        assertEquals(main.getString(R.string.dialog_invalid_credit_card), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getPaymentManager().getCards().isEmpty());
    }

    /** The payment screen of a completed trip, with the tip entered as a percentage. */
    private void paymentScreenWithTip() {
        // The card is saved, the trip is run to completion, and the inbox is polled until the
        // payment screen opens.
        registerCard();
        Booking trip = completedTrip();
        fetchUntil(() -> screen() instanceof BookingPaymentFragment);
        assertEquals(Long.toString(trip.getBookingId()), shown(R.id.payment_booking_text));
        assertEquals("Harbour Cabs", shown(R.id.payment_fleet_text));
        assertEquals("HC11", shown(R.id.payment_vehicle_text));
        assertEquals("Driver 11", shown(R.id.payment_driver_text));
        // Only the prefix is checked, since the test does not fix the fare amount.
        assertTrue(shown(R.id.payment_fare_text).startsWith("Fare: $"));
        assertEquals("Fee: $0.00", shown(R.id.payment_fee_text));
        EditText percent = main.findViewById(R.id.edittext_tip_percent);
        // With focus in the percentage field, entering 10 fills the dollars field; only that it is
        // non-empty is checked.
        percent.requestFocus();
        percent.setText("10");
        assertTrue(((TextView) main.findViewById(R.id.edittext_tip_dollars)).getText().length() > 0);
    }

    @Test
    public void paymentAuthorisedWithTipAndCharged() {
        paymentScreenWithTip();
        // a tip that is not a number leaves the tip as it was
        EditText dollars = main.findViewById(R.id.edittext_tip_dollars);
        // Focus moves to the dollars field before the edit, as it would when a user types there.
        dollars.requestFocus();
        dollars.setText(".");
        click(R.id.button_pay);
        TestHost.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Paying is expected to end with the success dialog.
        assertEquals(main.getString(R.string.dialog_payment_success), dialogText());
    }

    @Test
    public void paymentWithoutChargeStatusTimesOut() {
        // Set before the trip and the payment screen, so it is in force when payment is attempted.
        server.setChargePending(true);
        paymentScreenWithTip();
        click(R.id.button_pay);
        // At most 300 settles; the loop also needs a non-empty message, so an AlertDialog still
        // without text does not end it early.
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText().length() > 0); i++) {
            TestHost.settle();
        }
        assertEquals(main.getString(R.string.dialog_payment_timeout), dialogText());
    }

    @Test
    public void paymentRejectedLeavesTheScreen() {
        paymentScreenWithTip();
        // Declining leaves the payment screen and clears the pending authorisation response on the
        // payment manager.
        click(R.id.button_decline);
        TestHost.settleUntil(() -> !(screen() instanceof BookingPaymentFragment));
        assertNull(main.getPaymentManager().getPendingPaymentAuthorisationResponse());
    }

    @Test
    public void tripSummaryShowsTheTripTogglesFavouritesAndOpensRating() {
        // Whether the trip's map was saved each time Complete was announced (the summary opens on it).
        List<Boolean> mapSaved = new ArrayList<>();
        // Registered before the trip so it sees every status update; a Complete update records
        // whether ScreenshotUtil already holds an image for the booking id, and any other status
        // records true.
        main.getBookingManager().addStatusUpdateListener((id, status, seen) -> mapSaved.add(
                status != PhoneBookingStatus.Complete || ScreenshotUtil.getBookingImage(id) != null));
        Booking trip = completedTrip();
        assertTrue(screen() instanceof SummaryFragment);
        // A false entry would mean Complete was announced before the trip's map image existed.
        assertFalse(mapSaved.contains(false));
        assertEquals(CENTRAL, shown(R.id.booking_pickup_text));
        assertEquals(TOWN_HALL, shown(R.id.booking_dest_text));
        assertEquals("Harbour Cabs", shown(R.id.booking_fleet_text));
        assertEquals("Complete", shown(R.id.booking_status_text));
        // Only checked for non-empty text, since the date depends on when the test runs.
        assertTrue(((TextView) main.findViewById(R.id.booking_date_text)).getText().length() > 0);
        // The first tap adds the destination to the favourites and the second removes it again.
        click(R.id.dest_address_fav_icon);
        assertTrue(TestHost.app().getAddressManager().isFavourite(trip.getBooking().getDestinations().get(0)));
        click(R.id.dest_address_fav_icon);
        assertFalse(TestHost.app().getAddressManager().isFavourite(trip.getBooking().getDestinations().get(0)));
        click(R.id.booking_history_rating_wrapper);
        assertTrue(screen() instanceof RatingFragment);
    }

    @Test
    public void tripSummaryOpensThePendingPayment() {
        completedTrip();
        assertTrue(screen() instanceof SummaryFragment);
        // The card is saved only after the summary is shown, and the payment screen still follows
        // from the inbox.
        registerCard();
        fetchUntil(() -> screen() instanceof BookingPaymentFragment);
        // Back from payment returns to the summary, whose pay icon opens the payment screen again.
        main.onBackPressed();
        TestHost.settle();
        assertTrue(screen() instanceof SummaryFragment);
        click(R.id.booking_pay_icon);
        assertTrue(screen() instanceof BookingPaymentFragment);
    }

    /** Rates the trip from its summary: every category at five stars, with a comment. */
    private void rateFromSummary() {
        completedTrip();
        // The summary's rating row opens the rating screen; all three bars are set to 5 with a
        // comment, and the method returns once the rating screen has gone.
        click(R.id.booking_history_rating_wrapper);
        ((RatingBar) main.findViewById(R.id.driverrating_ratingBarTime)).setRating(5);
        ((RatingBar) main.findViewById(R.id.driverrating_ratingBarDriver)).setRating(5);
        ((RatingBar) main.findViewById(R.id.driverrating_ratingBarVehicle)).setRating(5);
        ((EditText) main.findViewById(R.id.driverrating_commentText)).setText("Kind driver, clean car");
        click(R.id.driverrating_updateButton);
        TestHost.settleUntil(() -> !(screen() instanceof RatingFragment));
    }

    @Test
    public void ratingThatDoesNotReachTheServerIsNotStored() {
        Booking trip = completedTrip();
        click(R.id.booking_history_rating_wrapper);
        ((RatingBar) main.findViewById(R.id.driverrating_ratingBarDriver)).setRating(2);
        // The server is stopped after the rating is set and before it is sent, so the update
        // cannot reach it; the rating screen still closes.
        server.stop();
        click(R.id.driverrating_updateButton);
        TestHost.settleUntil(() -> !(screen() instanceof RatingFragment));
        // The datastore is read through a listener; this trip is the only booking made in the
        // test, so it is at index 0, and it carries no rating.
        List<Booking> stored = TestHost.await(l -> TestHost.app().getDatastore().getAllBookings(new ArrayList<>(), true, l));
        assertEquals(trip.getIdentifier(), stored.get(0).getIdentifier());
        assertNull(stored.get(0).getRating());
    }

    @Test
    public void highRatingSentThenAppRatingPromptRemembered() {
        // The market URI with the app's package is registered with Robolectric's package manager
        // so the intent resolves to an activity.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        rateFromSummary();
        // Exactly one request reached /rating for the five-star rating.
        assertEquals(1, server.requests("/rating"));
        AppRateDialog prompt = (AppRateDialog) main.getSupportFragmentManager().findFragmentByTag("rate");
        // The prompt's rate button opens the market URI registered above.
        prompt.getView().findViewById(R.id.button_rate).performClick();
        TestHost.settle();
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());

        // A second high rating does not show the prompt again.
        rateFromSummary();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rate"));
    }
}
