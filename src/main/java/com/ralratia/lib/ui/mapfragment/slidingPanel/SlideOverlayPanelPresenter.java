package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.model.BookingEligibility;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.model.ProposedBooking;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.MapViewModel.SlidingPanelViewState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Derives which slide to show from the model's booking fields, and runs the fleet lookup for a
 * phone booking. Listeners are active only between onViewAttached and onViewDetached.
 */
public class SlideOverlayPanelPresenter extends SlidePanelOverlayContract.Presenter {

    private SlidePanelOverlayContract.View view;
    private AppStateInterface appState;
    private FleetManagerInterface fleetManager;

    /*
     * Booking listener for booking and proposed booking updates
     */
    private PropertyChangeListener bookingListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any change to the booking or proposed booking re-derives the slide.
            updateState();
        }
    };

    /*
     * Listener to populate and filter fleets after the user has made a booking call
     */
    private PropertyChangeListener userBookingListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The new value is null when the phone booking is cleared. The state is then just
            // re-derived, with no lookup.
            PBooking booking = (PBooking) evt.getNewValue();
            updateCandidatesForBooking(booking);
        }
    };

    private PropertyChangeListener fleetListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateState();
        }
    };

    public SlideOverlayPanelPresenter(SlidePanelOverlayContract.View view, AppStateInterface appState,
                                      FleetManagerInterface fleetManager, MapViewModel model) {
        super(model);
        this.view = view;
        this.appState = appState;
        this.fleetManager = fleetManager;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        // One listener serves two properties. These names must match the ones the model fires.
        getModel().addListener("booking", bookingListener);
        getModel().addListener("proposed_booking", bookingListener);
        getModel().addListener("phone_booking", userBookingListener);
        getModel().addListener("fleet_candidates", fleetListener);
        // Handle a phone booking already present in the model.
        updateCandidatesForBooking(((MapViewModel) getModel()).getPhoneBooking());
    }

    @Override
    public void onViewDetached() {
        getModel().removeListener("phone_booking", userBookingListener);
        getModel().removeListener("proposed_booking", bookingListener);
        getModel().removeListener("booking", bookingListener);
        getModel().removeListener("fleet_candidates", fleetListener);
    }

    private void updateCandidatesForBooking(PBooking booking) {
        // Looks up fleets only when there are no candidates yet. showSelection sets candidates
        // before re-setting the phone booking, so its own phone_booking event does not trigger a
        // second lookup.
        if (((MapViewModel) getModel()).getFleetCandidates() == null && booking != null) {
            setBookingForFleetSelection(booking);
        }
        updateState();
    }

    private void updateState() {
        // Priority: active booking, then proposed booking, then phone booking with candidates.
        // Null hides the panel.
        SlidingPanelViewState state = getSlidingPanelViewState();
        if (state != null) {
            view.setDisplayedSlide(state);
            view.expandSlide();
        } else {
            view.collapseSlide();
        }
    }

    @Override
    public SlidingPanelViewState getSlidingPanelViewState() {
        if (getModel().getBooking() != null) {
            return SlidingPanelViewState.BOOKING_INFO;
        } else if (getModel().getProposedBooking() != null) {
            return SlidingPanelViewState.CONFIRM_BOOKING;
        } else if (getModel().getPhoneBooking() != null
                && ((MapViewModel) getModel()).getFleetCandidates() != null) {
            return SlidingPanelViewState.FLEET_SELECT;
        }
        return null;
    }

    @Override
    public boolean navigateBackAction() {
        // Back is not consumed when the panel is hidden or a booking is active, so the host
        // handles it.
        if (!view.isVisible()
                || getSlidingPanelViewState() == SlidingPanelViewState.BOOKING_INFO) {
            return false;
        }
        // Clearing only the proposed booking leaves the phone booking and candidates, so the state
        // falls back to FLEET_SELECT. Otherwise everything is cleared and the state becomes null,
        // which hides the panel.
        if (getSlidingPanelViewState() == SlidingPanelViewState.CONFIRM_BOOKING
                && ((MapViewModel) getModel()).getFleetCandidates() != null) {
            // Fleet has been selected for booking, allow back to go back to the fleet selection
            getModel().setProposedBooking(null);
        } else {
            // No fleet selection has been made, allow back to cancel the user booking call
            ((MapViewModel) getModel()).setFleetCandidates(null);
            getModel().setProposedBooking(null);
            getModel().setPhoneBooking(null);
        }
        return true;
    }

    /**
     * Filter appropriate fleet candidates and booking for confirmation when booking call is made
     */
    private void setBookingForFleetSelection(PBooking booking) {
        if (booking == null) {
            return;
        }
        // Every callback below dismisses this dialog before showing a result.
        view.showRequestInProgressDialog();
        // Get list of fleets and then check what happens with the select list afterwards
        fleetManager.getServiceableFleets(booking, new FleetManagerInterface.ServiceableFleetsListener() {
            @Override
            public void onSuccess(Set<PFleetCandidate> candidates, boolean isServerError) {
                Timber.i("Get servicable fleets: success: " + candidates.size() + ", " + isServerError);
                view.dismissProgressDialog();
                if (candidates.isEmpty()) {  // no candidates returned by fleet finder
                    if (isServerError) {
                        view.showRequestErrorDialog();
                    } else {
                        view.showNoFleetsFoundDialog();
                    }
                } else {  // at least one candidate available
                    // When the model lists fleet IDs, only those fleets are offered. One match
                    // skips selection and goes straight to confirmation.
                    if (((MapViewModel) getModel()).getFleetIds().size() > 0) { // fleet IDs were specified
                        List<PFleetCandidate> filteredCandidates = getMatchingFleetCandidates(candidates);
                        if (filteredCandidates.isEmpty()) {
                            view.showNoFleetsFoundDialog();
                        } else if (filteredCandidates.size() == 1) {
                            // only one fleet matches the IDs and the fleet was able to serve request
                            setBookingForConfirmation(booking, filteredCandidates.get(0));
                        } else {
                            // more than matching one fleet, show selection
                            showSelection(new ArrayList<>(filteredCandidates), booking);
                        }
                    } else if (candidates.size() == 1) {
                        // single candidate is returned from fleet finder
                        setBookingForConfirmation(booking, (PFleetCandidate) candidates.toArray()[0]);
                    } else if (appState.getPreferredFleetId().intValue() > 0) {
                        // A preferred fleet ID above 0 that is among the candidates skips
                        // selection. Otherwise all candidates are shown.
                        for (PFleetCandidate candidate : candidates) {
                            if (candidate.getFleet().getFleetId() == appState.getPreferredFleetId().intValue()) {
                                setBookingForConfirmation(booking, candidate);
                                return;
                            }
                        }
                        showSelection(new ArrayList<>(candidates), booking);
                    } else {
                        // more than one candidate returned without preferred fleet
                        showSelection(new ArrayList<>(candidates), booking);
                    }
                }
            }

            @Override
            public void onError() {
                Timber.i("Get servicable fleets: failure");
                view.dismissProgressDialog();
                view.indicateError();
            }

            @Override
            public void invalidPickup() {
                Timber.i("Get servicable fleets: invalid pickup");
                view.dismissProgressDialog();
                view.indicateInvalidPickup();
            }
        });
    }

    private void showSelection(List<PFleetCandidate> candidates, PBooking booking) {
        // sort the fleet candidates by fare in ascending order
        Collections.sort(candidates, (first, second) -> {
            // Ascending by fare, with a fare of 0 sorted after other fares. Example: fares 1200, 0, 800 give
            // 800, 1200, 0. A missing estimate is sorted after all fares.
            if (first.getFareEstimate() != null && second.getFareEstimate() != null) {
                // A fare estimate with the value of 0 is put after the other fares.
                if ((first.getFareEstimate().getFareEstimate() == 0) != (second.getFareEstimate().getFareEstimate() == 0)) {
                    return first.getFareEstimate().getFareEstimate() == 0 ? 1 : -1;
                } else {
                    return Integer.compare(first.getFareEstimate().getFareEstimate(), second.getFareEstimate().getFareEstimate());
                }
            } else {
                return Boolean.compare(first.getFareEstimate() == null, second.getFareEstimate() == null);
            }
        });

        ((MapViewModel) getModel()).setFleetCandidates(new ArrayList<>(candidates));
        // Must follow setFleetCandidates. The resulting phone_booking event then finds candidates
        // present and derives FLEET_SELECT without a new lookup.
        getModel().setPhoneBooking(booking);
        view.expandSlide();
    }

    /**
     * Filter the candidates to those whose fleet ID is among the model's fleet IDs, in the order of those IDs
     *
     * @param candidates the set of candidates returned from fleet finder
     * @return the matching candidates
     */
    private List<PFleetCandidate> getMatchingFleetCandidates(Set<PFleetCandidate> candidates) {
        // Output follows the order of the model's IDs, not the set. IDs with no candidate are
        // skipped. Example: IDs [7, 3] with fleets {3, 5, 7} give [7, 3].
        List<PFleetCandidate> filteredCandidates = new ArrayList<>();
        for (int id : ((MapViewModel) getModel()).getFleetIds()) {
            for (PFleetCandidate candidate : candidates) {
                if (candidate.getFleet().getFleetId() == id) {
                    filteredCandidates.add(candidate);
                    break;
                }
            }
        }
        return filteredCandidates;
    }

    /**
     * Determine if the booking is a valid booking.
     * If it is, the booking is set as the proposed booking (which opens up the booking confirm window),
     * else, displays an error with the underlying cause and clears the fleet candidates.
     *
     * @param booking       the booking to be confirmed
     * @param fleetCandidate the fleet candidate of the booking to be confirmed
     */
    public void setBookingForConfirmation(PBooking booking, PFleetCandidate fleetCandidate) {
        // A code with no matching eligibility yields null, which is shown with the generic unknown
        // reason.
        BookingEligibility eligibility =
                BookingEligibility.getBookingEligibility(fleetCandidate.getBookingEligibilityCode());

        if (eligibility == BookingEligibility.ValidBooking) {
            // The proposed booking takes priority over the phone booking, so the state becomes
            // CONFIRM_BOOKING.
            getModel().setProposedBooking(new ProposedBooking(booking, fleetCandidate));
            view.expandSlide();
        } else {
            int reason = R.string.booking_eligibility_unknown;
            if (eligibility != null) {
                switch (eligibility) {
                    case CallerBlockedFromRalraTia:
                        reason = R.string.booking_eligibility_caller_blocked_from_ralratia;
                        break;
                    case PickupLocationNotServicedByFleet:
                        reason = R.string.booking_eligibility_pickup_location_not_serviced;
                        break;
                    case PassengerNumberExceedsSupportedPassengers:
                        reason = R.string.booking_eligibility_too_many_passengers;
                        break;
                    case VehicleTypeNotSupported:
                        reason = R.string.booking_eligibility_vehicle_type_not_supported;
                        break;
                    case BookingTimeNotSupported:
                        reason = R.string.booking_eligibility_pickup_time_not_supported;
                        break;
                }
            }
            // Clearing the candidates afterwards removes FLEET_SELECT, so the panel hides unless a
            // booking is active. The phone booking stays set.
            view.indicateIneligible(reason);
            ((MapViewModel) getModel()).setFleetCandidates(null);
        }
    }
}
