/*
 * Defines the contract between the booking-confirmation panel and its presenter. The view side
 * covers dialogs and display setters called by the presenter. The presenter side is an abstract
 * class built over the map model that the panel calls for note, booking and time actions.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.util.Calendar;
import java.util.Date;

public interface BookingConfirmSlideContract {
    interface View extends BaseView<MapViewModel> {
        void hideWaitDialog();
        void hideResultDialog();
        void indicateBookingError(int title, int message, String customMsg);
        void indicateBookingSuccess(String pickupStr, long dateInMillis, String timeZoneId);
        /**
         * The panel reads only the first two entries.
         */
        void promptAmbiguousTime(Date[] possibleRealDates);
        void indicateFleetTimeZoneError();
        void displayPickupText(String text);
        void displayDestinationText(String text);
        void displayDateText(long millis, String pickupTimeZone);
        void displayPassengerText(int count);
        void displayAttributeValue(String attrValue);
        void displayDriverNoteText(String text);
        void displayFleetNameText(String text);
        void displayFareEstimateText(int amount, boolean isFixed);
    }
    /**
     * Because the abstract methods are package-private, only a subclass in this package can
     * implement them. The panel builds BookingConfirmSlidePresenter for this role.
     */
    abstract class Presenter extends BookingSlidePresenter {
        public Presenter(MapViewModel model) {
            super(model);
        }
        abstract String getDriverNoteText();
        abstract void setDriverNoteText(String t);
        abstract void createBooking();
        abstract void setPickupValidatedTime(Date validatedDate);
        abstract Calendar getPickupTimeZoneCalendar();
        abstract void timeSelected(Date date);
    }
}
