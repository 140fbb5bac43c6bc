/*
 * Holds the payment screen's state that the fragment and its presenter share. The setters for the
 * request, the charge status and the card list each broadcast a named event with the old and the
 * new value. The selected card and the wait start change without any broadcast. startWaitTime and
 * WAIT_TIME_MS together decide when the wait for the charge result has run out.
 */
package com.ralratia.lib.ui.payment;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.ui.base.PresenterModel;

import java.util.List;

/**
 * State of the payment authorisation screen: the driver's payment request, the charge status that
 * answers it, the passenger's cards and the one chosen, and when the wait for the charge began.
 */
public class BookingPaymentModel extends PresenterModel {
    /**
     * Names passed to broadcast, one for each field whose setter announces its changes.
     */
    public static final String EVENT_PAYMENT_AUTH = "payment_auth";
    public static final String EVENT_PAYMENT_CHARGE_STATUS = "payment_charge_status";
    public static final String EVENT_CARD_LIST = "card_list";
    /**
     * How long to wait for the charge status after the authorisation is sent.
     */
    public static final long WAIT_TIME_MS = 10000L;

    private PPaymentAuthorisationResponse paymentAuthorisationResponse;
    private PPaymentChargeStatusResponse paymentChargeStatusResponse;
    private List<PCreditCardDetails> cardsList;
    private PCreditCardDetails selectedCard;
    /**
     * Compared against System.currentTimeMillis, so it must be set from that same clock.
     */
    private long startWaitTime;

    public PPaymentAuthorisationResponse getPaymentAuthorisationResponse() {
        return paymentAuthorisationResponse;
    }

    public void setPaymentAuthorisationResponse(PPaymentAuthorisationResponse response) {
        PPaymentAuthorisationResponse old = paymentAuthorisationResponse;
        paymentAuthorisationResponse = response;
        // The old value is captured before the assignment so the broadcast carries both. Setting
        // the same value again still broadcasts.
        broadcast(EVENT_PAYMENT_AUTH, old, response);
    }

    public PPaymentChargeStatusResponse getPaymentChargeStatusResponse() {
        return paymentChargeStatusResponse;
    }

    public void setPaymentChargeStatusResponse(PPaymentChargeStatusResponse response) {
        PPaymentChargeStatusResponse old = paymentChargeStatusResponse;
        paymentChargeStatusResponse = response;
        broadcast(EVENT_PAYMENT_CHARGE_STATUS, old, response);
    }

    public List<PCreditCardDetails> getCardsList() {
        return cardsList;
    }

    public void setCardsList(List<PCreditCardDetails> cardsList) {
        List<PCreditCardDetails> old = this.cardsList;
        this.cardsList = cardsList;
        broadcast(EVENT_CARD_LIST, old, cardsList);
    }

    public PCreditCardDetails getSelectedCard() {
        return selectedCard;
    }

    public void setSelectedCard(PCreditCardDetails selectedCard) {
        // Unlike the setters above, this one broadcasts nothing.
        this.selectedCard = selectedCard;
    }

    public long getStartWaitTime() {
        return startWaitTime;
    }

    /**
     * 0 means no authorisation is waiting for its charge status.
     */
    public void setStartWaitTime(long startWaitTime) {
        this.startWaitTime = startWaitTime;
    }

    /**
     * False while startWaitTime is 0 or less. Otherwise it turns true WAIT_TIME_MS after the
     * start, e.g. a start at 1,000,000 ms has expired at 1,010,000 ms or later.
     */
    public boolean waitTimeExpired() {
        return startWaitTime > 0 && System.currentTimeMillis() - startWaitTime >= WAIT_TIME_MS;
    }
}
