/*
 * Binds one future booking to a RecyclerView row: pickup and destination text with favourite
 * stars, pickup time, status, booking number and fleet, cancel and call buttons, and an expandable
 * list of fleet messages. setData stores the booking's identifier in bookingId. Click handlers
 * re-read the booking by that id at click time, and the async message callbacks compare their
 * booking with it, so a recycled row acts on the booking it currently shows. Cancellation goes
 * through a shared listener that can offer a forced cancel. Address-manager updates recolour the
 * stars while the listener is registered through startListening, and the message list resizes the
 * row when it expands or collapses.
 */
package com.ralratia.lib.ui.ridehistory;

import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.analytics.HitBuilders;
import com.joanzapata.iconify.widget.IconButton;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

public class FutureViewHolder extends RecyclerView.ViewHolder {
    private final TextView pickupText;
    private final TextView destText;
    private final TextView dateText;
    private final TextView statusText;
    private final TextView unavailableText;
    private final TextView bookingNumberText;
    private final IconButton pickupFavourite;
    private final IconButton destFavourite;
    private final IconButton cancelButton;
    private final IconButton callButton;
    private final TextView fleetText;
    private LinearLayout contentView;
    /**
     * Height of the messages list before its first expansion. A value of 0 means it is not yet
     * recorded, and the collapse branch of resizeListener restores this value.
     */
    private int listCollapsedHeight = 0;
    private ProblemReportInterface problemReporter;

    /**
     * Identifier of the booking currently bound. Async callbacks compare against it and drop
     * results that belong to an earlier binding of this row.
     */
    String bookingId;
    final RalraTiaActivity context;
    final BookingManagerInterface bookingManager;
    private AddressManagerInterface addressManager;

    private ExpandableListView messagesList;
    private ConstraintLayout dataView;
    private MessageExpandableListAdapter adapter;

    /**
     * Called by the adapter when the messages group toggles. Expanding makes the list as tall as
     * contentView and hides dataView so the messages fill the row. Collapsing restores the saved
     * height and shows dataView again.
     */
    private MessageExpandableListAdapter.ResizeListener resizeListener = () -> {


        // Index 0 is the only group, because the adapter is built from a single heading.
        int group_id = 0;

        if (messagesList.isGroupExpanded(group_id)) {
            //save the height
            if (listCollapsedHeight == 0) {
                listCollapsedHeight = messagesList.getHeight();
            }
            ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) messagesList.getLayoutParams();
            params.height = contentView.getHeight();
            messagesList.setLayoutParams(params);
            //hide the data layout
            dataView.setVisibility(View.GONE);

        } else {
            ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) messagesList.getLayoutParams();
            params.height = listCollapsedHeight;
            messagesList.setLayoutParams(params);
            //show the data layout again
            dataView.setVisibility(View.VISIBLE);
        }
        // Asks for a new layout pass so the changed height takes effect.
        messagesList.requestLayout();
    };


    /**
     * Identifier of the booking whose cancellation was last confirmed. promptCancel sets it right
     * before cancelBooking so the shared listener below knows which booking a failure refers to.
     */
    private String cancelBookingId;

    /**
     * One listener object serves every cancellation from this row. It shows a success dialog, or
     * on failure it offers to force-clear the booking.
     */
    private BookingManagerInterface.CancelBookingListener cancelBookingListener = new BookingManagerInterface.CancelBookingListener() {
        @Override
        public void bookingCancelled() {
            // Dialogs are built only while the activity is neither finishing nor destroyed,
            // because a dialog cannot be shown without a live activity window.
            if (!context.isFinishing() && !context.isDestroyed()) {
                new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle(R.string.dialog_title_success)
                        .setMessage(R.string.dialog_cancel_successful)
                        .setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            }
        }

        @Override
        public void onError(int errorCode, int errorSubCode, String errorMessage) {
            // Copied into a local so the force-clear button later uses the id that failed, even if
            // cancelBookingId changes before the user taps it.
            final String cancelId = cancelBookingId;
            if (!context.isFinishing() && !context.isDestroyed()) {
                new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_cancel_failed)
                        .setPositiveButton(R.string.button_force_clear, (dialog, which) -> {
                            dialog.dismiss();
                            // force cancel here
                            bookingManager.forceCancelBooking(bookingManager.getBooking(cancelId), new BookingManagerInterface.CancelBookingListener() {
                                @Override
                                public void bookingCancelled() {
                                    if (!context.isFinishing() && !context.isDestroyed()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                        builder.setTitle(R.string.dialog_title_contact)
                                                .setMessage(R.string.dialog_message_contact);

                                        // Looked up again after the forced cancel. The contact
                                        // button appears only when the booking still resolves and
                                        // has a non-empty fleet phone number; otherwise the dialog
                                        // has just an OK button.
                                        Booking booking = bookingManager.getBooking(cancelId);
                                        if (booking != null && booking.getFleetPhoneNumber() != null && !booking.getFleetPhoneNumber().isEmpty()) {
                                            builder.setPositiveButton(R.string.button_contact, (dialog1, which1) -> {
                                                // Any exception from building the dial Uri or
                                                // launching the intent ends in a short toast.
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", booking.getFleetPhoneNumber(), null));
                                                    context.launchIntent(intent);
                                                } catch (Exception e) {
                                                    ToastUtil.makeAndShowToast(context, "The fleet phone number is invalid", Toast.LENGTH_SHORT);
                                                }
                                            })
                                                    .setNegativeButton(R.string.button_cancel, (dialog2, which2) -> dialog2.dismiss());

                                        } else {
                                            builder.setNeutralButton(R.string.button_ok, (dialog1, which1) -> dialog1.dismiss());
                                        }
                                        builder.create().show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, int errorSubCode, String errorMessage) {
                                    if (!context.isFinishing() && !context.isDestroyed()) {
                                        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                                .setTitle(R.string.dialog_title_error)
                                                .setMessage(R.string.dialog_message_contact)
                                                .setNeutralButton(R.string.button_ok, (dialog2, which2) -> dialog2.dismiss())
                                                .create()
                                                .show();
                                    }
                                }
                            });
                        })
                        .setNegativeButton(R.string.button_exit, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            }
        }
    };

    private AddressManagerInterface.Listener addressListener = new AddressManagerInterface.Listener() {
        @Override
        public void updated() {
            // Fired when stored addresses change. It re-reads the bound booking and recolours both
            // stars, passing null for the destination when the list is empty.
            Booking booking = bookingManager.getBooking(bookingId);
            if (booking != null) {
                setImageIcon(pickupFavourite, booking.getBooking().getPickup());
                setImageIcon(destFavourite, booking.getBooking().getDestinations().isEmpty() ? null : booking.getBooking().getDestinations().get(0));
            }
        }

        @Override
        public void error() {

        }
    };

    /**
     * Resolves every row view once. The messages list sits inside the booking_header layout within
     * data_layout, and info_layout is the part hidden while messages are expanded. The activity
     * serves as the Context for dialogs, strings and intents.
     */
    public FutureViewHolder(View itemView, final RalraTiaActivity context, AddressManagerInterface addressManager, BookingManagerInterface bookingManager, ProblemReportInterface problemReporter) {
        super(itemView);
        this.pickupText = itemView.findViewById(R.id.booking_pickup_text);
        this.destText = itemView.findViewById(R.id.booking_dest_text);
        this.dateText = itemView.findViewById(R.id.booking_date_text);
        this.statusText = itemView.findViewById(R.id.booking_status_text);
        this.unavailableText = itemView.findViewById(R.id.booking_image_unavailable_text);
        this.bookingNumberText = itemView.findViewById(R.id.booking_number_text);
        this.pickupFavourite = itemView.findViewById(R.id.pickup_address_fav_icon);
        this.destFavourite = itemView.findViewById(R.id.dest_address_fav_icon);
        this.cancelButton = itemView.findViewById(R.id.booking_delete_icon);
        this.callButton = itemView.findViewById(R.id.booking_call_icon);
        this.fleetText = itemView.findViewById(R.id.booking_fleet_text);
        this.contentView = itemView.findViewById(R.id.data_layout);
        this.problemReporter = problemReporter;


        //load messages View
        LinearLayout header = contentView.findViewById(R.id.booking_header);
        messagesList = header.findViewById(R.id.message_list);


        dataView = contentView.findViewById(R.id.info_layout);


        this.context = context;
        this.addressManager = addressManager;
        this.bookingManager = bookingManager;
    }

    /**
     * Rebinds the row and is called again for each booking a recycled row shows. It replaces each
     * click listener rather than adding to it, requests messages asynchronously, and finally
     * registers the address listener.
     */
    public void setData(final Booking booking) {
        this.bookingId = booking.getIdentifier();

        // A saved favourite that has a label is shown instead of the raw address text; otherwise
        // the address's own text is used.
        FavouriteAddress pickupFavouriteAddress = addressManager.getFavourite(booking.getBooking().getPickup());
        pickupText.setText(pickupFavouriteAddress != null && pickupFavouriteAddress.getLabel() != null ?
                pickupFavouriteAddress.getLabel() : booking.getBooking().getPickup().getText());

        setImageIcon(pickupFavourite, booking.getBooking().getPickup());
        pickupFavourite.setOnClickListener(view -> {
            // The address is re-read through bookingId at click time rather than taken from the
            // booking argument.
            PPhoneAddress address = bookingManager.getBooking(bookingId).getBooking().getPickup();
            // The tap toggles the star: a favourite address is deleted and any other address is
            // added as FAVOURITE. Both paths send an analytics event and log the same name to the
            // problem reporter.
            if (addressManager.isFavourite(address)) {
                RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Remove Favourite Address From Booking Pickup")
                        .build());
                problemReporter.logCustomEvent("Remove Favourite Address From Booking Pickup", null);
                addressManager.deleteAddress(address);
            } else {
                RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Add Favourite Address From Booking Pickup")
                        .build());
                problemReporter.logCustomEvent("Add Favourite Address From Booking Pickup", null);
                addressManager.addToHistory(address, FavouriteAddress.Type.FAVOURITE);
            }
        });

        // A null or empty destination list blanks the text and removes the click listener, so a
        // recycled row does not keep the previous booking's destination handler.
        if (booking.getBooking().getDestinations() != null && !booking.getBooking().getDestinations().isEmpty()) {
            FavouriteAddress dest0FavouriteAddress = addressManager.getFavourite(booking.getBooking().getDestinations().get(0));
            destText.setText(dest0FavouriteAddress != null && dest0FavouriteAddress.getLabel() != null ?
                    dest0FavouriteAddress.getLabel() : booking.getBooking().getDestinations().get(0).getText());
            setImageIcon(destFavourite, booking.getBooking().getDestinations().get(0));
            destFavourite.setOnClickListener(view -> {
                PPhoneAddress address = bookingManager.getBooking(bookingId).getBooking().getDestinations().get(0);
                if (addressManager.isFavourite(address)) {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Remove Favourite Address From Booking Destination")
                            .build());
                    problemReporter.logCustomEvent("Remove Favourite Address From Booking Destination", null);
                    addressManager.deleteAddress(address);
                } else {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Add Favourite Address From Booking Destination")
                            .build());
                    problemReporter.logCustomEvent("Add Favourite Address From Booking Destination", null);
                    addressManager.addToHistory(address, FavouriteAddress.Type.FAVOURITE);
                }
            });
        } else {
            destText.setText("");
            setImageIcon(destFavourite, null);
            destFavourite.setOnClickListener(null);
        }

        long time = booking.getBooking().getPickupTime();
        // A positive pickup time is shown as abbreviated weekday, date and time without the year,
        // in the fleet's time zone. A value of 0 or any negative value shows the ASAP label
        // instead.
        String dateRange = time > 0 ?
                DateUtils.formatDateRange(context, new Formatter(), time, time,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR |
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY, booking.getFleetTimeZoneId()).toString()
                : context.getString(R.string.button_picker_asap);
        dateText.setText(dateRange);

        // The status label is hidden only when the status string equals the name of
        // PhoneBookingStatus.Created; any other string, including an unknown one, is shown.
        statusText.setVisibility(PhoneBookingStatus.Created.name().equals(booking.getStatusStr()) ? View.INVISIBLE : View.VISIBLE);
        statusText.setText(booking.getStatusStr());

        bookingNumberText.setText(Long.toString(booking.getBookingId()));
        fleetText.setText(booking.getFleetName());

        // The booking is looked up at click time, so the prompt acts on whichever booking is bound
        // when the button is pressed.
        cancelButton.setOnClickListener(view -> promptCancel(bookingManager.getBooking(bookingId)));
        callButton.setOnClickListener(view -> {
            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Call Fleet For Future Booking")
                    .build());
            problemReporter.logCustomEvent("Call Fleet For Future Booking", null);
            // Any exception from the lookup, from building the Uri or from launching the dialer
            // ends in the catch, which shows a short toast.
            try {
                String number = bookingManager.getBooking(bookingId).getFleetPhoneNumber();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                context.launchIntent(intent);
            } catch (Exception e) {
                ToastUtil.makeAndShowToast(context, "The fleet phone number is invalid", Toast.LENGTH_SHORT);
            }
        });

        // Messages arrive asynchronously. The callback rebuilds the adapter and list visibility
        // each time it runs while the same booking is still bound to the row.
        bookingManager.getBookingMessagesForBooking(booking.getServerId(), booking.getFleetId(),
                booking.getBookingId(), new BookingManagerInterface.BookingMessageFetchListener() {
                    @Override
                    public void messagesFetched(List<BookingMessage> messages) {
                        // The booking captured here is compared with bookingId, so a late reply
                        // for an earlier binding of this recycled row is ignored.
                        if (!booking.getIdentifier().equals(bookingId)) return;
                        //grab all non-duplicated messages
                        HashMap<String, List<String>> dataMap = new HashMap<>();
                        List<String> messageList = new ArrayList<>();
                        BookingMessage previousMessage = null;

                        // Only consecutive repeats are dropped: texts a, a, b, a give a, b, a.
                        for (BookingMessage m : messages) {
                            String text = m.getMessageText();
                            //push message text to the string list if it's not a duplicate
                            if (previousMessage == null || !previousMessage.getMessageText().equals(text)) {
                                messageList.add(text);
                            }
                            previousMessage = m;
                        }

                        //add the heading and the messages to the expandable list and adapter
                        String heading = context.getString(R.string.messages_title, Integer.valueOf(messageList.size()));
                        dataMap.put(heading, messageList);


                        // The old adapter's resize listener is cleared, so only the adapter now
                        // attached can resize the row.
                        if (adapter != null) {
                            adapter.setResizeListener(null);
                        }
                        adapter = new MessageExpandableListAdapter(context, Collections.singletonList(heading), dataMap);
                        adapter.setResizeListener(resizeListener);
                        // The list is hidden when no texts were kept and shown otherwise.
                        messagesList.setAdapter(adapter);

                        //set visibility to gone if there are no messages
                        messagesList.setVisibility(messageList.size() <= 0 ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void error() {
                        // Errors for an earlier binding are ignored as well; otherwise the
                        // messages list is hidden.
                        if (!booking.getIdentifier().equals(bookingId)) return;
                        messagesList.setVisibility(View.GONE);
                    }
                });

        // Registered on every bind; stopListening removes the same listener object.
        startListening();
    }

    /**
     * Asks for confirmation before cancelling. Only the positive button records cancelBookingId
     * and starts the cancellation with the shared listener.
     */
    private void promptCancel(final Booking booking) {
        RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("Prompt Future Booking Cancellation")
                .build());
        problemReporter.logCustomEvent("Prompt Future Booking Cancellation", null);
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.dialog_cancel_booking_title)
                .setMessage(context.getString(R.string.dialog_cancel_booking_text))
                .setPositiveButton(R.string.button_cancel_booking, (dialog, which) -> {
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("Confirm Future Booking Cancellation")
                            .build());
                    problemReporter.logCustomEvent("Confirm Future Booking Cancellation", null);
                    dialog.dismiss();
                    // Set before cancelBooking so the id is already in place whenever the listener
                    // is called.
                    cancelBookingId = booking.getIdentifier();
                    bookingManager.cancelBooking(booking, cancelBookingListener);
                })
                .setNegativeButton(R.string.button_dont_cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Colours the star's text with the favourite colour when the address manager reports the
     * address as a favourite, and with the highlight colour otherwise.
     */
    private void setImageIcon(IconButton button, PPhoneAddress address) {
        int colour = addressManager.isFavourite(address) ?
                context.getResources().getColor(R.color.color_favourite_star):
                context.getResources().getColor(R.color.colorPrimaryDarkHighlight) ;

        button.setTextColor(colour);
    }

    /**
     * Registers addressListener so favourite changes recolour this row's stars; stopListening is
     * its counterpart.
     */
    public void startListening() {
        addressManager.addListener(addressListener);
    }

    public void stopListening() {
        addressManager.removeListener(addressListener);
    }
}
