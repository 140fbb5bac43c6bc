package com.ralratia.lib.ui;

import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

/**
 * Contract between the beacon screen, which shows the booking number large for the driver to see,
 * and its presenter.
 */
public interface BeaconFragmentContract {
    interface View extends BaseView<MapViewModel> {
        void showBookingNumber(String text);

        /**
         * There is no current booking to show.
         */
        void bookingInvalid();
    }

    abstract class Presenter extends BasePresenter<MapViewModel> {
        public Presenter(MapViewModel model) {
            super(model);
        }
    }
}
