/*
 * Holds the booking and its pending payment authorisation for the summary presenter. Setting the
 * authorisation broadcasts EVENT_AUTH_RESPONSE, so listeners learn of the change.
 */
package com.ralratia.lib.ui.summary;

import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.base.PresenterModel;

/**
 * The finished booking the trip summary shows, and the payment request still pending for it.
 */
public class SummaryModel extends PresenterModel {
    public static final String EVENT_AUTH_RESPONSE = "auth_response";

    private Booking booking;
    private PPaymentAuthorisationResponse paymentAuthorisationResponse;

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public PPaymentAuthorisationResponse getPaymentAuthorisationResponse() {
        return paymentAuthorisationResponse;
    }

    public void setPaymentAuthorisationResponse(PPaymentAuthorisationResponse response) {
        // The old value is kept so the broadcast carries both old and new. The broadcast call runs
        // on every set.
        PPaymentAuthorisationResponse old = paymentAuthorisationResponse;
        paymentAuthorisationResponse = response;
        broadcast(EVENT_AUTH_RESPONSE, old, response);
    }
}
