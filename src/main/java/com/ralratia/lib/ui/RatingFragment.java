/*
 * Shows a booking's rating screen and sends the user's rating or feedback to the booking's server.
 * onCreate looks up the booking from the ID in the arguments. onCreateView then sets up the
 * widgets for the case found: no booking makes the screen read-only and hides send; a non-editable
 * booking locks the bars and comment; a booking that is not Complete hides the rating bars and
 * asks for a free-text comment only. Once sending starts, the send task reports back through done,
 * which clears the completed-booking fields on the app state. done then either offers an
 * app-rating prompt or pops this fragment.
 */
package com.ralratia.lib.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.google.android.material.textfield.TextInputLayout;
import com.ralratia.lib.R;
import com.ralratia.lib.async.RatingSendTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.Rating;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.util.RatingUtil;

import java.util.concurrent.RejectedExecutionException;

/**
 * Handles the presentation and collection of ratings for a particular booking.
 */
public class RatingFragment extends RalraTiaFragment {

    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_EDITABLE = "editable";

    private IndeterminateBlockingDialog waitDialog;

    private RatingBar ratingBarTime, ratingBarDriver, ratingBarVehicle;
    private EditText comment;
    private TextInputLayout commentLayout;
    private TextView driverText, vehicleText, timeText, pickupText, destText;
    private Button sendButton;

    private Booking booking = null;
    private boolean editable;
    private AppStateInterface sendAppState;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.RATINGS_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_rating);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, booking_id stays null and editable stays false, so the screen ends up
        // read-only.
        String booking_id = null;
        if(getArguments() != null) {
            booking_id = getArguments().getString(KEY_BOOKING_ID, null);
            editable = getArguments().getBoolean(KEY_EDITABLE, false);
        }

        if (booking_id != null) {
            // booking also stays null when there is no booking manager or the ID matches no
            // booking; onCreateView checks for that case.
            booking = getBookingManager() != null ? getBookingManager().getBooking(booking_id) : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, container, false);

        sendButton = view.findViewById(R.id.driverrating_updateButton);
        sendButton.setOnClickListener(v -> {
            // Send is only visible when a booking exists and the screen is editable, so
            // sendFeedback can rely on booking and waitDialog being set.
            sendFeedback();
        });

        ratingBarTime = view.findViewById(R.id.driverrating_ratingBarTime);
        ratingBarDriver = view.findViewById(R.id.driverrating_ratingBarDriver);
        ratingBarVehicle = view.findViewById(R.id.driverrating_ratingBarVehicle);

        ratingBarVehicle = view.findViewById(R.id.driverrating_ratingBarVehicle);

        timeText = view.findViewById(R.id.driverrating_timeText);
        driverText = view.findViewById(R.id.driverrating_driverText);
        vehicleText = view.findViewById(R.id.driverrating_vehicleText);

        comment = view.findViewById(R.id.driverrating_commentText);
        commentLayout = view.findViewById(R.id.layout_comment);

        pickupText = view.findViewById(R.id.rating_pickup_text);
        destText = view.findViewById(R.id.rating_dest_text);

        // With no booking, everything is made read-only and the method returns early. Listeners,
        // stored values and the wait dialog are then never set up.
        if (booking == null) {
            ratingBarTime.setIsIndicator(true);
            ratingBarDriver.setIsIndicator(true);
            ratingBarVehicle.setIsIndicator(true);
            comment.setEnabled(false);
            sendButton.setVisibility(View.INVISIBLE);

            return view;
        }

        // Read-only mode still shows any saved comment; the saved bar values are filled in further
        // down for both modes.
        if (!editable) {
            ratingBarTime.setIsIndicator(true);
            ratingBarDriver.setIsIndicator(true);
            ratingBarVehicle.setIsIndicator(true);
            if (booking.getRating() != null) {
                comment.setText(booking.getRating().getComment());
            }
            comment.setEnabled(false);
        }

        // The floating hint stays hidden until the comment field gains focus, and hides again when
        // it loses focus.
        commentLayout.setHintEnabled(false);
        comment.setOnFocusChangeListener((v, hasFocus) -> {
            commentLayout.setHintEnabled(hasFocus);
        });

        // For bookings that are not Complete, only the comment is shown. The text watcher is
        // attached only here, so typing re-checks whether sending is allowed.
        if (booking.getStatus() != PhoneBookingStatus.Complete ) {
            ratingBarDriver.setVisibility(View.GONE);
            ratingBarTime.setVisibility(View.GONE);
            ratingBarVehicle.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            driverText.setVisibility(View.GONE);
            vehicleText.setVisibility(View.GONE);
            comment.setHint(getString(R.string.ralratia_rating_feedback));
            comment.addTextChangedListener(textWatcher);
        }

        // All three bars share one listener that re-checks sending and swaps the comment hint.
        ratingBarVehicle.setOnRatingBarChangeListener(ratingBarChangeListener);
        ratingBarTime.setOnRatingBarChangeListener(ratingBarChangeListener);
        ratingBarDriver.setOnRatingBarChangeListener(ratingBarChangeListener);

        if (booking.getRating() != null) {
            ratingBarVehicle.setRating(booking.getRating().getRatingVehicle());
            ratingBarTime.setRating(booking.getRating().getRatingTime());
            ratingBarDriver.setRating(booking.getRating().getRatingDriver());
            comment.setText(booking.getRating().getComment());
        }

        // The button is hidden, not removed, when the screen is not editable, so the layout does
        // not shift.
        sendButton.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
        sendButton.setEnabled(validToSend());

        if (booking.getBooking() != null) {
            if (booking.getBooking().getPickup() != null) {
                pickupText.setText(booking.getBooking().getPickup().getText());
            }
            if (booking.getBooking().getDestinations() != null && !booking.getBooking().getDestinations().isEmpty()) {
                // Only the first destination is shown.
                destText.setText(booking.getBooking().getDestinations().get(0).getText());
            }
        }

        // The wait dialog is only created on the path where a booking exists.
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.rating_waiting);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!editable) {
            // The locked title is applied on every resume, after the base class has had its turn
            // in super.onResume.
            setTitle(getString(R.string.title_rating_locked));
        }
    }

    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            sendButton.setEnabled(validToSend());

            // Focus leaves the comment and the keyboard is hidden so that the rating bars stay in
            // view after a tap.
            comment.clearFocus();
            hideKeyboard(comment);

            // Any bar at exactly one star switches to the negative hint. For example, ratings of
            // 5, 1 and 4 show the negative hint, while 5, 2 and 4 show the normal one.
            if (ratingBarTime.getRating() == 1 || ratingBarDriver.getRating() == 1 || ratingBarVehicle.getRating() == 1) {
                comment.setHint(getString(R.string.ralratia_rating_comment_negative));
            } else {
                comment.setHint(getString(R.string.ralratia_rating_comment));
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            sendButton.setEnabled(validToSend());
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Sending is allowed once any bar is above zero or the comment has text. For example, all bars
     * at 0 with a comment of "late" is valid, while all bars at 0 with no comment is not.
     */
    private boolean validToSend() {
        return (ratingBarTime.getRating() > 0 || ratingBarDriver.getRating() > 0 ||
                ratingBarVehicle.getRating() > 0 || comment.getText().length() > 0);
    }

    private void sendFeedback() {
        waitDialog.show();

        String cmnt = comment.getText().toString();
        // The cast truncates, so a bar showing 3.5 is sent as 3.
        int rtng_time = (int)ratingBarTime.getRating();
        int rtng_driver = (int)ratingBarDriver.getRating();
        int rtng_vehicle = (int)ratingBarVehicle.getRating();

        Rating r = new Rating(rtng_time, rtng_driver, rtng_vehicle, cmnt, this.booking);

        AppStateInterface appState = getAppState();
        // The app state is kept in a field so that done can clear the completed-booking values on
        // the same object that issued the request.
        sendAppState = appState;
        RServerData serverData = appState.getServerData(booking.getServerId());
        // The endpoint URL is the plain concatenation of prefix, server URL, REST path and rating
        // endpoint, with no separators added here.
        RatingSendTask task = new RatingSendTask(
                appState.getHttpPrefix() + serverData.getServerUrl()
                        + serverData.getRestPath() + appState.getRatingEndpoint(),
                appState.getServerRequestToken(),
                booking.getRowid(), r,
                getRalraTiaApplication().getDatastore(),
                appState.getNetworkLayer(),
                new RatingSendTask.Listener() {
                    @Override
                    public void onSuccess() {
                        // Success and error are handled the same way; either one closes the wait
                        // dialog and moves on.
                        done();
                    }

                    @Override
                    public void onError() {
                        done();
                    }
                });
        try {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            // If the serial executor refuses the task, done runs right away so the blocking dialog
            // does not stay open.
            done();
        }

        // The rating is stored on the booking as soon as the task is submitted, whatever the send
        // result turns out to be.
        booking.setRating(r);
    }

    private void done() {
        dismissWaitDialog();
        // The completed-booking values are cleared before the resumed check, so they are reset
        // even when no prompt follows.
        sendAppState.setCompletedBookingTime(null);
        sendAppState.setCompletedBookingString(null);
        sendAppState.setCompletedBookingTimeZoneId(null);

        // When the fragment is no longer resumed and visible, it neither prompts nor pops itself.
        if (!isResumed() || !isVisible()) { return; }

        promptAppRating();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // The wait dialog is closed before the base teardown so it is not left on screen after the
        // fragment is destroyed.
        dismissWaitDialog();
        super.onDestroy();
    }

    private void promptAppRating() {
        final float average = RatingUtil.getAverageRating(booking);
        // The prompt appears only when the booking's average rating is at least 4 (for example,
        // 4.0 qualifies and 3.9 does not), the app is not yet marked as rated, and canHandleRate
        // allows it. In every other case the fragment just pops.
        if (average >= 4 && !getAppState().isAppRated() && canHandleRate()) {
            pushDialogFragment(AppRateDialog.newInstance(new AppRateDialog.Listener() {
                @Override
                public void dismiss() {
                    // Dismissing the prompt marks the app as rated so that it is not offered
                    // again, then pops the fragment.
                    getAppState().setAppRated();
                    popFragment();
                }

                @Override
                public void rate() {
                    // The fragment pops before rateApp runs.
                    popFragment();
                    rateApp();
                }
            }), "rate");
        } else {
            popFragment();
        }
    }

}
