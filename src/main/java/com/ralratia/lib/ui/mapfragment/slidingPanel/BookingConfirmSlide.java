/*
 * A sliding-panel view that shows the booking summary, edits the driver note and submits the
 * booking through a presenter. The host context is cast to ContextInterface in onFinishInflate.
 * injectModel then builds the presenter from the host's app state and managers, so the calls must
 * happen in that order, and onResume throws if the presenter is still missing. Pressing confirm
 * shows a wait dialog and asks the presenter to create the booking. The presenter replies through
 * the display and indicate methods, which close the wait dialog and show an error or success
 * dialog. The success dialog moves the host to the future-bookings screen.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.BookingWaitDialog;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.DriverNoteFragment;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.picker.AmbiguousTimePromptDialog;
import com.ralratia.lib.util.FareUtil;

import java.util.Date;
import java.util.Formatter;

public class BookingConfirmSlide extends BookingSlide implements BookingConfirmSlideContract.View {

    private TextView confirmPickupText;
    private TextView confirmDestText;
    private TextView dateText;
    private EditText driverNoteText;
    private TextView estimateText;
    private TextView estimateTitle;
    private TextView fleetNameText;
    private IconButton driverNoteButton;
    private TextView passengerText;
    private Button confirmButton;
    private AlertDialog bookingWaitDialog;
    private AlertDialog bookingResultDialog;
    private BookingConfirmSlideContract.Presenter presenter;
    private ContextInterface parent;
    private boolean driverNoteHasFocus;
    private TextView attrText;

    private DriverNoteFragment.Listener driverNoteFragmentListener = new DriverNoteFragment.Listener() {
        @Override
        public void setDriverNote(String s) {
            // Empty text becomes null, so the presenter stores no note and the clear button is
            // hidden.
            if(s==null || s.length()<=0) {
                s = null;
            }
            presenter.setDriverNoteText(s);
            displayDriverNoteText(s);
        }

        @Override
        public void showKeyboard(View v) {
            BookingConfirmSlide.this.parent.showKeyboard(v);
        }
    };

    private View.OnClickListener confirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The wait dialog is shown before the request; the presenter's later call to
            // indicateBookingError or indicateBookingSuccess closes it.
            showWaitDialog();
            presenter.createBooking();
        }
    };


    public BookingConfirmSlide(Context context) {
        super(context);
        init(context);
    }

    public BookingConfirmSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void init(Context context) {
        // Inflates the layout with this view as its root.
        inflate(getContext(), R.layout.booking_confirm_slide, this);
    }

    @Override
    public void injectModel(MapViewModel model) {
        // parent is read here but assigned in onFinishInflate, so this method needs inflation to
        // have finished.
        presenter = new BookingConfirmSlidePresenter(BookingConfirmSlide.this, model,
                parent.getAppState(), parent.getBookingManager(), parent.getPaymentManager());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        confirmButton = ((Button) findViewById(R.id.button_confirm_booking));
        confirmButton.setOnClickListener(confirmOnClickListener);
        confirmPickupText = ((TextView) findViewById(R.id.confirm_pickup_text));
        confirmDestText = ((TextView) findViewById(R.id.confirm_dest_text));
        dateText = ((TextView) findViewById(R.id.confirm_time_text));
        passengerText = ((TextView) findViewById(R.id.confirm_passengers_text));
        estimateText = ((TextView) findViewById(R.id.confirm_estimate_text));
        estimateTitle = ((TextView) findViewById(R.id.confirm_estimate_title));
        attrText = ((TextView) findViewById(R.id.confirm_attr_text));
        driverNoteButton = ((IconButton) findViewById(R.id.driver_note_icon));
        driverNoteText = ((EditText) findViewById(R.id.confirm_note_text));
        driverNoteText.setOnClickListener(v -> {
            // The note dialog opens with the presenter's current note, and its listener writes the
            // edited text back.
            DriverNoteFragment fragment = DriverNoteFragment.newInstance(driverNoteFragmentListener, presenter.getDriverNoteText());
            parent.pushDialogFragment(fragment, "drivernote");
        });
        driverNoteButton.setOnClickListener(v -> {
            // The clear button removes the note from both the presenter and the field.
            presenter.setDriverNoteText(null);
            displayDriverNoteText(null);
        });
        fleetNameText = ((TextView) findViewById(R.id.confirm_fleet_text));
        parent = ((ContextInterface) getContext());
    }

    private void showWaitDialog() {
        // Each call creates a new dialog and overwrites the field.
        bookingWaitDialog = BookingWaitDialog.newInstance(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        bookingWaitDialog.show();
    }

    @Override
    public void hideWaitDialog() {
        // Does nothing if no wait dialog was shown or it is already closed, so pause, destroy and
        // the result handlers can all call it.
        if (bookingWaitDialog != null && bookingWaitDialog.isShowing()) {
            bookingWaitDialog.dismiss();
        }
    }

    @Override
    public void hideResultDialog() {
        if(bookingResultDialog !=null && bookingResultDialog.isShowing()) {
            bookingResultDialog.dismiss();
        }
    }

    @Override
    public void indicateBookingError(int title, int message, String customMsg) {
        hideWaitDialog();
        hideResultDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(getContext().getString(title));
        // A non-null customMsg takes the place of the message resource.
        if(customMsg != null) {
            builder.setMessage(customMsg);
        } else {
            builder.setMessage(message);
        }
        builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss() );
        bookingResultDialog = builder.create();
        // The dialog is shown only while the host is alive, but it is kept in bookingResultDialog
        // either way.
        if(parent.isAlive()) bookingResultDialog.show();
    }

    @Override
    public void indicateBookingSuccess(String pickup, long date, String pickupTimeZone) {
        // If the host is no longer alive, nothing happens, and the wait dialog is not closed
        // either.
        if(parent.isAlive()){
            hideWaitDialog();
            hideResultDialog();
            // A new Formatter is used for each call because formatDateRange appends into the one
            // it is given.
            Formatter formatter = new Formatter();
            // This local dateText hides the field of the same name, so the date view is not
            // changed here. The time is shown in pickupTimeZone, not in the device's zone.
            String dateText = DateUtils.formatDateRange(getContext(), formatter, date, date,
                    DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_YEAR,
                    pickupTimeZone).toString();

            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setNeutralButton(R.string.button_ok, (dialog, which) -> {
                        dialog.dismiss();
                        // Confirming success sends the host to the future-bookings screen.
                        parent.updateCurrentFragment(RalraTiaFragment.FragmentType.FUTURE_BOOKINGS_FRAGMENT);
                    })
                    .setTitle(R.string.dialog_title_success)
                    .setMessage(getContext().getString(R.string.dialog_future_booking_success,
                            pickup, dateText))
                    .create().show();
        }
    }

    private final AmbiguousTimePromptDialog.Listener ambiguousTimeDialogListener = new AmbiguousTimePromptDialog.Listener() {
        @Override
        public void onSelected(AmbiguousTimePromptDialog dialog, Date date) {
            presenter.timeSelected(date);
        }
    };

    @Override
    public void promptAmbiguousTime(Date[] dates) {
        // Only the first two dates are used, so the array must hold at least two.
        Date a = dates[0];
        Date b = dates[1];
        AmbiguousTimePromptDialog dialog = new AmbiguousTimePromptDialog();
        dialog.setValues(
                presenter.getPickupTimeZoneCalendar(),
                a,
                b);
        dialog.setListener(ambiguousTimeDialogListener);
        // Pushed onto the host's dialog stack. The listener hands the chosen date to
        // presenter.timeSelected.
        parent.pushDialogFragment(dialog, "ambiguous");

    }

    @Override
    public void indicateFleetTimeZoneError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(getContext().getString(R.string.dialog_title_error));
        builder.setMessage(R.string.dialog_fleets_time_zone_error);
        builder.setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss() );
        builder.create().show();
    }

    @Override
    public void displayPickupText(String text) {
        confirmPickupText.setText(text);
    }

    @Override
    public void displayDestinationText(String text) {
        confirmDestText.setText(text);
    }

    @Override
    public void displayDateText(long millis, String pickupTimeZone) {
        dateText.setText(com.ralratia.lib.util.DateUtils.formatBookingTime(getContext(), millis, pickupTimeZone));
    }

    @Override
    public void displayPassengerText(int count) {
        passengerText.setText(Integer.toString(count));
    }

    @Override
    public void displayAttributeValue(String attrValue) {
        attrText.setText(attrValue);
    }

    @Override
    public void displayDriverNoteText(String text) {
        driverNoteText.setText(text);
        // A null note hides the clear button, and the field is set to null text.
        driverNoteButton.setVisibility(text == null ? INVISIBLE : VISIBLE);
    }

    @Override
    public void displayFleetNameText(String text) {
        // A null fleet shows the "any fleet" string.
        fleetNameText.setText(text==null ? getContext().getString(R.string.any_fleet) : text);
    }

    @Override
    public void displayFareEstimateText(int amount, boolean isFixed) {
        // A zero or negative amount shows the not-applicable string, and only a positive amount
        // goes through FareUtil.
        String est = amount>0 ? FareUtil.toDisplayInDollars(getContext().getResources(), amount) :
                getContext().getString(R.string.not_applicable);
        estimateText.setText(est);
        // The title is chosen by isFixed, independent of the amount.
        estimateTitle.setText(getContext().getString(isFixed ? R.string.fare_fixed : R.string.fare_estimate));
    }

    @Override
    public void onPause() {
        hideWaitDialog();
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        // Fails fast if injectModel has not run. After attaching, the clear button's visibility is
        // set again from the presenter's note.
        if(presenter!=null) {
            presenter.onViewAttached();
            driverNoteButton.setVisibility(presenter.getDriverNoteText()==null ? INVISIBLE : VISIBLE);
        } else {
            throw new IllegalStateException("Presenter not initialized");
        }
    }

    @Override
    public void onDestroy() {
        // Closes the wait dialog before telling the presenter that the view is gone. This needs a
        // presenter, just as onPause does.
        hideWaitDialog();
        presenter.onViewDestroyed();
    }
}
