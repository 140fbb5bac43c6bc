/*
 * A BookingListFragment whose presenter and adapter are both created with future set to true. The
 * list therefore holds the manager's future bookings sorted by ascending time and drawn with
 * future-booking rows.
 */
package com.ralratia.lib.ui.ridehistory;

import androidx.recyclerview.widget.RecyclerView;

import com.ralratia.lib.R;
import com.ralratia.lib.core.data.Booking;

import java.util.List;

/**
 * Bookings made for later, soonest first.
 */
public class FutureBookingsFragment extends BookingListFragment {

    @Override
    protected void createPresenter() {
        presenter = new BookingListPresenter(this, getBookingManager(), true);
    }

    @Override
    public RecyclerView.Adapter getAdapter(List<Booking> bookingList) {
        return new BookingListAdapter(this, bookingList, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.FUTURE_BOOKINGS_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_future_bookings);
    }
}
