/*
 * Caches the saved card list from the data store and tells listeners each time it is reloaded,
 * including after a card is added or removed. Card saving checks the cached list for a duplicate,
 * then registers through CreditCardDetailsRegisterTask and reloads on success. Authorisation
 * requests and charge statuses arrive through the two Received methods, are held in fields and are
 * forwarded to one listener each. paymentPending and authResponseMatchesChargeStatus test what is
 * held, and checkForUpdate fetches the inbox only once setMessageManager has supplied a message
 * manager.
 */
package com.ralratia.lib.payment;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.payments.AuthorisationType;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetails;
import com.ralratia.lib.async.CreditCardDetailsRegisterTask;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.async.PaymentAuthoriseTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.core.payment.ScannedCardDetails;
import com.stripe.android.model.Card;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Keeps the saved cards from the data store, registers and removes cards, sends payment
 * authorisations, and holds the latest authorisation request and charge status from the inbox.
 */
public class PaymentManager implements PaymentManagerInterface {

    /**
     * The texts CreditCardDetailsRegisterTask reports for a missing network and a failed store.
     */
    private static final String ERROR_NO_CONNECTION = "No connection to server";
    /**
     * saveCard treats this text and ERROR_NO_CONNECTION as a network error; matching is by exact
     * equality, so any other text falls through to onStripeError.
     */
    private static final String ERROR_COMMUNICATION = "Communication error";
    private static final String ERROR_STORAGE = "Error saving card details to your device";

    private final AppStateInterface appState;
    /**
     * Not final: setDatastore swaps it and reloads the cards from the new store.
     */
    private DataStoreInterface dataStore;
    private MessageManagerInterface messageManager;
    /**
     * Replaced as a whole on each load and never null, since a null result becomes an empty list;
     * getCards hands out this same list.
     */
    private List<PCreditCardDetails> cards = new ArrayList<>();
    /**
     * A set holds a listener once, however often it is added.
     */
    private final Set<UpdateListener> updateListeners = new HashSet<>();
    private final Set<CardAddedListener> cardAddedListeners = new HashSet<>();
    /**
     * Only one listener of each kind is held; setting one replaces the last.
     */
    private PaymentAuthResponseListener paymentAuthResponseListener;
    private PaymentChargeStatusListener paymentChargeStatusListener;
    /**
     * The latest authorisation request from the inbox, or null once cleared; paymentPending and
     * firePaymentAuthListener read it.
     */
    private PPaymentAuthorisationResponse pendingAuthResponse;
    private PPaymentChargeStatusResponse chargeStatusResponse;
    private ScannedCardDetails scannedCardDetails;

    public PaymentManager(AppStateInterface appState, DataStoreInterface dataStore) {
        this.appState = appState;
        // setDatastore starts the first load, so cards stays empty until the store's onComplete
        // runs.
        setDatastore(dataStore);
    }

    /**
     * A new data store belongs to another user, so the card list is read again from it.
     */
    public void setDatastore(DataStoreInterface dataStore) {
        this.dataStore = dataStore;
        loadCards(null);
    }

    private void loadCards(Runnable done) {
        dataStore.getCreditCards(new DataStoreInterface.RequestListener<List<PCreditCardDetails>>() {
            @Override
            public void onComplete(List<PCreditCardDetails> result) {
                cards = result != null ? result : new ArrayList<>();
                // Iterating a copy lets a listener add or remove itself during the callback
                // without a ConcurrentModificationException.
                for (UpdateListener listener : new ArrayList<>(updateListeners)) {
                    listener.cardListUpdated(cards);
                }
                // done runs after the update listeners, when cards already holds the new list.
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onException(DataStoreException exception) {
                // The old list stays and done is not run, so a failed reload after a change
                // notifies no CardAddedListener.
                Timber.e(exception, "Unable to load cards");
            }
        });
    }

    private void cardsChanged() {
        // Card-added listeners get the list as reloaded after the change, not the list from before
        // it.
        loadCards(() -> {
            for (CardAddedListener listener : new ArrayList<>(cardAddedListeners)) {
                listener.cardAddedOrRemoved(cards);
            }
        });
    }

    @Override
    public List<PCreditCardDetails> getCards() {
        return cards;
    }

    /**
     * Reads the cards again and fetches the inbox, where authorisation and charge results arrive.
     */
    @Override
    public void checkForUpdate() {
        loadCards(null);
        if (messageManager != null) {
            messageManager.fetchUnreadMessages();
        }
    }

    @Override
    public void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    @Override
    public void removeUpdateListener(UpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Callers pass a booking id: true while an unpaid, unexpired authorisation request for that
     * booking is held.
     */
    @Override
    public boolean paymentPending(long bookingId) {
        // Reading the field once makes every check below use the same response even if the field
        // is replaced meanwhile.
        PPaymentAuthorisationResponse response = pendingAuthResponse;
        // A null expiry counts as unexpired; otherwise it is compared with the clock in epoch
        // milliseconds. Example: booking 42, not paid, expiry one minute ahead gives true for 42
        // and false for any other id.
        return response != null && response.getPaymentDetails() != null
                && response.getPaymentDetails().getBookingId() == bookingId
                && !response.getPaymentDetails().isPaid()
                && (response.getExpiryTime() == null || response.getExpiryTime() > System.currentTimeMillis());
    }

    @Override
    public void addCardAddedListener(CardAddedListener listener) {
        cardAddedListeners.add(listener);
    }

    /**
     * authorise false sends the request back as not authorised, which rejects it. The chosen card
     * is named in the payment details.
     */
    @Override
    public void sendPaymentAuthorisation(PaymentDetails paymentDetails, PCreditCardDetails selectedCard,
                                         boolean authorise, AuthorisationListener listener) {
        // InApp marks the request authorised; Unchecked is what a refusal sends.
        paymentDetails.setAuthorisation(authorise ? AuthorisationType.InApp : AuthorisationType.Unchecked);
        // With no card chosen, whatever card fields paymentDetails already holds are sent
        // unchanged.
        if (selectedCard != null) {
            paymentDetails.setLast4(selectedCard.getLast4());
            paymentDetails.setBrand(selectedCard.getBrand());
            paymentDetails.setCountry(selectedCard.getCountry());
            paymentDetails.setTest(selectedCard.getIsTest());
        }
        // The task runs on the thread pool, and its three outcomes map one to one onto the
        // caller's listener.
        new PaymentAuthoriseTask(appState.getPaymentAuthorisationUrl(), appState.getServerRequestToken(),
                appState.getDeviceId(), appState.getPackageName(), paymentDetails, appState.getNetworkLayer(),
                new PaymentAuthoriseTask.Listener() {
                    @Override
                    public void onServerCommsError() {
                        listener.commsError();
                    }

                    @Override
                    public void onAuthError(String errMsg) {
                        listener.error(errMsg);
                    }

                    @Override
                    public void onSuccess() {
                        listener.success();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setMessageManager(MessageManagerInterface messageManager) {
        this.messageManager = messageManager;
    }

    @Override
    public ScannedCardDetails getScannedCardDetails() {
        return scannedCardDetails;
    }

    /**
     * The scanner gives no card holder name, so none is kept.
     */
    @Override
    public void scannedCardDetailsReceived(String cardNumber, String expiryDate, int expiryMonth, int expiryYear, String cvc) {
        // Only the integer month and year are kept; the expiryDate string is dropped.
        scannedCardDetails = new ScannedCardDetails(cardNumber, null, expiryMonth, expiryYear, cvc);
    }

    @Override
    public void clearScannedCardDetails() {
        scannedCardDetails = null;
    }

    @Override
    public void setPaymentAuthResponseListener(PaymentAuthResponseListener listener) {
        this.paymentAuthResponseListener = listener;
    }

    /**
     * Shows the held authorisation request again, e.g. once the booking has completed.
     */
    @Override
    public void firePaymentAuthListener() {
        // Nothing happens unless both are set, and the response stays held, so a later call can
        // still show it.
        if (pendingAuthResponse != null && paymentAuthResponseListener != null) {
            paymentAuthResponseListener.paymentAuthorisationResponseReceived(pendingAuthResponse);
        }
    }

    /**
     * null clears the held request. The inbox passes its listener; the screens pass none.
     */
    @Override
    public void paymentAuthorisationResponseReceived(PPaymentAuthorisationResponse response, MessageHandlerInterface.MessageProcessedListener listener) {
        // Stored before firing, so the listener and getPendingPaymentAuthorisationResponse both
        // see the new value. A null response fires nothing, so the listener is not told of the
        // clearing.
        pendingAuthResponse = response;
        firePaymentAuthListener();
        // The inbox is told the message was handled whether or not a screen listener was set.
        if (listener != null) {
            listener.processingSuccessful();
        }
    }

    @Override
    public void setPaymentChargeStatusListener(PaymentChargeStatusListener listener) {
        this.paymentChargeStatusListener = listener;
    }

    /**
     * True when the held charge status is for the booking of the held authorisation request.
     */
    @Override
    public boolean authResponseMatchesChargeStatus() {
        // Booking id and fleet id must both agree. Example: a request for booking 42 in fleet 7
        // and a status for booking 42 in fleet 7 give true; the same booking in fleet 8 gives
        // false.
        return pendingAuthResponse != null && chargeStatusResponse != null
                && pendingAuthResponse.getPaymentDetails() != null && chargeStatusResponse.getPaymentDetails() != null
                && pendingAuthResponse.getPaymentDetails().getBookingId() == chargeStatusResponse.getPaymentDetails().getBookingId()
                && pendingAuthResponse.getPaymentDetails().getFleetId() == chargeStatusResponse.getPaymentDetails().getFleetId();
    }

    @Override
    public PPaymentAuthorisationResponse getPendingPaymentAuthorisationResponse() {
        return pendingAuthResponse;
    }

    /**
     * A charge status is stored with the booking's payment details; null clears the held one.
     */
    @Override
    public void paymentChargeStatusResponseReceived(PPaymentChargeStatusResponse response, MessageHandlerInterface.MessageProcessedListener listener) {
        // Kept even when null, but only a non-null status is written to the store and forwarded.
        chargeStatusResponse = response;
        if (response != null) {
            dataStore.addPaymentDetails(response);
            if (paymentChargeStatusListener != null) {
                paymentChargeStatusListener.paymentChargeStatusReceived(response);
            }
        }
        // processingSuccessful is called for a null status too.
        if (listener != null) {
            listener.processingSuccessful();
        }
    }

    /**
     * Registers the card with the server, which answers with its stored details; the card holder
     * name goes with it, and the email and phone number only into the log.
     */
    @Override
    public void saveCard(Card card, String name, String email, String phoneNumber, Country saveCountry, CardSaveListener listener) {
        Timber.i("Saving card for %s, %s", email, phoneNumber);
        // An invalid card ends here with onStripeError(null) and no server call.
        if (!card.validateCard()) {
            listener.onStripeError(null);
            return;
        }
        Set<String> fingerprints = new HashSet<>();
        // A card counts as a duplicate when its last 4 digits, brand, and expiry month and year
        // all equal a saved card's, so the same number with a new expiry year is not one. A match
        // returns at once, so when the task starts the set holds every saved card's fingerprint.
        for (PCreditCardDetails saved : cards) {
            if (card.getLast4().equals(saved.getLast4()) && card.getBrand().equals(saved.getBrand())
                    && card.getExpMonth() == saved.getExpMonth() && card.getExpYear() == saved.getExpYear()) {
                listener.onDuplicate();
                return;
            }
            fingerprints.add(saved.getFingerprint());
        }
        PCreditCardDetails details = new PCreditCardDetails();
        details.setLast4(card.getLast4());
        details.setBrand(card.getBrand());
        details.setExpMonth(card.getExpMonth());
        details.setExpYear(card.getExpYear());
        details.setName(name);
        // The country is kept as its enum constant name, or null when none is given.
        details.setCountry(saveCountry != null ? saveCountry.name() : null);
        // Any environment other than PROD marks the card as a test card.
        details.setIsTest(appState.getEnvironment() != Environment.PROD);
        new CreditCardDetailsRegisterTask(appState, details, dataStore, fingerprints, new CreditCardDetailsRegisterTask.Listener() {
            @Override
            public void onSuccess() {
                // The reload starts before onSuccess, and card-added listeners hear of the new
                // card only when the store answers, which may come after onSuccess.
                cardsChanged();
                listener.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                // Both network texts go to onNetworkError, the storage text goes to
                // onStorageError, and any other message, null included, goes to onStripeError.
                if (ERROR_NO_CONNECTION.equals(errorMessage) || ERROR_COMMUNICATION.equals(errorMessage)) {
                    listener.onNetworkError();
                } else if (ERROR_STORAGE.equals(errorMessage)) {
                    listener.onStorageError();
                } else {
                    listener.onStripeError(errorMessage);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The card is removed from this device's store by its fingerprint.
     */
    @Override
    public void removeCard(PCreditCardDetails card, CardRemoveListener listener) {
        dataStore.removeCreditCard(card.getFingerprint(), new DataStoreInterface.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                // The Boolean result is not checked, so any completion counts as success and
                // reloads the list.
                cardsChanged();
                listener.onSuccess();
            }

            @Override
            public void onException(DataStoreException exception) {
                Timber.e(exception, "Unable to remove card");
                listener.onError();
            }
        });
    }
}
