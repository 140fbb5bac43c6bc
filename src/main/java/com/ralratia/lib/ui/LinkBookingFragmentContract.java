package com.ralratia.lib.ui;

import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

/**
 * Contract class defining the relationship between the communication model, the view (fragment that
 * is displayed), and the presenter that handles the communication between the model and view
 */
public interface LinkBookingFragmentContract {

    /**
     * Relationship definition for the link booking view
     *
     */
    interface View extends BaseView<MapViewModel> {

        /**
         * Displays an overlay indicating that a wait is in progress
         */
        void showWaitDialog();

        /**
         * Notifies the user that the link was successful
         */
        void linkSuccess();

        /**
         * Notifies the user that the link was successful but for a booking that's complete, so
         * there's nothing to show
         */
        void linkSuccessCompletedBooking();

        /**
         * Notifies the user the link was successful but it's a future booking
         */
        void linkSuccessFutureBooking();

        /**
         * Notifies the user the link did not succeed (potentially the wrong code, or cancelled booking)
         * @param reason The reason the link failed, to potentially provide more information
         */
        void linkFailure(int reason);
    }


    /**
     * Relationship definition for the link booking presenter
     */
    abstract class Presenter extends BasePresenter<MapViewModel> {

        /**
         * Construct a presenter with the given view model to allow communication with the current
         * activity
         * @param model The model for the current activity
         */
        public Presenter(MapViewModel model) {
            // Only the model goes to the base class; each subclass constructor takes the view and
            // its other collaborators itself.
            super(model);
        }

        /**
         * Applies the given code against existing bookings and errors if not found
         * @param code The code entered by the user
         */
        abstract public void sendCode(String code);
    }
}
