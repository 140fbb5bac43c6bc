/*
 * Feeds one booking list screen from the booking manager. It registers its listener when the view
 * attaches and removes it on detach. In between, each bulk update or status change reads the
 * manager's future or past list again, sorts it and hands it to the view. An error hides the wait
 * dialog and shows an error dialog.
 */
package com.ralratia.lib.ui.ridehistory;

import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.Collections;
import java.util.List;

/**
 * Keeps a booking list screen in step with the booking manager. Past bookings are shown newest
 * first, future bookings soonest first.
 */
public class BookingListPresenter extends BookingListContract.Presenter {
    private final BookingListContract.View view;
    private final BookingManagerInterface bookingManager;
    private final boolean future;

    /**
     * Registered only between onViewAttached and onViewDetached.
     */
    private final BookingManagerInterface.UpdateListener updateListener = new BookingManagerInterface.UpdateListener() {
        @Override
        public void bookingsUpdated() {
            view.hideWaitDialog();
            showBookings();
        }

        @Override
        public void error() {
            view.hideWaitDialog();
            view.showErrorDialog();
        }

        @Override
        public void bookingStatusUpdated(String identifier, PhoneBookingStatus newStatus, boolean cancelledLocally) {
            showBookings();
        }
    };

    public BookingListPresenter(BookingListContract.View view, BookingManagerInterface bookingManager, boolean future) {
        this.view = view;
        this.bookingManager = bookingManager;
        this.future = future;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        bookingManager.addUpdateListener(updateListener);
        showBookings();
    }

    @Override
    public void onViewDetached() {
        bookingManager.removeUpdateListener(updateListener);
    }

    private void showBookings() {
        List<Booking> bookings = future ? bookingManager.getFutureBookings() : bookingManager.getPastBookings();
        // Sorts in place the list the manager returns. For example, times 100, 300 and 200 become
        // 100, 200, 300 for future bookings and 300, 200, 100 for past ones.
        Collections.sort(bookings, (a, b) -> future
                ? Long.compare(time(a), time(b))
                : Long.compare(time(b), time(a)));
        view.updateBookingList(bookings);
    }

    /**
     * The pickup time, or the creation time for a booking made for "now".
     */
    private static long time(Booking booking) {
        long pickupTime = booking.getBooking().getPickupTime();
        // A pickup time of 0 or less falls back to the creation time, so pickup 0 with creation
        // 500 sorts as 500.
        return pickupTime > 0 ? pickupTime : booking.getTimeCreated();
    }
}
