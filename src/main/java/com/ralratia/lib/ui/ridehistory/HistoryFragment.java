/*
 * A BookingListFragment whose presenter and adapter are both created with future set to false. The
 * list therefore holds the manager's past bookings sorted by descending time and drawn with
 * history rows.
 */
package com.ralratia.lib.ui.ridehistory;

import androidx.recyclerview.widget.RecyclerView;

import com.ralratia.lib.R;
import com.ralratia.lib.core.data.Booking;

import java.util.List;

/**
 * The ride history: past bookings, newest first.
 */
public class HistoryFragment extends BookingListFragment {

    @Override
    protected void createPresenter() {
        presenter = new BookingListPresenter(this, getBookingManager(), false);
    }

    @Override
    public RecyclerView.Adapter getAdapter(List<Booking> bookingList) {
        return new BookingListAdapter(this, bookingList, false);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.HISTORY_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_history);
    }
}
