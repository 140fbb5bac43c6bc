/*
 * Shows a payment request and lets the user pay or decline it. onCreateView finds the views,
 * builds a BookingPaymentPresenter around this view and the fragment's model, and wires the tip
 * fields, the card spinner and the two buttons to presenter calls. onResume and onPause attach and
 * detach that presenter. The presenter answers through the View methods, which fill in the texts
 * or report a result. Each error or final result hides the blocking wait dialog that pay or
 * decline showed, and some results also pop the fragment. A successful authorisation does not end
 * the wait; it passes control to waitForChargeStatus.
 */
package com.ralratia.lib.ui.payment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The driver's payment request: the fare, a tip entered as a percentage of the fare or in dollars,
 * the fee and the total, paid with a chosen card or declined. After paying it waits for the charge
 * result.
 */
public class BookingPaymentFragment extends RalraTiaFragment<BookingPaymentModel> implements BookingPaymentContract.View {

    /**
     * A new presenter is made on each onCreateView, holding this view and the fragment's model.
     */
    private BookingPaymentContract.Presenter presenter;
    private TextView fleetText, abnText, vehicleText, bookingText, driverText, fareText, feeText, totalText;
    private EditText tipPercentText, tipDollarsText;
    private Spinner cardSelector;
    private IndeterminateBlockingDialog waitDialog;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PAYMENT_AUTH_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_payment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_payment, container, false);
        fleetText = view.findViewById(R.id.payment_fleet_text);
        abnText = view.findViewById(R.id.payment_abn_text);
        vehicleText = view.findViewById(R.id.payment_vehicle_text);
        bookingText = view.findViewById(R.id.payment_booking_text);
        driverText = view.findViewById(R.id.payment_driver_text);
        fareText = view.findViewById(R.id.payment_fare_text);
        feeText = view.findViewById(R.id.payment_fee_text);
        totalText = view.findViewById(R.id.payment_total_text);
        tipPercentText = view.findViewById(R.id.edittext_tip_percent);
        tipDollarsText = view.findViewById(R.id.edittext_tip_dollars);
        cardSelector = view.findViewById(R.id.payment_card_selector);
        // One blocking dialog per created view. It is shown before onAuthAction or onRejectAction
        // and dismissed when a result arrives or in onDestroy.
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_updating);

        // The presenter gets this fragment's model, the same one enterTip checks for a payment
        // request.
        presenter = new BookingPaymentPresenter(this, getPaymentManager(),
                getRalraTiaApplication().getNotificationHandler(), getModel());

        // Each field follows the other only while the user types in it, so filling one from the
        // other does not echo back.
        tipPercentText.addTextChangedListener(new TipWatcher(tipPercentText, true));
        tipDollarsText.addTextChangedListener(new TipWatcher(tipDollarsText, false));
        // Leaving a tip field, or pressing done, applies the tip to the totals.
        View.OnFocusChangeListener applyTip = (v, hasFocus) -> {
            // Only losing focus applies the tip; gaining focus does nothing.
            if (!hasFocus) {
                enterTip();
            }
        };
        tipPercentText.setOnFocusChangeListener(applyTip);
        tipDollarsText.setOnFocusChangeListener(applyTip);
        TextView.OnEditorActionListener done = (v, actionId, event) -> {
            enterTip();
            hideKeyboard(v);
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs after the tip is applied.
            return false;
        };
        tipPercentText.setOnEditorActionListener(done);
        tipDollarsText.setOnEditorActionListener(done);

        cardSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner position is the index into the list last given to populateCardsList,
                // because the adapter keeps the cards' order.
                presenter.cardIndexSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // -1 tells the presenter that no card is chosen.
                presenter.cardIndexSelected(-1);
            }
        });
        view.findViewById(R.id.button_pay).setOnClickListener(v -> {
            // The tip is applied first, so the authorisation goes out with whatever is typed in
            // the dollar field, even if that field still has focus.
            enterTip();
            // The dialog stays up until a result callback hides it; onAuthSuccess keeps it up
            // through the charge-status wait.
            waitDialog.show();
            presenter.onAuthAction();
        });
        view.findViewById(R.id.button_decline).setOnClickListener(v -> {
            // Declining does not apply the typed tip.
            waitDialog.show();
            presenter.onRejectAction();
        });
        return view;
    }

    /**
     * Sends the trimmed dollar field as the tip, and an empty field as "0". The percent field is
     * not read here; it takes effect only through the dollar field that it keeps in step.
     */
    private void enterTip() {
        // The request is gone once the screen is leaving, so there is nothing to apply it to.
        if (getModel().getPaymentAuthorisationResponse() == null) {
            return;
        }
        String tip = tipDollarsText.getText().toString().trim();
        presenter.tipEnteredAction(tip.isEmpty() ? "0" : tip);
    }

    /**
     * Forwards each finished edit of one tip field to the presenter, as a percentage or as dollars
     * depending on the flag.
     */
    private class TipWatcher implements TextWatcher {
        private final EditText field;
        private final boolean percent;

        TipWatcher(EditText field, boolean percent) {
            this.field = field;
            this.percent = percent;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // hasFocus is read at the moment of the change, so text set while neither field has
            // focus is dropped as well.
            if (!field.hasFocus()) {
                return;
            }
            if (percent) {
                presenter.tipPercentageChange(s.toString());
            } else {
                presenter.tipDollarChange(s.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onViewDetached in onPause, so each resume is matched by exactly one detach.
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onDestroy() {
        // Dismissed here too, because a pending request may not report back before the fragment is
        // destroyed.
        hideWaitDialog();
        super.onDestroy();
    }

    /**
     * Does nothing when the dialog was never made or is already hidden, so every result path can
     * call it.
     */
    private void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Hides the wait and, while the screen is shown, tells the result; closing the message can
     * leave the screen.
     */
    private void showResult(int title, String message, boolean leave) {
        // The wait is hidden before the liveness check, so it goes away even when no message can
        // be shown.
        hideWaitDialog();
        // No dialog is built when isAlive is false, so leave is not acted on either.
        if (!isAlive()) {
            return;
        }
        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.button_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (leave) {
                        // Runs only after the user closes the message. A timeout or a successful
                        // charge leaves the screen; the other errors keep it open.
                        popFragment();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void populateFleetText(String fleetName) {
        fleetText.setText(fleetName);
    }

    @Override
    public void populateAbnText(String companyNumber) {
        abnText.setText(companyNumber);
    }

    @Override
    public void populateVehicleText(String vehicleRego) {
        vehicleText.setText(vehicleRego);
    }

    @Override
    public void populateBookingText(long bookingId) {
        bookingText.setText(Long.toString(bookingId));
    }

    @Override
    public void populateDriverText(String driverName) {
        driverText.setText(driverName);
    }

    @Override
    public void populateAmount(double fare) {
        // The string resource supplies the format, and the fare is passed to it as a double.
        fareText.setText(getString(R.string.payment_fare, fare));
    }

    @Override
    public void populateTip(double tip) {
        // The dollar field is left alone while the user edits it, so a refresh of the totals does
        // not overwrite what is being typed. Otherwise it shows two decimals with a dot in any
        // device locale, e.g. 2.5 becomes "2.50".
        if (!tipDollarsText.hasFocus()) {
            tipDollarsText.setText(String.format(Locale.US, "%.2f", tip));
        }
    }

    @Override
    public void populateFee(double fee) {
        feeText.setText(getString(R.string.payment_fee, fee));
    }

    @Override
    public void populateTotal(double total) {
        totalText.setText(getString(R.string.payment_total, total));
    }

    @Override
    public void populateCardsList(List<PCreditCardDetails> cards) {
        // A null card list gives an empty spinner. Each entry is the brand plus the card_last4
        // text, kept in list order so that positions match the cards' indices.
        List<String> names = new ArrayList<>();
        if (cards != null) {
            for (PCreditCardDetails card : cards) {
                names.add(card.getBrand() + " " + getString(R.string.card_last4, card.getLast4()));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardSelector.setAdapter(adapter);
    }

    @Override
    public void selectCardAtIndex(int index) {
        cardSelector.setSelection(index);
    }

    @Override
    public void updateTipEntryDollars(String tipDollars) {
        // Setting the text fires this field's TipWatcher. When this is called while the user types
        // in the percent field, the watcher drops the change because this field has no focus.
        tipDollarsText.setText(tipDollars);
    }

    @Override
    public void updateTipEntryPercent(String tipPercent) {
        tipPercentText.setText(tipPercent);
    }

    @Override
    public void onAuthSuccess() {
        // The wait dialog stays up; the charge outcome or the timeout will hide it.
        presenter.waitForChargeStatus();
    }

    @Override
    public void onRejectSuccess() {
        // A decline leaves the screen at once, with no message.
        hideWaitDialog();
        popFragment();
    }

    @Override
    public void onServerCommsError() {
        // A comms error or an error message keeps the screen open so the user can try again.
        showResult(R.string.dialog_title_error, getString(R.string.dialog_no_internet), false);
    }

    @Override
    public void onErrorMessage(String message) {
        showResult(R.string.dialog_title_error, message, false);
    }

    @Override
    public void onWaitTimeout() {
        // A timeout leaves the screen once its message is closed, the same as a success.
        showResult(R.string.dialog_title_error, getString(R.string.dialog_payment_timeout), true);
    }

    @Override
    public void onChargeStatusOk() {
        showResult(R.string.dialog_title_success, getString(R.string.dialog_payment_success), true);
    }

    @Override
    public void onChargeStatusError(String processingStatus) {
        // The processing status from the charge result is put into the failure message, and the
        // screen stays open.
        showResult(R.string.dialog_title_error, getString(R.string.dialog_payment_failed, processingStatus), false);
    }

    @Override
    public void pop() {
        hideWaitDialog();
        popFragment();
    }
}
