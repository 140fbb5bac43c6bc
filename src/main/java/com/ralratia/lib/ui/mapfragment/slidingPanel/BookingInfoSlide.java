/*
 * Shows the details of a live booking in a sliding panel and forwards the user's actions to a
 * BookingInfoSlidePresenter. init inflates the layout, onFinishInflate binds the widgets and wires
 * click handlers, and injectModel creates the presenter with managers taken from the hosting
 * ContextInterface. onResume throws unless injectModel has already run and then attaches the
 * presenter; onPause detaches it, and onDestroy closes any wait dialog before destroying the
 * presenter. The presenter drives the display, allow and indicate methods, while the share and
 * cancel actions show a blocking wait dialog that dismissWaitDialog closes later.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.ralratia.lib.R;
import com.ralratia.lib.location.Eta;
import com.ralratia.lib.ui.BeaconFragment;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.util.ToastUtil;
import com.ralratia.lib.util.DateUtils;

public class BookingInfoSlide extends BookingSlide implements BookingInfoSlideContract.View {
    /**
     * The constructing context, cast in init. It must implement ContextInterface, or init throws a
     * ClassCastException.
     */
    private ContextInterface parent;
    private BookingInfoSlideContract.Presenter presenter;

    private LinearLayout root;

    // Display items
    private IconTextView contactButton;
    private TextView infoPickupText;
    private TextView infoDestText;
    private TextView infoDestTitle;
    private TextView bookingNumberText;
    private TextView statusText;
    private TextView etaText;
    private TextView vehicleText;
    private TextView vehicleTitle;
    private TextView etaTitle;

    // Buttons
    private Button shareButton;

    // Listeners
    private SlideOverlayPanel.ExpandListener expandListener;

    /**
     * Shared by the share and cancel flows. Each flow replaces it with a new dialog, so
     * dismissWaitDialog only closes the most recent one.
     */
    private IndeterminateBlockingDialog waitDialog;

    // Booking details
    private TextView dateText;
    private TextView fleetNameText;
    private Button cancelBookingButton;
    private IconButton expandButton;
    private LinearLayout dateLayout;
    private IconButton infoButton;

    /**
     * Every constructor ends in init, so the layout is inflated however the view is created.
     */
    public BookingInfoSlide(Context context) {
        super(context);
        init(context);
    }

    public BookingInfoSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookingInfoSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void init(Context context) {
        parent = (ContextInterface) context;

        // Inflates the layout as children of this view.
        inflate(context, R.layout.booking_info_slide, this);
    }

    @Override
    public void injectModel(MapViewModel model) {
        // Must run before onResume, which rejects a null presenter.
        presenter = new BookingInfoSlidePresenter(this, model,
                parent.getBookingManager(),
                parent.getAuthenticationManager(),
                parent.getAppState());
    }

    public void setExpandListener(SlideOverlayPanel.ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cancelBookingButton = findViewById(R.id.button_cancel_booking);
        cancelBookingButton.setOnClickListener(view -> {
            // Prompt for booking cancellation confirmation
            presenter.cancelBookingConfirm();
        });

        contactButton = findViewById(R.id.fleet_icon);

        shareButton = findViewById(R.id.button_share);
        // Shows the wait dialog before the presenter starts its request, so dismissWaitDialog has
        // a dialog to close.
        shareButton.setOnClickListener(view -> {
            // Prepare a wait dialog for the tracking link request
            waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_share_ride);
            waitDialog.show();

            // The presenter fetches the tracking link
            presenter.shareButtonClicked();
        });

        infoPickupText = findViewById(R.id.booking_pickup_text);
        infoDestText = findViewById(R.id.booking_dest_text);
        infoDestTitle = findViewById(R.id.booking_dest_title);

        statusText = findViewById(R.id.booking_status_text);

        // Fields for live booking details
        etaText = findViewById(R.id.booking_eta_text);
        bookingNumberText = findViewById(R.id.booking_number_text);
        vehicleText = findViewById(R.id.booking_fleet_text);
        etaText = findViewById(R.id.booking_eta_text);
        etaTitle = findViewById(R.id.booking_eta_title);
        infoButton = findViewById(R.id.booking_info_button);

        infoButton.setOnClickListener(view -> showBeaconFragment());

        // Fields for display
        dateText = findViewById(R.id.info_time_text);
        fleetNameText = findViewById(R.id.confirm_fleet_text);
        dateLayout = findViewById(R.id.time_layout);
        // This second lookup replaces the booking_fleet_text binding made above, so setVehicleText
        // writes to booking_vehicle_text.
        vehicleText = findViewById(R.id.booking_vehicle_text);
        vehicleTitle = findViewById(R.id.booking_vehicle_title);

        expandButton = findViewById(R.id.booking_slide_expand);
        // Toggling is left to the panel's expand listener; if none is set, the button does
        // nothing.
        expandButton.setOnClickListener((v) -> {
            if (expandListener != null) {
                expandListener.toggle();
            }
        });

        root = findViewById(R.id.root_layout);

        invalidate();
    }

    private void contactFleet() {
        // Opens the dialer with the fleet number from the presenter already filled in, without
        // placing the call. A null number and an exception while launching both show the same
        // toast.
        String fleetPhoneNumber = presenter.getFleetPhoneNumber();
        if (fleetPhoneNumber != null) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", fleetPhoneNumber, null));
                parent.launchIntent(callIntent);
            } catch (Exception e) {
                ToastUtil.makeAndShowToast(getContext(), "The fleet phone number is invalid",
                        Toast.LENGTH_SHORT);
            }
        } else {
            ToastUtil.makeAndShowToast(getContext(), "The fleet phone number is invalid",
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the {@link BeaconFragment} if the parent is still alive.
     */
    private void showBeaconFragment() {
        if (!parent.isAlive()) {
            return;
        }
        BeaconFragment beaconFragment = new BeaconFragment();
        parent.pushFragment(beaconFragment);
    }

    private void createNeutralDialog(int title, int message) {
        // Does nothing once the parent reports it is no longer alive, so late results do not open
        // dialogs on a closed screen.
        if (!parent.isAlive()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void dismissWaitDialog() {
        // Dismisses only a dialog that is still showing, and only while the parent is alive.
        if ((waitDialog != null) && (waitDialog.isShowing()) && parent.isAlive()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void indicateCancelSuccess() {
        createNeutralDialog(R.string.dialog_title_success, R.string.dialog_cancel_successful);
    }

    @Override
    public void indicateCancelFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.dialog_title_error);
        builder.setMessage(R.string.dialog_cancel_failed);
        // The force-clear button passes control to presenter.forceCancelBooking.
        builder.setPositiveButton(R.string.button_force_clear, (dialog, which) -> presenter.forceCancelBooking());
        builder.setNegativeButton(R.string.button_exit, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void indicateShareFailure() {
        createNeutralDialog(R.string.dialog_title_error, R.string.dialog_share_ride_error);
    }

    @Override
    public void trackingCodeReceived(String trackerCode, String passengerName) {
        if (!parent.isAlive()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.Theme_AppCompat_Light_Dialog);
        // The tracker code fills in the title format. On share, a link built from the same code, a
        // blank line and the additional text go into a text/plain send intent whose subject names
        // the passenger, shown through a chooser.
        builder.setTitle(getContext().getString(R.string.dialog_share_link_title, trackerCode));
        builder.setMessage(R.string.dialog_share_message);
        builder.setPositiveButton(R.string.button_share, (dialog, which) -> {
            String appLink = getContext().getString(R.string.tracking_link_url, trackerCode);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, appLink + "\n\n" +
                    getContext().getString(R.string.tracking_additional_text));
            intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(
                    R.string.tracking_link_subject,
                    passengerName));
            getContext().startActivity(Intent.createChooser(
                    intent,
                    getContext().getString(R.string.button_share_link)));
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void indicateForceCancelFailure() {
        createNeutralDialog(R.string.dialog_title_error, R.string.dialog_message_contact);
    }

    @Override
    public void displayPickupText(String pickup) {
        infoPickupText.setText(pickup);
    }

    @Override
    public void displayDestinationText(String dest) {
        if (dest == null) {
            infoDestText.setVisibility(GONE);
            infoDestTitle.setVisibility(GONE);

        } else {
            infoDestText.setVisibility(VISIBLE);
            infoDestTitle.setVisibility(VISIBLE);
            infoDestText.setText(dest);

        }

        invalidate();
        requestLayout();
    }

    @Override
    public void displayStatusText(String prefixText, int backupId) {
        // Append the backup status text if one is given.
        String status = prefixText;
        // A negative backupId means there is no backup text; otherwise ": " and the resolved
        // string are appended, for example "Booked" becomes "Booked: " followed by that string.
        if (backupId >= 0) {
            status += ": " + getContext().getString(backupId);
        }

        statusText.setText(status);
    }

    @Override
    public void displayBookingNumber(long id) {
        bookingNumberText.setText(Long.toString(id));
    }

    @Override
    public void displayEta(Eta eta) {
        // Updates only when the eta has a duration or a distance; otherwise the previous text
        // stays.
        if ((eta != null) && ((eta.getDurationSeconds() != null) || (eta.getDistanceMetres() != null))) {
            String etaStr = "";

            Integer durationSeconds = eta.getDurationSeconds();
            if (durationSeconds != null) {
                // Seconds are rounded down to whole minutes and then split into hours. For
                // example, 4500 s gives 75 min, shown as "1 h 15 min", while 600 s gives "10 min "
                // with a trailing space.
                int duration = (durationSeconds / 60);
                int hours = (duration / 60);
                etaStr = etaStr + ((hours > 0) ? (hours + " h " + (duration % 60) + " min") : (duration + " min "));
            }

            Integer distance = eta.getDistanceMetres();
            if (distance != null) {
                // Metres are rounded to whole kilometres: 2600 m shows "(3 km)", 400 m rounds to 0
                // and shows "(< 1 km)", and 500 m rounds to 1. The duration and distance parts are
                // joined with no separator, for example "10 min (3 km)".
                int distanceKm = (int) Math.round((double) distance / 1000);
                etaStr = etaStr + ((distanceKm < 1) ? "(< 1 km)" : ("(" + distanceKm + " km)"));
            }

            etaText.setText(etaStr);
        }
    }

    public void showArrowCollapsed() {
        // Rotates the arrow half a turn and then swaps in the expand icon. The info button is
        // hidden at once, not after the animation.
        expandButton.animate().rotation(180).withEndAction(() -> {
            expandButton.setText(getContext().getString(R.string.expand_icon));
            // Need to reset rotation here for the next animation.
            expandButton.setRotation(0);
        });

        // Hide
        infoButton.setVisibility(GONE);
    }

    public void showArrowExpanded() {
        // Rotates the opposite way before swapping in the collapse icon.
        expandButton.animate().rotation(-180).withEndAction(() -> {
            expandButton.setText(getContext().getString(R.string.collapse_icon));
            // Need to reset rotation here for the next animation.
            expandButton.setRotation(0);
        });

        // Refresh the info so that all layouts are set up properly.
        presenter.setBooking(presenter.getModel().getBooking());
    }

    @Override
    public void displayDateText(long dateMs, String timeZoneText) {
        // Leaves the formatting, including the time zone handling, to DateUtils and passes the
        // zone text as given.
        String formattedDate = DateUtils.formatBookingTime(getContext(), dateMs, timeZoneText);
        dateText.setText(formattedDate);
    }

    @Override
    public void displayFleetNameText(String fleetName) {
        fleetNameText.setText(fleetName);
    }

    @Override
    public void allowDriverContact(boolean enabled) {
        // Unlike allowFleetContact, this also attaches or removes the contactFleet click handlers
        // on both the fleet name and the icon, so when disabled neither one is clickable.
        contactButton.setVisibility((enabled)?VISIBLE:GONE);
        if (enabled) {
            fleetNameText.setOnClickListener((v) -> contactFleet());

            contactButton.setOnClickListener((v) -> contactFleet());
        } else {
            fleetNameText.setOnClickListener(null);
            contactButton.setOnClickListener(null);
        }
    }

    @Override
    public void promptFleetContact(final String fleetPhone) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        adb.setTitle(R.string.dialog_title_contact);
        adb.setMessage(R.string.dialog_message_contact);
        // Dials the number passed in rather than asking the presenter; an exception while
        // launching is reported with a toast.
        adb.setPositiveButton(R.string.button_contact, (dialog, which) -> {
            try {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", fleetPhone, null));
                parent.launchIntent(dialIntent);
            } catch (Exception e) {
                ToastUtil.makeAndShowToast(getContext(), "The fleet phone number is invalid",
                        Toast.LENGTH_SHORT);
            }
        });
        adb.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        adb.create().show();
    }

    @Override
    public void allowBookingCancellation(boolean allow) {
        cancelBookingButton.setVisibility(allow?View.VISIBLE:View.GONE);
    }

    @Override
    public void allowTrackingShare(boolean enabled) {
        shareButton.setVisibility(enabled?VISIBLE:GONE);
    }

    @Override
    public void setVehicleText(String vehicleText) {
        // Null or empty text is shown as the not-applicable string.
        this.vehicleText.setText(vehicleText == null || vehicleText.isEmpty() ? getContext()
                .getString(R.string.not_applicable) : vehicleText);
    }

    @Override
    public void allowEtaText(boolean enabled) {
        etaTitle.setVisibility((enabled)?VISIBLE:GONE);
        etaText.setVisibility((!enabled)?GONE:VISIBLE);
    }

    @Override
    public void allowBeaconButton(boolean enabled) {
        infoButton.setVisibility((enabled)?VISIBLE:GONE);
    }

    @Override
    public void allowDateText(boolean enabled) {
        dateLayout.setVisibility((enabled)?VISIBLE:GONE);
    }

    @Override
    public void allowFleetContact(boolean enabled) {
        // Only changes visibility; the click handlers set by allowDriverContact stay in place.
        contactButton.setVisibility((enabled)?VISIBLE:GONE);
    }

    @Override
    public void promptCancelBooking() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext(),
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        adb.setTitle(R.string.dialog_cancel_booking_title);
        adb.setMessage(R.string.dialog_cancel_booking_text);
        // The wait dialog is shown before cancelBooking is called, so input stays blocked while
        // the cancellation runs.
        adb.setPositiveButton(R.string.button_cancel_booking, (dialog, which) -> {
            // Wait while we cancel
            waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_cancel_booking);
            waitDialog.show();
            // Cancel the booking
            presenter.cancelBooking();
        });
        adb.setNegativeButton(R.string.button_dont_cancel, (dialog, which) -> dialog.dismiss());
        adb.create().show();
    }

    @Override
    public void onPause() {
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        // injectModel must have run before the panel resumes.
        if (presenter == null) {
            throw new IllegalStateException("Presenter not initialized");
        }

        presenter.onViewAttached();
    }

    @Override
    public void onDestroy() {
        // Closes any wait dialog first so it does not outlive the panel.
        dismissWaitDialog();
        presenter.onViewDestroyed();
    }
}
