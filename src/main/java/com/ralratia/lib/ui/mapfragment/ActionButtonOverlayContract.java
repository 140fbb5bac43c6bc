package com.ralratia.lib.ui.mapfragment;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Contract between the action-button overlay view and its presenter.
 */
public interface ActionButtonOverlayContract {

    interface View extends BaseView<MapViewModel> {

        /**
         * Update the text and image feedback of the attribute button
         * Includes the attribute number, attribute name and number of passengers
         * @param number the attribute number
         * @param text the attribute name, may be null
         * @param numPassengers the number of passengers
         */
        void updateAttrButtonValue(int number, String text, int numPassengers);


        /**
         * Called after a pickup date has been set, so the view can move on to choosing a time.
         */
        void onDateSelected();


        /**
         * Warn the pickup time chosen was invalid and has been replaced with a
         * valid time.
         */
        void warnInvalidTimeAdjusted();

        /**
         * Time selected for pickup falls within the 1 hour or so window when
         * events happen twice during the change between daylight saving time
         * and normal time.
         */
        void promptAmbiguousTime(Date[] dates);
    }


    /**
     * The abstract methods are package-private, so only subclasses in this package can implement
     * them.
     */
    abstract class Presenter extends BasePresenter<MapViewModel> {
        public Presenter(MapViewModel model) {
            super(model);
        }

        /**
         * Set the date that the user has chosen for the booking
         */
        abstract void setLocalDate(LocalTime localTime);

        /**
         * @return The number of passengers for the booking
         */
        abstract int getNumPassengers();
        /**
         * Stores the count in the model. The view also updates its button directly.
         */
        abstract void setNumPassengers(int numPassengers);

        /** Returns the list of attribute options that the user will be able to pick */
        abstract List<PAttribute> getAttributes();
        abstract void setAttributeValue(PAttribute attribute);
        /**
         * Null when no attribute has been chosen. The view then passes -1 to the selection dialog.
         */
        abstract PAttribute getAttributeValue();

        /**
         * Ensure the fleet data at pickup is in your model.
         */
        abstract void validateFleetData();

        /**
         * Receives the time the user picked in the ambiguous-time prompt.
         */
        abstract void setPickupValidatedTime(Date selectedPickupTime);

        /**
         * A calendar in the pickup's time zone, used to present the two ambiguous candidate times.
         */
        abstract Calendar getPickupTimeZoneCalendar();
    }
}
