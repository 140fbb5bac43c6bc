/*
 * Feeds the fleet selection slide from the map model. When the fleet candidates change, they are
 * copied and sent to the view together with the payment manager's cards, and the chosen fleet is
 * written back to the model. On attach the presenter registers its listener, fills the view with
 * the current candidates and scrolls to the selected fleet. On detach it removes the listener.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.ralratia.lib.core.model.ProposedBooking;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class FleetSelectSlidePresenter extends FleetSelectSlideContract.Presenter {
    private PropertyChangeListener fleetCandidatesListener = evt -> setFleetCandidates((List<PFleetCandidate>) evt.getNewValue());
    private FleetSelectSlideContract.View view;
    private PaymentManagerInterface paymentManager;

    public FleetSelectSlidePresenter(FleetSelectSlideContract.View view, PaymentManagerInterface paymentManager, MapViewModel model) {
        super(model);
        this.view = view;
        this.paymentManager = paymentManager;
    }

    private void setFleetCandidates(List<PFleetCandidate> newValue) {
        if (newValue != null) {
            FleetSelectSlideContract.View dv = view;
            // A copy is passed so the view's adapter does not share the model's list. A null list
            // is ignored and leaves the view as it was.
            List<PFleetCandidate> slicedFleetCandidates = new ArrayList<>(newValue);

            dv.populateScrollView(slicedFleetCandidates, paymentManager.getCards());
        }
    }

    @Override
    public void setBookingForConfirmation() {
        // A proposed booking is set only when both the phone booking and the selected fleet exist;
        // otherwise nothing happens.
        if (getModel().getPhoneBooking() != null && getModel().getSelectedFleet() != null) {
            getModel().setProposedBooking(new ProposedBooking(getModel().getPhoneBooking(), getModel().getSelectedFleet()));
        }
    }


    @Override
    public List<PFleetCandidate> getFleetCandidates() {
        return getModel().getFleetCandidates();
    }

    @Override
    public void setFleetCandidate(PFleetCandidate fleetCandidate) {
        getModel().setSelectedFleet(fleetCandidate);
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        getModel().addListener("fleet_candidates", fleetCandidatesListener);

        List<PFleetCandidate> newValue = getModel().getFleetCandidates();
        setFleetCandidates(getModel().getFleetCandidates());

        PFleetCandidate selectedFleet = getModel().getSelectedFleet();
        // position to selectedFleet
        if(newValue != null && selectedFleet != null) {
            // Runs after filling, because populateScrollView resets the scroller to position 0.
            // The first candidate with the selected fleet's id wins, and if none matches, no
            // scroll is requested.
            for(int i = 0; i< newValue.size(); i++ ) {
                if(newValue.get(i).getFleet().getFleetId() == selectedFleet.getFleet().getFleetId()) {
                    view.displayFleetAtPosition(i);
                    return;
                }
            }
        }

    }

    @Override
    public void onViewDetached() {
        getModel().removeListener("fleet_candidates", fleetCandidatesListener);
    }
}
