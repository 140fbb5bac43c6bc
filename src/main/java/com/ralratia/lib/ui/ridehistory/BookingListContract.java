package com.ralratia.lib.ui.ridehistory;

import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.PresenterModel;

import java.util.List;

/**
 * Contract between a booking list screen (past or future bookings) and its presenter. The lists
 * have no model of their own; the bookings come from the booking manager.
 */
public interface BookingListContract {
    interface View {
        void updateBookingList(List<Booking> bookingList);

        void showErrorDialog();

        void hideWaitDialog();
    }

    abstract class Presenter extends BasePresenter<PresenterModel> {
        public Presenter() {
            super(null);
        }
    }
}
