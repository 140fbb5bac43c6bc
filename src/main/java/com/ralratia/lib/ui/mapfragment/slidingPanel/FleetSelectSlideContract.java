/*
 * Defines how the fleet selection slide and its presenter talk to each other. The view fills its
 * scroller and jumps to a position, and the presenter reports candidates, records the chosen one
 * and turns it into a proposed booking.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.util.List;

public interface FleetSelectSlideContract {
    interface View extends BaseView<MapViewModel> {

        void populateScrollView(List<PFleetCandidate> data, List<PCreditCardDetails> cards);

        void displayFleetAtPosition(int position);
    }

    abstract class Presenter extends BasePresenter<MapViewModel> {
        public Presenter(MapViewModel model) {
            super(model);
        }

        abstract List<PFleetCandidate> getFleetCandidates();

        abstract void setBookingForConfirmation();

        /**
         * Null is a valid argument and clears the selection.
         */
        abstract void setFleetCandidate(PFleetCandidate fleetCandidate);
    }
}
