/*
 * Shows one finished booking through a presenter-driven view. onCreateView finds the widgets,
 * builds a SummaryFragmentPresenter from the app managers, the model and resource settings, and
 * sends clicks to it. The presenter fills the screen back through the View setters. onResume and
 * onPause attach and detach the presenter, so it talks to the view only while the fragment is
 * resumed. The done button runs done and then leave, which pops this fragment and may then push
 * the feedback screen.
 */
package com.ralratia.lib.ui.summary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.joanzapata.iconify.widget.IconButton;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.FeedbackFragment;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.RatingFragment;
import com.ralratia.lib.util.DateUtils;
import com.ralratia.lib.util.ScreenshotUtil;

import java.util.TimeZone;

/**
 * Summary of a finished trip: route snapshot, addresses with favourite stars, time, status,
 * rating, and the pending payment if there is one. Leaving it may offer the payment first, and
 * once, after a set number of trips, the feedback screen.
 */
public class SummaryFragment extends RalraTiaFragment<SummaryModel> implements SummaryFragmentContract.View {

    private SummaryFragmentContract.Presenter presenter;
    private ImageView mapImage;
    private TextView pickupText, destText, dateText, statusText, bookingText, fleetText;
    private IconButton pickupFavourite, destFavourite, payButton;
    private View ratingWrapper;
    private RatingBar ratingBar;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.TRIP_SUMMARY_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_summary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_summary, container, false);
        mapImage = view.findViewById(R.id.booking_history_map);
        pickupText = view.findViewById(R.id.booking_pickup_text);
        destText = view.findViewById(R.id.booking_dest_text);
        dateText = view.findViewById(R.id.booking_date_text);
        statusText = view.findViewById(R.id.booking_status_text);
        bookingText = view.findViewById(R.id.booking_number_text);
        fleetText = view.findViewById(R.id.booking_fleet_text);
        pickupFavourite = view.findViewById(R.id.pickup_address_fav_icon);
        destFavourite = view.findViewById(R.id.dest_address_fav_icon);
        payButton = view.findViewById(R.id.booking_pay_icon);
        ratingWrapper = view.findViewById(R.id.booking_history_rating_wrapper);
        ratingBar = view.findViewById(R.id.booking_history_rating);

        // A new presenter is built each time the view is created, before onResume attaches it. The
        // ratings switch, the rating expiry in seconds and the feedback threshold are read from
        // resources.
        presenter = new SummaryFragmentPresenter(this, getAppState(), getBookingManager(), getAddressManager(),
                getPaymentManager(), getRalraTiaApplication().getNotificationHandler(), getModel(),
                getResources().getBoolean(R.bool.ratings_enabled),
                getResources().getInteger(R.integer.rating_expiry_seconds),
                getResources().getInteger(R.integer.feedback_after_bookings));

        pickupFavourite.setOnClickListener(v -> presenter.togglePickupFavourite());
        destFavourite.setOnClickListener(v -> presenter.toggleDestFavourite());
        payButton.setOnClickListener(v -> presenter.onPaymentClickAction());
        ratingWrapper.setOnClickListener(v -> presenter.onRatingClickAction());
        // The done button goes through done, so a pending payment can be offered before the screen
        // is left.
        view.findViewById(R.id.button_done).setOnClickListener(v -> done());
        return view;
    }

    /**
     * If the presenter reports a pending payment, a dialog offers to pay or exit. Paying keeps
     * this screen open. Exiting first drops the payment request through removePaymentAuth and then
     * leaves. With nothing pending, it leaves at once.
     */
    private void done() {
        if (presenter.promptForPay()) {
            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setMessage(R.string.dialog_payment_pending)
                    .setPositiveButton(R.string.button_pay, (dialog, which) -> presenter.onPaymentClickAction())
                    .setNegativeButton(R.string.button_exit, (dialog, which) -> {
                        presenter.removePaymentAuth();
                        leave();
                    })
                    .create()
                    .show();
        } else {
            leave();
        }
    }

    private void leave() {
        // The feedback answer is taken while this screen is still present. Before FeedbackFragment
        // is pushed, the prompt is recorded in app state as shown.
        boolean feedback = presenter.promptForFeedback();
        popFragment();
        if (feedback) {
            getAppState().setFeedbackPrompted();
            pushFragment(new FeedbackFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching here and detaching in onPause limits presenter updates to the time the
        // fragment is resumed.
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void invalidBooking() {
        // An invalid booking closes the screen rather than leaving its fields empty.
        popFragment();
    }

    @Override
    public void populateBookingImage(String identifier) {
        Bitmap image = ScreenshotUtil.getBookingImage(identifier);
        // Uses the bundled generic map image when no snapshot exists for this identifier.
        mapImage.setImageBitmap(image != null ? image : BitmapFactory.decodeResource(getResources(), R.drawable.genericmap));
    }

    @Override
    public void setPickupText(String text) {
        pickupText.setText(text);
    }

    @Override
    public void setPickupFavourite(boolean favourite) {
        setStar(pickupFavourite, favourite);
    }

    @Override
    public void setDestText(String text) {
        destText.setText(text);
    }

    @Override
    public void setDestFavourite(boolean favourite) {
        setStar(destFavourite, favourite);
    }

    private void setStar(IconButton button, boolean favourite) {
        // Favourite state shows only in the star's text colour.
        button.setTextColor(getResources().getColor(favourite ? R.color.color_favourite_star : R.color.colorPrimaryDarkHighlight));
    }

    @Override
    public void setDate(long millis, TimeZone timeZone) {
        // Formatted in the booking's own zone; a time of 0 or less shows the as-soon-as-possible
        // label.
        dateText.setText(DateUtils.formatBookingTime(getContext(), millis, timeZone.getID()));
    }

    @Override
    public void setStatusText(String text) {
        statusText.setText(text);
    }

    @Override
    public void allowRatingView(boolean allow) {
        // INVISIBLE keeps the rating area's space in the layout, whereas the pay button uses GONE
        // and collapses its space.
        ratingWrapper.setVisibility(allow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setRating(float rating) {
        ratingBar.setRating(rating);
    }

    @Override
    public void setBookingText(String text) {
        bookingText.setText(text);
    }

    @Override
    public void setFleetText(String text) {
        fleetText.setText(text);
    }

    @Override
    public void allowPayButton(boolean allow) {
        payButton.setVisibility(allow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRatingsView(String identifier, boolean editable) {
        // Opens the rating screen for this booking id; editable tells it whether the rating may be
        // changed.
        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        args.putString(RatingFragment.KEY_BOOKING_ID, identifier);
        args.putBoolean(RatingFragment.KEY_EDITABLE, editable);
        fragment.setArguments(args);
        pushFragment(fragment);
    }
}
