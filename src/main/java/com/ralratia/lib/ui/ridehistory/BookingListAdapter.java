/*
 * Binds a list of bookings to RecyclerView rows. The future flag is fixed at construction and
 * picks one layout and one holder type for every row, built with managers taken from the owning
 * fragment. Before new data is set, and again when a row is recycled, the holder's listening is
 * stopped, so a reused row drops its tie to the booking it showed before.
 */
package com.ralratia.lib.ui.ridehistory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralratia.lib.R;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.util.List;

/**
 * Rows of a booking list: past bookings as HistoryViewHolder rows, future ones as
 * FutureViewHolder rows. A recycled row stops listening to favourite changes.
 */
public class BookingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RalraTiaFragment fragment;
    /**
     * Kept by reference, not copied. Counts and binds read it directly, so any change to the list
     * needs an adapter notification.
     */
    private final List<Booking> bookings;
    private final boolean future;

    public BookingListAdapter(RalraTiaFragment fragment, List<Booking> bookings, boolean future) {
        this.fragment = fragment;
        this.bookings = bookings;
        this.future = future;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the fragment to be attached to a RalraTiaActivity when a row is
        // created.
        RalraTiaActivity activity = (RalraTiaActivity) fragment.getActivity();
        View view = LayoutInflater.from(parent.getContext()).inflate(
                future ? R.layout.item_future_booking : R.layout.item_history_booking, parent, false);
        // viewType is ignored; the future flag alone chooses the holder.
        if (future) {
            return new FutureViewHolder(view, activity, fragment.getAddressManager(),
                    fragment.getBookingManager(), fragment.getProblemReporter());
        }
        // History rows also get the payment manager, the address client, and two resource values
        // that control ratings.
        return new HistoryViewHolder(view, activity, fragment.getAddressManager(),
                fragment.getBookingManager(), fragment.getPaymentManager(), fragment.getProblemReporter(),
                fragment.getAddressClient(), activity.getResources().getBoolean(R.bool.ratings_enabled),
                activity.getResources().getInteger(R.integer.rating_expiry_seconds));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder may still be bound to an earlier booking, so it stops listening before it
        // takes the new one.
        if (holder instanceof FutureViewHolder) {
            ((FutureViewHolder) holder).stopListening();
            ((FutureViewHolder) holder).setData(bookings.get(position));
        } else {
            ((HistoryViewHolder) holder).stopListening();
            ((HistoryViewHolder) holder).setData(bookings.get(position));
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Any holder that is not a FutureViewHolder is treated as a HistoryViewHolder;
        // onCreateViewHolder makes only those two types.
        if (holder instanceof FutureViewHolder) {
            ((FutureViewHolder) holder).stopListening();
        } else {
            ((HistoryViewHolder) holder).stopListening();
        }
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }
}
