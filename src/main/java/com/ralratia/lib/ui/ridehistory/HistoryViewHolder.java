/*
 * Binds one past booking to a history list row and handles that row's actions. The row shows a map
 * snapshot, pickup and destination with favourite stars, date, status, rating, booking number,
 * fleet name and server messages, plus repeat, reverse, delete and pay buttons. setData stores
 * bookingIdentifier. Most click handlers and async callbacks use it to fetch the booking again
 * from bookingManager, or to drop results for a row that has since been rebound. Repeat and
 * reverse run clickedRepeat or clickedReverse, then checkBookingAddresses, then resolveDest, then
 * promptRepeat or promptReverse, with a blocking wait dialog in between. setData ends by
 * registering addressListener, and stopListening removes it.
 */
package com.ralratia.lib.ui.ridehistory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressSource;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.analytics.HitBuilders;
import com.joanzapata.iconify.widget.IconButton;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressClientInterface;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.RatingFragment;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.util.RatingUtil;
import com.ralratia.lib.util.ScreenshotUtil;
import com.ralratia.lib.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public class HistoryViewHolder extends RecyclerView.ViewHolder {

    private final RalraTiaActivity context;
    private final BookingManagerInterface bookingManager;
    private final PaymentManagerInterface paymentManager;
    private AddressManagerInterface addressManager;
    /**
     * Last response passed to paymentIsPending. The pay button's click handler reads this field
     * when clicked, not the value it had when the listener was set.
     */
    private PPaymentAuthorisationResponse paymentAuthorisationResponse;
    private ProblemReportInterface problemReporter;
    private AddressClientInterface addressClient;
    /**
     * Window after the booking's status message time in which a rating can still be given.
     * allowRating and showRating multiply it by 1000 to get milliseconds.
     */
    private final long ratingExpirySeconds;
    private final ImageView mapView;
    private final TextView pickupText;
    private final TextView destText;
    private final TextView dateText;
    private final TextView statusText;
    private final TextView unavailableText;
    private final TextView bookingNumberText;
    private final TextView fleetText;
    private final RatingBar ratingBar;
    private final LinearLayout ratingBarWrapper;
    private final IconButton pickupFavourite;
    private final IconButton destFavourite;
    private final IconButton repeatButton;
    private final IconButton reverseButton;
    private final IconButton payButton;
    private final IconButton deleteButton;
    private ConstraintLayout contentView;
    private ExpandableListView messagesList;
    private FrameLayout mapLayout;
    private LinearLayout dataView;
    /**
     * One wait dialog per holder. It is shown while addresses resolve and hidden by promptRepeat,
     * promptReverse or indicateAddressError.
     */
    private IndeterminateBlockingDialog waitDialog;
    /**
     * Kept so the old adapter's resize listener can be detached when a new message fetch replaces
     * it.
     */
    private MessageExpandableListAdapter adapter;

    private final boolean ratingsEnabled;

    /**
     * Identifier of the booking this row currently shows. Async callbacks compare against it to
     * ignore results for a booking the recycled row no longer displays.
     */
    private String bookingIdentifier;

    /**
     * Height of the message list before its group was first expanded. Zero means it has not been
     * captured yet.
     */
    private int listCollapsedHeight = 0;
    /**
     * Runs when the single message group expands or collapses. When expanded, the list takes the
     * full content height and the map and data areas are hidden. When collapsed, the captured
     * height is restored and both areas show again. Example: a list collapsed at 120px inside
     * 600px of content grows to 600px, then returns to 120px when collapsed.
     */
    private MessageExpandableListAdapter.ResizeListener resizeListener = () -> {
      if (messagesList.isGroupExpanded(0)) {
        // Captured only once, so a later expansion cannot overwrite it with the expanded height.
        if (listCollapsedHeight == 0) {
          listCollapsedHeight = messagesList.getHeight();
        }
        ViewGroup.LayoutParams params = messagesList.getLayoutParams();
        params.height = contentView.getHeight();
        messagesList.setLayoutParams(params);
        mapLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
      } else {
        ViewGroup.LayoutParams params = messagesList.getLayoutParams();
        params.height = listCollapsedHeight;
        messagesList.setLayoutParams(params);
        mapLayout.setVisibility(View.VISIBLE);
        dataView.setVisibility(View.VISIBLE);
      }
      messagesList.requestLayout();
    };

    /**
     * Looks up every child view once, so each bind only updates views. The message list is found
     * inside the booking header within data_layout. The wait dialog is created here and reused for
     * every address resolution.
     */
    public HistoryViewHolder(final View itemView, final RalraTiaActivity context,
                             AddressManagerInterface addressManager, BookingManagerInterface bookingManager,
                             PaymentManagerInterface paymentManager,
                             ProblemReportInterface problemReporter, AddressClientInterface addressClient,
                             boolean ratingsEnabled, long ratingExpirySeconds) {

        super(itemView);

        this.mapView = itemView.findViewById(R.id.booking_history_map);
        this.pickupText = itemView.findViewById(R.id.booking_pickup_text);
        this.destText = itemView.findViewById(R.id.booking_dest_text);
        this.dateText = itemView.findViewById(R.id.booking_date_text);
        this.statusText = itemView.findViewById(R.id.booking_status_text);
        this.unavailableText = itemView.findViewById(R.id.booking_image_unavailable_text);
        this.bookingNumberText = itemView.findViewById(R.id.booking_number_text);
        this.fleetText = itemView.findViewById(R.id.booking_fleet_text);
        this.ratingBar = itemView.findViewById(R.id.booking_history_rating);
        this.ratingBarWrapper = itemView.findViewById(R.id.booking_history_rating_wrapper);
        this.pickupFavourite = itemView.findViewById(R.id.pickup_address_fav_icon);
        this.destFavourite = itemView.findViewById(R.id.dest_address_fav_icon);
        this.repeatButton = itemView.findViewById(R.id.booking_repeat_icon);
        this.reverseButton = itemView.findViewById(R.id.booking_reverse_icon);
        this.payButton = itemView.findViewById(R.id.booking_pay_icon);
        this.deleteButton = itemView.findViewById(R.id.booking_delete_icon);
        this.contentView = itemView.findViewById(R.id.data_layout);
        this.problemReporter = problemReporter;
        this.addressClient = addressClient;
        LinearLayout header = contentView.findViewById(R.id.booking_header);
        this.messagesList = header.findViewById(R.id.message_list);
        this.mapLayout = contentView.findViewById(R.id.booking_history_map_layout);
        this.dataView = contentView.findViewById(R.id.booking_history_data);
        this.context = context;
        this.addressManager = addressManager;
        this.bookingManager = bookingManager;
        this.paymentManager = paymentManager;
        this.ratingsEnabled = ratingsEnabled;
        this.ratingExpirySeconds = ratingExpirySeconds;
        this.waitDialog = new IndeterminateBlockingDialog(context, R.string.recreate_waiting);
    }

    /**
     * Shows the pay button only when the response has payment details that are not yet paid. A
     * null response or null details hides it.
     */
    private void paymentIsPending(final PPaymentAuthorisationResponse paymentAuthorisationResponse) {
        this.paymentAuthorisationResponse = paymentAuthorisationResponse;

        if (paymentAuthorisationResponse == null || paymentAuthorisationResponse.getPaymentDetails() == null) {
            payButton.setVisibility(View.GONE);
        } else {
            if (!paymentAuthorisationResponse.getPaymentDetails().isPaid()) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setOnClickListener((v) -> {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Past Booking Payment Reference")
                            .build());
                    problemReporter.logCustomEvent("Past Booking Payment Reference", null);
                    // Passes the stored response back to the payment manager with a null second
                    // argument, which starts the payment flow for this past booking.
                    paymentManager.paymentAuthorisationResponseReceived(this.paymentAuthorisationResponse, null);
                });
            } else {
                payButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every view for the given booking and rewires each listener, because a recycled holder
     * still carries the previous booking's state. The in-progress check runs first, and its result
     * decides whether repeat and reverse are visible.
     */
    public void setData(final Booking booking) {
        boolean currentBookingRunning = isBookingInProgress();

        this.bookingIdentifier = booking.getIdentifier();
        // When no snapshot is stored, a generic map is shown at 30% alpha under the unavailable
        // text. A real snapshot restores full alpha.
        Bitmap bookingImage = ScreenshotUtil.getBookingImage(bookingIdentifier);
        if (bookingImage == null) {
            bookingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.genericmap);
            mapView.setAlpha(0.3F);
            unavailableText.setVisibility(View.VISIBLE);
        } else {
            mapView.setAlpha(1.0F);
            unavailableText.setVisibility(View.INVISIBLE);
        }
        mapView.setImageBitmap(bookingImage);

        // set the pickup address text
        FavouriteAddress pickupFav = addressManager.getFavourite(booking.getBooking().getPickup());
        // A favourite's label is preferred. The raw address text is used only when there is no
        // favourite or it has no label.
        pickupText.setText(pickupFav == null || pickupFav.getLabel() == null
                ? booking.getBooking().getPickup().getText()
                : pickupFav.getLabel());
        // set the pickup address icon
        setImageIcon(pickupFavourite, booking.getBooking().getPickup());
        // Toggles the pickup as a favourite. The booking is fetched again by the current
        // identifier at click time, so the handler acts on the booking bound when clicked.
        pickupFavourite.setOnClickListener((v) -> {
            PPhoneAddress currentPickupAddress = bookingManager.getBooking(bookingIdentifier).getBooking().getPickup();
            if (addressManager.isFavourite(currentPickupAddress)) {
                RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Remove Favourite Address From Booking Pickup")
                        .build());
                problemReporter.logCustomEvent("Remove Favourite Address From Booking Pickup", null);
                addressManager.deleteAddress(currentPickupAddress);
            } else {
                RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Add Favourite Address From Booking Pickup")
                        .build());
                problemReporter.logCustomEvent("Add Favourite Address From Booking Pickup", null);
                addressManager.addToHistory(currentPickupAddress, FavouriteAddress.Type.FAVOURITE);
            }
        });

        // Only the first destination is shown or used anywhere in this row. With no destinations
        // the destination text, icon and listener are cleared.
        if (booking.getBooking().getDestinations() != null && !booking.getBooking().getDestinations().isEmpty()) {
            // set the destination text.
            FavouriteAddress destFav = addressManager.getFavourite(booking.getBooking().getDestinations().get(0));
            // Same label rule as the pickup, applied to the first destination.
            destText.setText(destFav == null || destFav.getLabel() == null
                    ? booking.getBooking().getDestinations().get(0).getText()
                    : destFav.getLabel());
            // set the destination icon.
            setImageIcon(destFavourite, booking.getBooking().getDestinations().get(0));
            destFavourite.setOnClickListener((v) -> {
                // Fetches the booking again at click time, like the pickup handler, and toggles
                // the favourite state of its first destination.
                PPhoneAddress currentDestAddress = bookingManager.getBooking(bookingIdentifier).getBooking().getDestinations().get(0);
                if (addressManager.isFavourite(currentDestAddress)) {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Remove Favourite Address From Booking Destination")
                            .build());
                    problemReporter.logCustomEvent("Remove Favourite Address From Booking Destination", null);
                    addressManager.deleteAddress(currentDestAddress);
                } else {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Add Favourite Address From Booking Destination")
                            .build());
                    problemReporter.logCustomEvent("Add Favourite Address From Booking Destination", null);
                    addressManager.addToHistory(currentDestAddress, FavouriteAddress.Type.FAVOURITE);
                }
            });
        } else {
            destText.setText("");
            setImageIcon(destFavourite, null);
            destFavourite.setOnClickListener(null);
        }

        // A fleet time zone id that TimeZoneUtil rejects with IllegalArgumentException falls back
        // to the device's default zone.
        TimeZone bookingTimeZone;
        try {
            bookingTimeZone = TimeZoneUtil.getTimeZone(booking.getFleetTimeZoneId());
        } catch (IllegalArgumentException ex) {
            bookingTimeZone = TimeZone.getDefault();
        }

        // date
        String formattedDate;
        // A positive pickup time is formatted by Android DateUtils in the fleet zone id, with
        // weekday, date and time but no year. Otherwise the creation time goes to the app's own
        // formatter, using the resolved zone's display name.
        if (booking.getBooking().getPickupTime() > 0) {
            long pickupTime = booking.getBooking().getPickupTime();
            formattedDate = DateUtils.formatDateRange(context, new Formatter(), pickupTime, pickupTime,
                    DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_NO_YEAR
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_WEEKDAY,
                    booking.getFleetTimeZoneId()).toString();
        } else {
            long timeCreated = booking.getTimeCreated();
            formattedDate = com.ralratia.lib.util.DateUtils.formatBookingTime(context, timeCreated, bookingTimeZone.getDisplayName());
        }
        // set the date text
        dateText.setText(formattedDate);
        // set the status text
        statusText.setText(booking.getStatusStr());

        // show the rating only if ratings apply to this booking.
        ratingBarWrapper.setVisibility(showRating(booking) ? View.VISIBLE : View.INVISIBLE);
        // The average rating is set even when the wrapper is invisible, so it is correct if
        // visibility changes on a later bind.
        ratingBar.setRating(RatingUtil.getAverageRating(booking));
        // Tapping always opens the rating screen. Whether it is editable is decided there by
        // allowRating.
        ratingBarWrapper.setOnClickListener((v) -> showRatingsFragment());

        // show reverse/repeat buttons only if no booking in progress
        reverseButton.setVisibility(currentBookingRunning ? View.GONE : View.VISIBLE);
        repeatButton.setVisibility(currentBookingRunning ? View.GONE : View.VISIBLE);
        // attach listeners to the repeat/reverse buttons.
        repeatButton.setOnClickListener((v) -> clickedRepeat());
        reverseButton.setOnClickListener((v) -> clickedReverse());

        // set the booking number.
        payButton.setVisibility(View.GONE);
        // The pay button is hidden by default. Only the most recent completed booking below can
        // show it again.
        bookingNumberText.setText(Long.toString(booking.getBookingId()));
        deleteButton.setOnClickListener((v) -> promptDelete());
        fleetText.setText(booking.getFleetName());

        // Only the last completed booking is checked for a pending payment. All other rows keep
        // the pay button hidden.
        Booking mostRecentBooking = bookingManager.getLastCompletedBooking();
        if (mostRecentBooking != null && mostRecentBooking.getIdentifier().equals(bookingIdentifier)) {
            // this is the most recent booking; find if there is any pending payment.
            updatePayState();
        }

        // Fetches messages asynchronously. The callback can arrive after this holder has been
        // rebound to another booking.
        bookingManager.getBookingMessagesForBooking(booking.getServerId(), booking.getFleetId(),
            booking.getBookingId(), new BookingManagerInterface.BookingMessageFetchListener() {
                @Override
                public void messagesFetched(List<BookingMessage> messages) {
                    // Drops the result when the row now shows a different booking.
                    if (!booking.getIdentifier().equals(bookingIdentifier)) {
                        return;
                    }
                    HashMap<String, List<String>> children = new HashMap<>();
                    List<String> messageText = new ArrayList<>();
                    BookingMessage previous = null;
                    // Drops consecutive duplicate texts only. Example: A, A, B, A becomes A, B, A,
                    // giving a count of 3.
                    for (BookingMessage message : messages) {
                        String text = message.getMessageText();
                        if (previous == null || !previous.getMessageText().equals(text)) {
                            messageText.add(text);
                        }
                        previous = message;
                    }
                    // The single group title includes the message count and is also the key for
                    // its children.
                    String groupText = context.getString(R.string.messages_title, messageText.size());
                    children.put(groupText, messageText);
                    if (adapter != null) {
                        // Detaches the listener from the replaced adapter so it can no longer
                        // resize this list.
                        adapter.setResizeListener(null);
                    }
                    adapter = new MessageExpandableListAdapter(context, Collections.singletonList(groupText), children);
                    adapter.setResizeListener(resizeListener);
                    messagesList.setAdapter(adapter);
                    // With no messages, the list is hidden entirely.
                    messagesList.setVisibility(messageText.size() > 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void error() {
                    // Hides the list on a fetch error, unless the row has moved on to another
                    // booking.
                    if (!booking.getIdentifier().equals(bookingIdentifier)) {
                        return;
                    }
                    messagesList.setVisibility(View.GONE);
                }
            });

           // Registers the address listener so the star colours follow favourite changes made
           // anywhere.
           startListening();
    }

    /**
     * A booking is in progress when a current booking exists and its status is not Complete,
     * Cancelled or NoShow.
     */
    private boolean isBookingInProgress() {
        Booking currentBooking = bookingManager.getCurrentBooking();
        return currentBooking != null && currentBooking.getStatus() != PhoneBookingStatus.Complete
                && currentBooking.getStatus() != PhoneBookingStatus.Cancelled
                && currentBooking.getStatus() != PhoneBookingStatus.NoShow;
    }

    /**
     * Asks whether this booking's id has a pending payment. If so, shows the pending response the
     * payment manager holds.
     */
    private void updatePayState() {
        Booking booking = bookingManager.getBooking(bookingIdentifier);
        if (booking != null && paymentManager.paymentPending(booking.getBookingId())) {
            paymentIsPending(paymentManager.getPendingPaymentAuthorisationResponse());
        }
    }

    /**
     * Shown when a booking has no pickup or no destination, so it cannot be repeated or reversed.
     */
    private void invalidPickupOrDestination() {
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
            .setTitle(R.string.dialog_title_error)
            .setMessage(context.getString(R.string.dialog_message_cannot_repeat))
            .setNeutralButton(R.string.button_ok, (d, w) -> d.dismiss())
            .create()
            .show();
    }

    /**
     * Repeat needs the stored booking, its pickup and at least one destination. Otherwise the
     * error dialog is shown and the identifier is logged.
     */
    private void clickedRepeat() {
        final Booking booking = bookingManager.getBooking(bookingIdentifier);
        if (booking == null || booking.getBooking() == null || booking.getBooking().getPickup() == null ||
                booking.getBooking().getDestinations() == null || booking.getBooking().getDestinations().isEmpty()) {
            invalidPickupOrDestination();
            Timber.e("Historical booking was invalid: %s", bookingIdentifier);
        } else {
            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Prompt Repeat Booking")
                    .build());
            problemReporter.logCustomEvent("Prompt Repeat Booking", null);

            // resolve stored addresses before prompting.
            checkBookingAddresses(booking, true);
        }
    }

    /**
     * Reached directly or from address-resolution callbacks, so it checks isAlive before hiding
     * the wait dialog or building a dialog. On confirm it pops the current fragment and hands the
     * booking over with false for the unswapped trip.
     */
    private void promptRepeat(final Booking booking) {
        if (context.isAlive()) {
            waitDialog.hide();
            new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.dialog_repeat_booking_title)
                .setMessage(context.getString(R.string.dialog_repeat_booking_message,
                        booking.getBooking().getPickup().getText(),
                        booking.getBooking().getDestinations().get(0).getText()))
                .setPositiveButton(R.string.button_confirm, (d, w) -> {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Confirm Repeat Booking")
                            .build());
                    problemReporter.logCustomEvent("Confirm Repeat Booking", null);

                    d.dismiss();
                    context.popFragment();
                    context.setBookingForConfirmation(booking, false);
                })
                .setNegativeButton(R.string.button_cancel, (d, w) -> d.dismiss())
                .create()
                .show();
        }
    }

    /**
     * Shows the wait dialog, then resolves the pickup first. Only a reference whose source is
     * SmartMoveDB is resolved, and anything else goes straight to the destination step. The
     * resolved address is not used, and the original booking is passed on. The repeat flag chooses
     * which prompt ends the chain.
     */
    private void checkBookingAddresses(final Booking booking, final boolean repeat) {
        PPhoneAddress pickup = booking.getBooking().getPickup();
        waitDialog.show();
        if (pickup.getAddressReference() == null  || pickup.getAddressReference().getAddressSource() != PAddressSource.SmartMoveDB) {
            resolveDest(booking, repeat);
        } else {
            addressClient.resolveAddress(pickup.getAddressReference(), pickup.getText(),
                new AddressClientInterface.AddressResolveListener() {
                    @Override
                    public void addressReceived(PPhoneAddress phoneAddress) {
                        resolveDest(booking, repeat);
                    }

                    @Override
                    public void error(String message) {
                        // A failed pickup resolution stops the chain. No prompt is shown.
                        indicateAddressError();
                    }
                });
        }
    }

    /**
     * Resolves the first destination under the same SmartMoveDB rule as the pickup. It then opens
     * the repeat prompt when repeat is true, or the reverse prompt otherwise.
     */
    private void resolveDest(final Booking booking, final boolean repeat) {
        PPhoneAddress dest = booking.getBooking().getDestinations().get(0);
        if (dest.getAddressReference() == null || dest.getAddressReference().getAddressSource() != PAddressSource.SmartMoveDB) {
            if (repeat) {
                promptRepeat(booking);
            } else {
                promptReverse(booking);
            }
        } else {
            addressClient.resolveAddress(dest.getAddressReference(), dest.getText(),
                    new AddressClientInterface.AddressResolveListener() {
                        @Override
                        public void addressReceived(PPhoneAddress phoneAddress) {
                            if (repeat) {
                                promptRepeat(booking);
                            } else {
                                promptReverse(booking);
                            }
                        }

                        @Override
                        public void error(String message) {
                            indicateAddressError();
                        }
                    });
        }
    }

    /**
     * Ends a failed resolution by hiding the wait dialog and showing a long toast. Both steps are
     * skipped when the activity is no longer alive.
     */
    private void indicateAddressError() {
        if (context.isAlive()) {
            waitDialog.hide();
            Toast.makeText(context, R.string.toast_address_historical_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Has the same validity checks as clickedRepeat, but passes false so the chain ends in
     * promptReverse.
     */
    private void clickedReverse() {
        Booking booking = bookingManager.getBooking(bookingIdentifier);
        if (booking == null || booking.getBooking() == null || booking.getBooking().getPickup() == null ||
                booking.getBooking().getDestinations() == null || booking.getBooking().getDestinations().isEmpty()) {
            invalidPickupOrDestination();
            Timber.e("Could not fetch linked booking: %s", bookingIdentifier);
        } else {
            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Prompt Reverse Booking")
                    .build());
            problemReporter.logCustomEvent("Prompt Reverse Booking", null);
            checkBookingAddresses(booking, false);
        }
    }

    /**
     * Reuses the repeat message string with its arguments swapped, destination first, so the
     * dialog reads as the return trip.
     */
    private void promptReverse(final Booking booking) {
        if (context.isAlive()) {
            waitDialog.hide();
            new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.dialog_reverse_booking_title)
                .setMessage(context.getString(R.string.dialog_repeat_booking_message,
                        booking.getBooking().getDestinations().get(0).getText(),
                        booking.getBooking().getPickup().getText()))
                .setPositiveButton(R.string.button_confirm, (d, w) -> {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Confirm Reverse Booking")
                            .build());
                    problemReporter.logCustomEvent("Confirm Reverse Booking", null);
                    d.dismiss();
                    context.popFragment();
                    // The true flag asks for the trip with pickup and destination swapped, as the
                    // dialog text lists them.
                    context.setBookingForConfirmation(booking, true);
                })
                .setNegativeButton(R.string.button_cancel, (d, w) -> d.dismiss())
                .create()
                .show();
        }
    }

    /**
     * The booking is fetched when the prompt opens, and that same object is deleted on confirm. A
     * missing booking is only logged and no dialog appears.
     */
    private void promptDelete() {
        Booking booking = bookingManager.getBooking(bookingIdentifier);
        if (booking == null) {
            Timber.e("Could not fetch linked booking: %s", bookingIdentifier);
        } else {
            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Prompt Delete Booking")
                    .build());
            problemReporter.logCustomEvent("Prompt Delete Booking", null);
            new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_delete_booking_title)
                    .setMessage(context.getString(R.string.dialog_delete_booking_text))
                    .setPositiveButton(R.string.button_confirm, (d, w) -> {
                        RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("Confirm Delete Booking")
                                .build());
                        problemReporter.logCustomEvent("Confirm Delete Booking", null);
                        d.dismiss();
                        bookingManager.deletePastBooking(booking);
                    })
                    .setNegativeButton(R.string.button_cancel, (d, w) -> d.dismiss())
                    .create()
                    .show();
        }
    }

    /**
     * Changes only the icon's text colour: the favourite star colour when the address is a
     * favourite, the highlight colour otherwise. The destination step passes null when there are
     * no destinations.
     */
    private void setImageIcon(IconButton imageButton, PPhoneAddress address) {
        imageButton.setTextColor(addressManager.isFavourite(address)
                ? context.getResources().getColor(R.color.color_favourite_star)
                : context.getResources().getColor(R.color.colorPrimaryDarkHighlight));
    }

    /**
     * Called at the end of each setData. It adds addressListener to the address manager.
     */
    public void startListening() {
        addressManager.addListener(addressListener);
    }

    /**
     * Removes addressListener from the address manager, so favourite updates stop recolouring this
     * row.
     */
    public void stopListening() {
        addressManager.removeListener(addressListener);
    }

    /**
     * On any favourite change, recolours both stars for the booking currently bound. A null or
     * empty destination list passes null for the destination icon. Errors are ignored.
     */
    private AddressManagerInterface.Listener addressListener = new AddressManagerInterface.Listener() {
        @Override
        public void updated() {
            Booking booking = bookingManager.getBooking(bookingIdentifier);
            if (booking != null) {
                setImageIcon(pickupFavourite, booking.getBooking().getPickup());
                setImageIcon(destFavourite, booking.getBooking().getDestinations() == null
                        || booking.getBooking().getDestinations().isEmpty()
                        ? null
                        : booking.getBooking().getDestinations().get(0));
            }

        }

        @Override
        public void error() {
        }
    };

    /**
     * Opens the rating screen with the booking's identifier under "booking_id" and whether it can
     * still be rated under "editable". A booking that can no longer be fetched is only logged.
     */
    private void showRatingsFragment() {
        Booking booking = bookingManager.getBooking(bookingIdentifier);
        if (booking == null) {
            Timber.e("Could not fetch linked booking: %s", bookingIdentifier);
            return;
        }

        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        args.putString("booking_id", booking.getIdentifier());
        args.putBoolean("editable", allowRating(booking));
        fragment.setArguments(args);
        context.pushFragment(fragment);
    }

    /**
     * Editable only when ratings are enabled, the booking has no rating yet, feedback applies to
     * it and the window has not expired. Example: ratingExpirySeconds of 3600 gives 3,600,000 ms
     * after the status message time.
     */
    private boolean allowRating(Booking booking) {
        return  ratingsEnabled
                && booking != null
                && booking.getRating() == null
                && RatingUtil.showFeedbackForBooking(booking)
                && ! RatingUtil.isTimerExpired(booking.getStatusServerMessageTime(), booking.getFleetTimeZoneId(), ratingExpirySeconds * 1000L);
    }

    /**
     * Unlike allowRating, an existing rating keeps the bar visible after the window expires. An
     * unrated booking shows it only while the window is open.
     */
    private boolean showRating(Booking booking) {
        return   ratingsEnabled
                && booking != null
                && RatingUtil.showFeedbackForBooking(booking)
                && (
                booking.getRating() != null
                        || ! RatingUtil.isTimerExpired(booking.getStatusServerMessageTime(), booking.getFleetTimeZoneId(), ratingExpirySeconds * 1000L)
        );
    }
}
