/*
 * Declares card and payment handling. It covers the stored card list with its update and card
 * added listeners, payment authorisation, and scanned card details. It also takes in the
 * authorisation and charge status responses that arrive as messages, and saves or removes cards
 * through the Stripe Card model. Each outcome goes back to a caller through the listener interface
 * declared beside its method.
 */
package com.ralratia.lib.core.payment;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetails;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.stripe.android.model.Card;

import java.util.List;

public interface PaymentManagerInterface {

    List<PCreditCardDetails> getCards();

    void checkForUpdate();

    interface UpdateListener {
        void cardListUpdated(List<PCreditCardDetails> cards);
    }
    void addUpdateListener(UpdateListener listener);
    void removeUpdateListener(UpdateListener listener);

    boolean paymentPending(long maxAgeMillis);

    interface CardAddedListener {
        void cardAddedOrRemoved(List<PCreditCardDetails> cards);
    }
    void addCardAddedListener(CardAddedListener listener);

    /**
     * AuthorisationListener keeps comms failures apart from errors that carry a message.
     */
    void sendPaymentAuthorisation(PaymentDetails paymentDetails,
                                  PCreditCardDetails selectedCard,
                                  boolean rememberCardForTrip,
                                  AuthorisationListener listener);

    interface AuthorisationListener {
        void success();
        void commsError();
        void error(String error);
    }

    void setMessageManager(MessageManagerInterface messageManager);

    ScannedCardDetails getScannedCardDetails();
    /**
     * Expiry arrives twice here, once as an expiryDate string and once as separate month and year
     * ints.
     */
    void scannedCardDetailsReceived(String cardNumber, String expiryDate, int expiryMonth, int expiryYear, String cvc);
    void clearScannedCardDetails();

    void setPaymentAuthResponseListener(PaymentAuthResponseListener listener);

    interface PaymentAuthResponseListener {
        void paymentAuthorisationResponseReceived(PPaymentAuthorisationResponse response);
    }
    void firePaymentAuthListener();
    /**
     * Both response handlers, this one and paymentChargeStatusResponseReceived, take a
     * MessageProcessedListener from the message handler layer.
     */
    void paymentAuthorisationResponseReceived(PPaymentAuthorisationResponse response, MessageHandlerInterface.MessageProcessedListener listener);

    void setPaymentChargeStatusListener(PaymentChargeStatusListener listener);

    interface PaymentChargeStatusListener {
        void paymentChargeStatusReceived(PPaymentChargeStatusResponse response);
    }
    boolean authResponseMatchesChargeStatus();
    PPaymentAuthorisationResponse getPendingPaymentAuthorisationResponse();
    void paymentChargeStatusResponseReceived(PPaymentChargeStatusResponse response, MessageHandlerInterface.MessageProcessedListener listener);

    /**
     * expiryMonth is a String here, unlike the int taken by scannedCardDetailsReceived;
     * saveCountry is AU or NZ.
     */
    void saveCard(Card card,
                  String cardAlias,
                  String cardHolder,
                  String expiryMonth,
                  Country saveCountry,
                  CardSaveListener listener);

    /**
     * Save failures are split into network, storage, internal, duplicate and Stripe cases; only
     * the Stripe case carries a message.
     */
    interface CardSaveListener {
        void onSuccess();
        void onNetworkError();
        void onStorageError();
        void onInternalError();
        void onDuplicate();
        void onStripeError(String errorMessage);
    }
    void removeCard(PCreditCardDetails card, CardRemoveListener listener);
    interface CardRemoveListener {
        void onSuccess();
        void onError();
    }

    enum Country {
        AU("Australia"),
        NZ("New Zealand");

        String value;
        Country(String value){ this.value = value; }

        public String getCountryName(){
            return this.value;
        }

        /**
         * Matches the display name exactly and with case counted, so "Australia" gives AU, but
         * "australia", an unknown name or null gives null.
         */
        public static Country fromName(String name) {
            if (name == null) return null;
            for(Country me: Country.values()) {
                if (name.equals(me.getCountryName())) return me;
            }
            return null;
        }
    }

}
