package com.ralratia.lib.ui.summary;

import com.ralratia.lib.ui.base.BasePresenter;

import java.util.TimeZone;

/**
 * Contract between the trip summary screen and its presenter.
 */
public interface SummaryFragmentContract {
    interface View {
        /**
         * The booking is unknown or gone, so there is nothing to show.
         */
        void invalidBooking();

        void populateBookingImage(String identifier);

        void setPickupText(String text);

        void setPickupFavourite(boolean favourite);

        void setDestText(String text);

        void setDestFavourite(boolean favourite);

        void setDate(long millis, TimeZone timeZone);

        void setStatusText(String text);

        void allowRatingView(boolean allow);

        void setRating(float rating);

        void setBookingText(String text);

        void setFleetText(String text);

        void allowPayButton(boolean allow);

        void showRatingsView(String identifier, boolean editable);
    }

    abstract class Presenter extends BasePresenter<SummaryModel> {
        public Presenter(SummaryModel model) {
            super(model);
        }

        /**
         * Drops the pending payment request without paying it.
         */
        public abstract void removePaymentAuth();

        abstract void onRatingClickAction();

        abstract void onPaymentClickAction();

        abstract void togglePickupFavourite();

        abstract void toggleDestFavourite();

        abstract boolean promptForPay();

        abstract boolean promptForFeedback();
    }
}
