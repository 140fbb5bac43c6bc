/*
 * Lets the user enter a booking link code and hands it to a presenter, which reports the outcome
 * through the View callbacks below. The send button stays disabled while the code field is empty.
 * Each callback first dismisses the wait dialog and then only acts on screen while the fragment is
 * resumed. The presenter is created in onCreate and told about the view through onResume, onPause
 * and onDestroy in that order. In the shown presenter, a linked booking that is the current
 * booking ends in linkSuccess, a completed one in linkSuccessCompletedBooking, and any other in
 * linkSuccessFutureBooking.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.util.ArrayList;

/**
 * Allows users to apply a booking link code sent to them via SMS so that they can monitor the
 * status and location of a ride.
 */
public class LinkBookingFragment extends RalraTiaFragment<MapViewModel> implements LinkBookingFragmentContract.View {
    private LinkBookingFragmentContract.Presenter presenter;

    private TextView helpText;
    private Button sendButton;
    private EditText codeText;
    private IndeterminateBlockingDialog waitDialog;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.LINK_BOOKING_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_link);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter and wait dialog are built once per fragment instance, before any view
        // exists, so the callbacks can use them whenever they arrive.
        presenter = new LinkBookingFragmentPresenter(this, getBookingManager(), getModel());
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.link_waiting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_link_ride, container, false);

        sendButton = v.findViewById(R.id.button_send_ride_code);
        sendButton.setEnabled(false);
        // codeText is read only when the button is clicked, which is after it is assigned below.
        // The full current text is sent as typed, with no trimming.
        sendButton.setOnClickListener(v1 -> presenter.sendCode(codeText.getText().toString()));

        codeText = v.findViewById(R.id.edittext_ride_code);
        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = codeText.getText().toString();
                // Only a truly empty field disables sending; a field holding only spaces still
                // enables the button.
                sendButton.setEnabled(!text.isEmpty());
            }
        });

        helpText = v.findViewById(R.id.ride_code_help);
        helpText.setOnClickListener(v12 -> {
            if (!isAlive()) { return; }
            showHelpDialog();
        });

        return v;
    }

    /**
     * Shows a dialog with help information
     */
    private void showHelpDialog() {
        ArrayList<Integer> help = new ArrayList<>();
        help.add(R.string.dialog_link_help_1);
        help.add(R.string.dialog_link_help_2);
        help.add(R.string.dialog_link_help_3);
        // Three help pages are passed by resource ID, so HelpDialogFragment shows Next, Next,
        // Done.
        pushDialogFragment(HelpDialogFragment.newInstance(R.string.title_link, help), "help");
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onViewDestroyed();
    }

    @Override
    public boolean onBackPressed() {
        // The fragment pops itself and returns true, so the back press counts as handled here.
        popFragment();
        return true;
    }

    @Override
    public void showWaitDialog() {
        waitDialog.show();
    }

    @Override
    public void linkSuccess() {
        dismissWaitDialog();
        // If the result arrives while the fragment is paused, the wait dialog still closes but the
        // fragment stays on the stack.
        if (isResumed()) {
            popFragment();
        }
    }

    @Override
    public void linkSuccessCompletedBooking() {
        dismissWaitDialog();
        if (isResumed()) {
            createSuccessDialog(R.string.dialog_link_success_past);
        }
    }

    @Override
    public void linkSuccessFutureBooking() {
        dismissWaitDialog();
        if (isResumed()) {
            createSuccessDialog(R.string.dialog_link_success_future);
        }
    }

    private void createSuccessDialog(int message) {
        // The dialog needs a live, resumed fragment for its context and for popFragment in the OK
        // handler.
        if (!isResumed()) { return; }
        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                .setNeutralButton(R.string.button_ok,
                                  (dialog, which) -> {
                                      // OK pops the fragment only if it is still resumed when the
                                      // button is tapped.
                                      if (isResumed()) {
                                          dialog.dismiss();
                                          popFragment();
                                      }
                                  })
                .setTitle(R.string.dialog_title_success)
                .setMessage(message)
                .create()
                .show();
    }

    @Override
    public void linkFailure(int reason) {
        dismissWaitDialog();

        // The error dialog needs the fragment to be both resumed and visible. Otherwise the
        // failure only closes the wait dialog and no message is shown.
        if (!isResumed() || !isVisible()) { return; }
        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                .setNeutralButton(R.string.button_ok,
                                  (dialog, which) -> dialog.dismiss())
                .setTitle(R.string.dialog_title_error)
                .setMessage(reason)
                .create()
                .show();
    }

    private void dismissWaitDialog() {
        // Checking isShowing lets every result callback call this safely, even when the dialog was
        // never shown or is already closed.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

}
