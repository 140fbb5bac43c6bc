/*
 * Pairs a booking with the fleet candidate proposed for it, and on construction copies the
 * candidate's fare estimate onto that booking.
 */
package com.ralratia.lib.core.model;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.ralratia.lib.util.FareUtil;

public class ProposedBooking {

    private PBooking booking;
    private PFleetCandidate fleetCandidate;

    public ProposedBooking(PBooking booking, PFleetCandidate fleetCandidate) {
        this.booking = booking;
        this.fleetCandidate = fleetCandidate;
        // The booking must not be null, since both branches write to it. The fare is copied only
        // when a candidate and an estimate exist and the estimate is above zero.
        if (fleetCandidate != null && fleetCandidate.getFareEstimate() != null && fleetCandidate.getFareEstimate().getFareEstimate() > 0) {
            float fare = FareUtil.centsToDollars(fleetCandidate.getFareEstimate().getFareEstimate());
            // Update the booking with the estimate
            booking.setEstimatedFare(fare);
            booking.setFixedFare(fleetCandidate.getFareEstimate().isFixedPrice());
        }
        else {
            // Any other case, including a null candidate or an estimate of zero or less, sets the
            // fare to 0 and not fixed.
            booking.setEstimatedFare(0);
            booking.setFixedFare(false);
        }
    }

    public PBooking getBooking() {
        return booking;
    }

    /**
     * Replacing the booking or the candidate later does not redo the fare copy made in the
     * constructor.
     */
    public void setBooking(PBooking booking) {
        this.booking = booking;
    }

    public PFleetCandidate getFleetCandidate() {
        return fleetCandidate;
    }

    public void setFleetCandidate(PFleetCandidate fleetCandidate) {
        this.fleetCandidate = fleetCandidate;
    }
}
