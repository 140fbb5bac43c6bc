/*
 * Connects the card list screen to the shared model and the payment manager. While attached, it
 * listens for card list changes on the model and redraws the view from the model's current list.
 * It also draws once on attach, so the view does not wait for the next change. Removal is handed
 * to the payment manager: success needs no action here, and only a failure is reported to the
 * view.
 */
package com.ralratia.lib.ui.creditcard;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.core.payment.PaymentManagerInterface;

import java.beans.PropertyChangeListener;

public class CreditCardListPresenter extends CardListContract.Presenter {

    private CardListContract.View view;
    private PaymentManagerInterface paymentManager;

    /**
     * Ignores the event's old and new values and rereads the model instead.
     */
    private PropertyChangeListener cardListListener = event -> {
        view.displayCardList(getModel().getCards());
    };

    public CreditCardListPresenter(CardListContract.View view,
                                   PaymentManagerInterface paymentManager,
                                   CreditCardListModel model) {
        super(model);
        this.view = view;
        this.paymentManager = paymentManager;
    }

    @Override
    public void onViewDetached() {
        // The matching removeListener stops the model from calling a paused view.
        getModel().removeListener(CreditCardListModel.EVENT_CARD_LIST, cardListListener);
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        getModel().addListener(CreditCardListModel.EVENT_CARD_LIST, cardListListener);
        view.displayCardList(getModel().getCards());
    }

    @Override
    void cardRemoveAction(PCreditCardDetails card) {
        paymentManager.removeCard(card, new PaymentManagerInterface.CardRemoveListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                view.informCardRemoveError();
            }
        });
    }
}
