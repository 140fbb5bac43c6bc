/*
 * The view receives display setters and allow toggles, which the presenter drives from the current
 * booking, and result indications for cancel and share requests. The presenter shares the
 * MapViewModel, gets its booking through setBooking, and extends BookingSlidePresenter rather than
 * BasePresenter directly.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.location.Eta;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

/**
 * Contract between the live booking slide and its presenter.
 */
public interface BookingInfoSlideContract {
    interface View extends BaseView<MapViewModel> {
        void dismissWaitDialog();
        void indicateCancelSuccess();
        void indicateCancelFailure();
        void indicateForceCancelFailure();
        void indicateShareFailure();
        /**
         * The code comes with the passenger's name, so the view has both when it acts on it.
         */
        void trackingCodeReceived(String trackerCode, String passengerName);
        void displayPickupText(String pickup);
        void displayDestinationText(String dest);
        /**
         * backupId is a string resource appended to prefixText, or negative for none.
         */
        void displayStatusText(String prefixText, int backupId);
        void displayBookingNumber(long id);
        void displayEta(Eta eta);
        void displayDateText(long dateMs, String timeZoneText);
        void displayFleetNameText(String fleetName);
        void setVehicleText(String vehicleText);
        void allowDriverContact(boolean enabled);
        void allowFleetContact(boolean enabled);
        /**
         * Takes the number to call; the presenter's getFleetPhoneNumber can return null, so only a
         * non-null number should reach here.
         */
        void promptFleetContact(String fleetPhone);
        void allowBookingCancellation(boolean allow);
        void allowTrackingShare(boolean enabled);
        void allowEtaText(boolean enabled);
        void allowBeaconButton(boolean enabled);
        void allowDateText(boolean enabled);
        void promptCancelBooking();
    }

    abstract class Presenter extends BookingSlidePresenter {
        public Presenter(MapViewModel model) {
            super(model);
        }

        public abstract void setBooking(Booking booking);
        public abstract void cancelBookingConfirm();
        public abstract void cancelBooking();
        /**
         * These two are package-private, so only classes in slidingPanel can call them, unlike the
         * public cancel methods.
         */
        abstract void forceCancelBooking();
        abstract void shareButtonClicked();
        /**
         * Null when the booking's fleet has no phone number.
         */
        public abstract String getFleetPhoneNumber();
    }
}
