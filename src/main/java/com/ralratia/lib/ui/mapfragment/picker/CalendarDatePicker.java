package com.ralratia.lib.ui.mapfragment.picker;

import android.os.Bundle;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.util.Calendar;

/**
 * Dialog for choosing the pickup day, from today to PickupTimeModel.MAX_DAYS_AHEAD ahead. The day
 * goes to the calendar screen's PickupTimeModel, whose EVENT_DATE_SET opens the time picker.
 */
public class CalendarDatePicker extends CalendarDatePickerDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final PickupTimeModel model = (PickupTimeModel) ((ContextInterface) getContext())
                .getModel(RalraTiaFragment.FragmentType.CALENDAR_FRAGMENT.toString());
        Calendar today = model.getPickupTimeZoneCalendar();
        Calendar last = (Calendar) today.clone();
        last.add(Calendar.DAY_OF_MONTH, PickupTimeModel.MAX_DAYS_AHEAD);
        setDateRange(new MonthAdapter.CalendarDay(today), new MonthAdapter.CalendarDay(last));
        // The hour and minute are placeholders until the time picker sets them.
        setOnDateSetListener((dialog, year, monthOfYear, dayOfMonth) -> model.setPickupDate(
                new LocalTime(year, monthOfYear, dayOfMonth,
                        today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE))));
        super.onCreate(savedInstanceState);
    }
}
