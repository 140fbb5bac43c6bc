/*
 * Declares the booking slide contract: an empty view type and a presenter bound to MapViewModel
 * that must turn a booking into destination text.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

public interface BookingSlideContract {
    interface View extends BaseView {
    }

    abstract class Presenter extends BasePresenter<MapViewModel> {
        public Presenter(MapViewModel model) {
            super(model);
        }

        abstract String getDestinationText(PBooking booking);
    }
}
