package com.ralratia.lib.ui.mapfragment.picker;

import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

/**
 * Contract between the pickup time dialog and its presenter.
 */
public interface RadialTimePickerContract {
    interface View extends BaseView<PickupTimeModel> {
    }

    abstract class Presenter extends BasePresenter<PickupTimeModel> {
        public Presenter(PickupTimeModel model) {
            super(model);
        }

        /**
         * The chosen pickup time, null when none.
         */
        abstract LocalTime getLocalTime();

        abstract void setLocalTime(LocalTime localTime);

        /**
         * The user confirmed the time, so it is checked and, when valid, booked.
         */
        abstract void timeSelected();
    }
}
