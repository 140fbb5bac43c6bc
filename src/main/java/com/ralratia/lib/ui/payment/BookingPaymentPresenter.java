/*
 * Drives the booking payment screen: it listens to the model for authorisation, charge-status and
 * card-list changes, fills the view with the requested fare, tip, fee and total, and sends the
 * passenger's accept or reject back through the payment manager. After waitForChargeStatus records
 * a start time, update() polls through a PeriodicWaitTask until the manager reports a charge
 * status matching the authorisation, then shows the result and clears both responses. The wait
 * task is the only state the presenter keeps beyond its collaborators, and it is cancelled on
 * detach or once a result arrives.
 */
package com.ralratia.lib.ui.payment;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.ralratia.lib.async.PeriodicWaitTask;
import com.ralratia.lib.core.notifications.NotificationInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class BookingPaymentPresenter extends BookingPaymentContract.Presenter{

    /**
     * Cents per dollar; amounts arrive as integer cents and are divided by this for display, e.g.
     * 1250 becomes 12.50.
     */
    private static final double CURRENCY_SCALING = 100;
    /**
     * Non-null only while a polling task is running; startWaitTask checks it to avoid starting a
     * second one, and cancelWait resets it.
     */
    private PeriodicWaitTask periodicWaitTask;

    private BookingPaymentContract.View view;
    private PaymentManagerInterface paymentManager;
    private NotificationInterface notificationHandler;

    /**
     * Authorisation and charge-status changes both re-run update(), which decides between showing
     * the outcome and showing the request.
     */
    private PropertyChangeListener authResponseListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }
    };

    private PropertyChangeListener chargeStatusListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }
    };

    private PropertyChangeListener cardListListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            updateSelectedCard();
        }
    };

    /**
     * Mirrors onViewAttached: removing the listeners and cancelling polling stops callbacks into a
     * view that is gone.
     */
    @Override public void onViewDetached() {
        getModel().removeListener("payment_auth", authResponseListener);
        getModel().removeListener("payment_charge_status", chargeStatusListener);
        getModel().removeListener("card_list", cardListListener);
        cancelWait();
    }

    private void cancelWait() {
        if(periodicWaitTask!=null){
            // Nulling after the cancel lets a later startWaitTask create a fresh task.
            periodicWaitTask.cancel(true);
            periodicWaitTask=null;
        }
    }

    @Override public void onViewAttached() {
        super.onViewAttached();
        // Listeners are added before the card list is set and update() runs, so changes from this
        // point on reach the presenter.
        getModel().addListener("payment_auth", authResponseListener);
        getModel().addListener("payment_charge_status", chargeStatusListener);
        getModel().addListener("card_list", cardListListener);

        ((BookingPaymentModel) getModel()).setCardsList(paymentManager.getCards());
        update();

        //now that we are in a position to handle things, let's clear all notifications
        notificationHandler.clearAll();
    }

    /**
     * Shows the final result when the manager says the charge status answers the current
     * authorisation; otherwise shows the pending request, or pops the screen when there is no
     * unpaid, pending request.
     */
    private void update() {
        if(paymentManager.authResponseMatchesChargeStatus()) {
            PPaymentChargeStatusResponse chargeStatusResponse = getModel().getPaymentChargeStatusResponse();
            cancelWait();
            if(chargeStatusResponse.getPaymentDetails().isPaid()){
                view.onChargeStatusOk();
            }else {
                view.onChargeStatusError(chargeStatusResponse.getPaymentDetails().getProcessingStatus());
            }
            // Resetting the start time and both responses means a later update() no longer sees
            // this payment as answered or awaited.
            getModel().setStartWaitTime(0);
            paymentManager.paymentAuthorisationResponseReceived(null, null);
            paymentManager.paymentChargeStatusResponseReceived(null,null);
        }else { //showing the auth dialog
            PPaymentAuthorisationResponse authResponse = getModel().getPaymentAuthorisationResponse();
            if (authResponse != null && authResponse.getPaymentDetails() != null && !authResponse.getPaymentDetails().isPaid()
                    && paymentManager.paymentPending(authResponse.getPaymentDetails().getBookingId())) {

                view.populateFleetText(authResponse.getFleetName());
                view.populateAbnText(authResponse.getFleetCompanyNumber());
                view.populateVehicleText(authResponse.getVehicleRego());
                view.populateBookingText(authResponse.getPaymentDetails().getBookingId());
                view.populateDriverText(authResponse.getDriverName());

                int fareCents = authResponse.getPaymentDetails().getAmountFare();
                view.populateAmount((double) fareCents/CURRENCY_SCALING);

                int tipCents = authResponse.getPaymentDetails().getAmountTip();
                view.populateTip((double) tipCents/CURRENCY_SCALING);

                // The fee percentage arrives as text; if it cannot be parsed the request is
                // reported as unreadable and the screen is closed rather than showing a wrong
                // total.
                double feePercentage;
                try {
                    feePercentage = Double.parseDouble(authResponse.getPaymentDetails().getRequestedFeePercent());
                }catch (Exception e){
                    view.onErrorMessage("There was an error decoding the payment request. Please ask the driver to send the request again");
                    view.pop();
                    return;
                }

                int feeCents;
                try {
                    // The fee is a percentage of fare plus tip, rounded to cents: fare 2000, tip
                    // 500 and fee "5" give 2500*5/100 = 125, so a fee of 1.25 and a total of
                    // 26.25.
                    feeCents = (int)Math.round(((double)(fareCents+tipCents)*feePercentage)/CURRENCY_SCALING);
                }catch (Exception e){
                    view.onErrorMessage("There was an error decoding the payment request. Please ask the driver to send the request again");
                    view.pop();
                    return;
                }
                view.populateFee((double) feeCents/CURRENCY_SCALING);
                view.populateTotal((double)(fareCents+tipCents+feeCents)/CURRENCY_SCALING);

                if(getModel().waitTimeExpired()){
                    view.onWaitTimeout();
                }else{ //we already have sent an authorisation, lets wait for the result
                    // A positive start time means an authorisation was already sent; polling runs
                    // for what is left of 10 seconds, e.g. 6000 ms when the wait began 4000 ms
                    // ago.
                    if(getModel().getStartWaitTime()>0){
                        long timeLeft = 10000L - (System.currentTimeMillis()-getModel().getStartWaitTime());
                        startWaitTask(timeLeft);
                    }
                }
            }else{
                view.pop();
            }
        }
    }

    /**
     * Pushes the card list to the view and keeps a selection: with no selected card the first card
     * is chosen, otherwise the entry whose fingerprint matches the selected card is highlighted. A
     * null or empty list only updates the list.
     */
    private void updateSelectedCard() {
        List<PCreditCardDetails> cardList =  ((BookingPaymentModel)getModel()).getCardsList();
        view.populateCardsList(cardList);
        if(cardList != null && cardList.size() > 0 ) {
            PCreditCardDetails selectedCard = getModel().getSelectedCard();
            if(selectedCard==null){
                getModel().setSelectedCard(cardList.get(0));
                view.selectCardAtIndex(0);
            }else { //look for this card in the list so we can select it
                int i;
                for(i=0;i<cardList.size();i++){
                    if(cardList.get(i).getFingerprint().equals(getModel().getSelectedCard().getFingerprint())){
                        view.selectCardAtIndex(i);
                    }
                }
            }
        }
    }

    /**
     * Sends an acceptance (true) for the current request with the selected card; the listener maps
     * the three outcomes onto view callbacks.
     */
    @Override void onAuthAction() {
        paymentManager.sendPaymentAuthorisation(
                getModel().getPaymentAuthorisationResponse().getPaymentDetails(),
                getModel().getSelectedCard(), true
                ,new PaymentManagerInterface.AuthorisationListener() {
                    public void success() {
                        view.onAuthSuccess();
                    }
                    public void commsError() {
                        view.onServerCommsError();
                    }
                    public void error(String message) {
                        view.onErrorMessage(message);
                    }
                });
    }

    /**
     * Same call with false; on success the stored authorisation is also cleared so the declined
     * request is not shown again.
     */
    @Override void onRejectAction() {
        paymentManager.sendPaymentAuthorisation(
                getModel().getPaymentAuthorisationResponse().getPaymentDetails(),
                getModel().getSelectedCard(), false
                ,new PaymentManagerInterface.AuthorisationListener() {
                    public void success() {
                        view.onRejectSuccess();
                        paymentManager.paymentAuthorisationResponseReceived(null, null);
                    }
                    public void commsError() {
                        view.onServerCommsError();
                    }
                    public void error(String message) {
                        view.onErrorMessage(message);
                    }
                });
    }

    /**
     * A negative index clears the selection; an index past the end of the list is ignored and
     * keeps the previous card.
     */
    @Override void cardIndexSelected(int index){
        if(index<0) { //none selected
            getModel().setSelectedCard(null);
        }else{
            if(((BookingPaymentModel)getModel()).getCardsList()!=null && ((BookingPaymentModel)getModel()).getCardsList().size()>index) {
                getModel().setSelectedCard(((BookingPaymentModel) getModel()).getCardsList().get(index));
            }
        }
    }

    @Override void tipEnteredAction(String tipString) {

        // Non-numeric text leaves the tip as it was. The value is rounded to whole cents, e.g. 2.5
        // becomes 250.
        try {
            double tipDollars = Double.parseDouble(tipString);
            int tipInCents = (int)Math.round(tipDollars*CURRENCY_SCALING);
            // Writes the tip back into the stored request, then update() recomputes the fee and
            // total from it.
            getModel().getPaymentAuthorisationResponse().getPaymentDetails().setAmountTip(tipInCents);
            update();
        } catch (NumberFormatException e) {
            Timber.e(e, "Failed to parse tip string");
        }
    }

    @Override void tipPercentageChange(String tipPercentage) {
        //Basic logic to update the dollar based on the percentage of the tip
        try {
            // Parsed with the default locale's number format.
            Number tipPercentrageNumber = NumberFormat.getNumberInstance().parse(tipPercentage);

            int fare = getModel().getPaymentAuthorisationResponse().getPaymentDetails().getAmountFare();

            // The fare is in cents and the tip is a percentage, so dividing by 100*100 gives
            // dollars: a fare of 2000 at 15 gives 3.0, shown as "3.00".
            double tipPercentage2DecimalPlaces = (((double)fare)*(tipPercentrageNumber.doubleValue()))/(CURRENCY_SCALING*100);

            DecimalFormat df = new DecimalFormat("0.00");
            String tipDollars = df.format(tipPercentage2DecimalPlaces);

            view.updateTipEntryDollars(tipDollars);

        } catch (ParseException e) {
            Timber.e(e, "Failed to parse tip string");
        }


    }

    @Override void tipDollarChange(String tipDollars) {
        try {

            Number tipDollarsNumber = NumberFormat.getNumberInstance().parse(tipDollars);

            int fare = getModel().getPaymentAuthorisationResponse().getPaymentDetails().getAmountFare();

            // Inverse of tipPercentageChange: 3 dollars on a fare of 2000 cents gives 3*10000/2000
            // = 15, shown as "15" by the 0.# pattern.
            double tipPercentage = ((double)tipDollarsNumber.doubleValue() * CURRENCY_SCALING*100)/fare;

            DecimalFormat df = new DecimalFormat("0.#");
            String tipPercentageRounded = df.format(tipPercentage);

            view.updateTipEntryPercent(tipPercentageRounded);

        } catch (ParseException e) {
            Timber.e(e, "Failed to parse tip string");
        }
    }

    /**
     * Called once an authorisation is under way; stamping the start time lets update() begin
     * polling.
     */
    @Override void waitForChargeStatus() {
        getModel().setStartWaitTime(System.currentTimeMillis());
        update();
    }

    /**
     * Polls the payment manager until a result or the timeout; the guard makes repeated update()
     * calls reuse the running task.
     */
    private void startWaitTask(long timeoutMS) {
        if(periodicWaitTask!=null){ //don't start one when already started
            return;
        }

        if(timeoutMS<=0) {
            view.onWaitTimeout();
            cancelWait();
        }

        periodicWaitTask=new PeriodicWaitTask(timeoutMS,2000,new PeriodicWaitTask.Listener() {
            @Override
            public void interval() {
                // Each tick asks the manager to look for new status; update() cancels this task
                // once a matching charge status is seen.
                paymentManager.checkForUpdate();
            }

            @Override
            public void completed() {
                // A task is cancelled only through cancelWait, which runs when a result arrives or
                // the view detaches, so only an uncancelled run is reported as a timeout.
                if(!periodicWaitTask.isCancelled()){
                    view.onWaitTimeout();
                }
                cancelWait();
            }
        });
        try {
            // Runs on the serial executor; if the executor refuses the task, the wait is treated
            // as timed out.
            periodicWaitTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }catch (RejectedExecutionException re){
            view.onWaitTimeout();
            cancelWait();
        }
    }

    /**
     * The model is handed to the base presenter and read back through getModel(); the other
     * collaborators are kept here.
     */
    public BookingPaymentPresenter(BookingPaymentContract.View view, PaymentManagerInterface paymentManager, NotificationInterface notificationHandler, BookingPaymentModel model) {
        super(model);
        this.view = view;
        this.paymentManager = paymentManager;
        this.notificationHandler = notificationHandler;
    }
}
