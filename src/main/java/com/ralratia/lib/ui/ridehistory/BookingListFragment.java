/*
 * Base fragment for a screen that lists bookings, acting as the view side of a presenter contract.
 * Subclasses supply the presenter through createPresenter() during onCreate and the RecyclerView
 * adapter through getAdapter(). The fragment attaches the presenter on resume and detaches it on
 * pause, and the presenter pushes booking lists, error dialogs and wait-dialog state back through
 * the View methods.
 */
package com.ralratia.lib.ui.ridehistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.widget.IconTextView;
import com.ralratia.lib.R;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.util.List;

public abstract class BookingListFragment extends RalraTiaFragment implements BookingListContract.View {
    /**
     * Starts hidden in onCreateView; it is protected so subclasses can show it and give it click
     * handling.
     */
    protected Button clearButton;

    private RecyclerView bookingView;
    private IndeterminateBlockingDialog waitDialog;
    private IconTextView emptyText;

    // set by subclasses in createPresenter()
    protected BookingListContract.Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_updating);
        // Runs after the wait dialog exists and must leave presenter non-null, since onResume,
        // onPause and onDestroy call it without a null check.
        createPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_booking_list, container, false);
        bookingView = fragmentView.findViewById(R.id.booking_history_list);
        bookingView.setHasFixedSize(true);
        bookingView.setLayoutManager(new LinearLayoutManager(getContext()));

        clearButton = fragmentView.findViewById(R.id.clear_bookings_button);
        clearButton.setVisibility(View.INVISIBLE);

        emptyText = fragmentView.findViewById(R.id.empty_list_item);
        return fragmentView;
    }

    /**
     * Called once from onCreate; implementations assign the presenter field.
     */
    protected abstract void createPresenter();

    @Override
    public void onResume() {
        super.onResume();
        // The presenter holds the view only while the fragment is resumed and is told to let go of
        // it on each pause.
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onDestroy() {
        hideWaitDialog();
        // The wait dialog is asked to close before the presenter hears of destruction.
        presenter.onViewDestroyed();
        super.onDestroy();
    }

    public abstract RecyclerView.Adapter getAdapter(List<Booking> bookingList);

    @Override
    public void updateBookingList(List<Booking> bookingList) {
        // A fresh adapter is built and set for every update rather than changing the old adapter's
        // data.
        RecyclerView.Adapter adapter = getAdapter(bookingList);
        bookingView.setAdapter(adapter);
        // Exactly one of the list and the empty message is visible. An empty list hides the
        // RecyclerView and shows emptyText, while three bookings do the reverse.
        bookingView.setVisibility(bookingList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        emptyText.setVisibility(bookingList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showErrorDialog() {
        // Skipped when the fragment is not resumed, so a result that arrives in the background
        // shows no dialog.
        if (isResumed()) {
            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_history_error)
                    .setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    private void showWaitDialog() {
        if (isResumed()) {
            waitDialog.show();
        }
    }

    @Override
    public void hideWaitDialog() {
        if (isResumed()) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }
}
