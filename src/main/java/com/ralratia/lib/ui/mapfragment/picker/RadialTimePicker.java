/*
 * A dialog fragment that lets the user pick a pickup time and passes it to a presenter built over
 * the pickup-time model that the hosting activity keeps. onCreate reads the minimum booking lead
 * time. onCreateView makes sure a presenter exists, sets up the library dial with the stored date,
 * the earliest allowed start and the current time, then uses reflection to reach the library's
 * private error text and dial. Pressing done either shows the too-soon error or writes the chosen
 * hour and minute onto the stored date and dismisses. Cancel clears the time. The presenter is
 * attached only between onResume and onPause.
 */
package com.ralratia.lib.ui.mapfragment.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.codetroopers.betterpickers.numberpicker.NumberPickerErrorTextView;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.joda.time.DateTime;

import timber.log.Timber;

public class RadialTimePicker extends RadialTimePickerDialogFragment implements RadialTimePickerContract.View {

    private RadialTimePickerContract.Presenter presenter;
    private LocalTime initialTime;
    /**
     * Read in onCreate, so it is set before onCreateView; it is used both in the error message
     * and, negated, as the past-minutes bound.
     */
    private int minutesLimit; //min allowed time from current time
    /**
     * This field and errorText are private views of the library dialog, taken by reflection in
     * onCreateView; both stay null if that lookup fails.
     */
    private RadialPickerLayout timePicker;
    private NumberPickerErrorTextView errorText;
    private ContextInterface parent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (ContextInterface) getContext();
        // A theme of zero lets setStyle choose the default theme for STYLE_NORMAL.
        int themeResId = 0;

        setStyle(STYLE_NORMAL, themeResId);
        minutesLimit = getResources().getInteger(R.integer.future_booking_limit_minutes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenter may already have been set through injectModel; only when it is missing is
        // it built from the model the host keeps under the calendar fragment's key.
        if (presenter == null) {
            injectModel((PickupTimeModel) parent.getModel(RalraTiaFragment.FragmentType.CALENDAR_FRAGMENT.toString()));
        }
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setDoneText(getContext().getString(R.string.button_save));
        setCancelText(getContext().getString(R.string.button_cancel));

        initialTime = presenter.getLocalTime();
        DateTime current;
        current = DateTime.now();
        // Without a stored time, the dial opens on the current date and time.
        LocalTime time = initialTime == null ? LocalTime.now() : initialTime;

        //pick-up, selected time
        Calendar pickerDate = Calendar.getInstance();
        pickerDate.setTime(time.toDate(null));
        setPickerDate(pickerDate);

        //start showing the time picker with the earliest allowed hour/minute
        DateTime timeToSet = current.plusMinutes(getResources().getInteger(R.integer.future_booking_limit_minutes));
        // With a limit of 30 at 10:50, the dial opens at 11:20; plusMinutes rolls over hours and
        // days, so 23:50 gives 00:20.
        setStartTime(timeToSet.getHourOfDay(), timeToSet.getMinuteOfHour());

        //current time
        Calendar validateDate = Calendar.getInstance();
        validateDate.setTime(current.toDate());
        setValidateDateTime(validateDate);

        //minutes selected is bound by the current time
        setPastMinutesLimit(-minutesLimit+1);

        // Copied to an effectively final local so the lambda can capture it; the listener keeps
        // this date and replaces only the hour and minute.
        LocalTime lt = time;
        setOnTimeSetListener((view, hourOfDay, minute) -> {
            presenter.setLocalTime(new LocalTime(lt.year, lt.month, lt.dayOfMonth, hourOfDay, minute));
            presenter.timeSelected();
        });

        // If either field name is missing, the exception is only logged and both view fields stay
        // null.
        try {
            //getting user interface elements for the last bit of configuration
            Field mError = RadialTimePickerDialogFragment.class.getDeclaredField("mError");
            mError.setAccessible(true);

            errorText = (NumberPickerErrorTextView) mError.get(this);
            errorText.setText(getString(R.string.booking_time_error,
                    getResources().getInteger(R.integer.future_booking_limit_minutes)));

            Field mTimePicker = RadialTimePickerDialogFragment.class.getDeclaredField("mTimePicker");
            mTimePicker.setAccessible(true);
            timePicker = (RadialPickerLayout) mTimePicker.get(this);
        } catch (Exception e) {
            Timber.e(e , "Error initialising time picker view");
        }

        Button backButton = ((Button) rootView.findViewById(R.id.cancel_button));
        // The cancel button is rewired to go through cancel(), so closing the dialog this way also
        // clears the presenter's time.
        backButton.setOnClickListener(v -> cancel());

        return rootView;
    }

    @Override
    public void doneClickValidateAndCallback() {
        // isSelectionTooFarInPast comes from the library parent class. If errorText is null, the
        // too-soon branch shows nothing, sends no events and leaves the dialog open.
        if (isSelectionTooFarInPast()) {
            if (errorText != null) {
                errorText.setText(getString(R.string.booking_time_error, minutesLimit));
                errorText.show();

                //analytics
                RalraTiaApp.getTracker()
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("Time picker selection too soon")
                                .build());
                //Firebase event
                Bundle b = new Bundle();
                b.putInt("version", parent.getAppState().getVersionCode());
                RalraTiaApp.firebaseAnalytics.logEvent("time_too_soon", b);
            }
        } else {
            // With no stored time, the selection is saved on today's date.
            LocalTime sel = presenter.getLocalTime();
            if (sel == null) {
                sel = LocalTime.now();
            }
            // Only the hour and minute come from the dial; year, month and day come from the
            // stored time, or from now. timeSelected then lets the presenter act on the new value.
            presenter.setLocalTime(new LocalTime(sel.year,
                    sel.month, sel.dayOfMonth, timePicker.getHours(), timePicker.getMinutes()));
            presenter.timeSelected();

            //analytics
            RalraTiaApp.getTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Set Time")
                    .build());
            //Firebase event
            Bundle b = new Bundle();
            b.putInt("version", parent.getAppState().getVersionCode());
            RalraTiaApp.firebaseAnalytics.logEvent("set_time", b);

            // The dialog is dismissed only after the presenter holds the new time.
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RalraTiaApp.getTracker().setScreenName("Time Picker Dialog");
        RalraTiaApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // Pairs with onViewDetached in onPause.
        presenter.onViewAttached();
    }

    /**
     * When cancelled, set the selected time to NULL indicating no selection was done.
     */
    private void cancel() {
        presenter.setLocalTime(null);
        super.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void injectModel(PickupTimeModel model) {
        // Each call replaces the presenter with a new one over the given model.
        presenter = new RadialTimePickerPresenter(model);
    }
}
