package com.ralratia.lib.ui.payment;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.ui.base.BasePresenter;

import java.util.List;

/**
 * Contract between the payment authorisation screen and its presenter. Amounts are in dollars.
 */
public interface BookingPaymentContract {
    interface View {
        void populateFleetText(String fleetName);

        void populateAbnText(String companyNumber);

        void populateVehicleText(String vehicleRego);

        void populateBookingText(long bookingId);

        void populateDriverText(String driverName);

        void populateAmount(double fare);

        void populateTip(double tip);

        void populateFee(double fee);

        void populateTotal(double total);

        void populateCardsList(List<PCreditCardDetails> cards);

        void selectCardAtIndex(int index);

        void updateTipEntryDollars(String tipDollars);

        void updateTipEntryPercent(String tipPercent);

        void onAuthSuccess();

        void onRejectSuccess();

        void onServerCommsError();

        void onErrorMessage(String message);

        void onWaitTimeout();

        void onChargeStatusOk();

        void onChargeStatusError(String processingStatus);

        /**
         * Leaves the screen: there is no payment request to show.
         */
        void pop();
    }

    abstract class Presenter extends BasePresenter<BookingPaymentModel> {
        public Presenter(BookingPaymentModel model) {
            super(model);
        }

        abstract void onAuthAction();

        abstract void onRejectAction();

        abstract void cardIndexSelected(int index);

        /**
         * Sets the tip, in dollars, on the payment request and shows the new totals.
         */
        abstract void tipEnteredAction(String tipDollars);

        /**
         * These two only keep the other tip field in step as the user types.
         */
        abstract void tipPercentageChange(String tipPercentage);

        abstract void tipDollarChange(String tipDollars);

        /**
         * Called once the authorisation is sent, to wait for the charge result.
         */
        abstract void waitForChargeStatus();
    }
}
