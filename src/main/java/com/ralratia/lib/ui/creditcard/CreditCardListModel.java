/*
 * Holds the latest card list pushed by the payment manager. Each replacement is broadcast under
 * EVENT_CARD_LIST with the old and new lists, to listeners registered on the model. The list
 * starts empty, so readers get an empty list rather than null until the first update.
 */
package com.ralratia.lib.ui.creditcard;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.base.PresenterModel;

import java.util.ArrayList;
import java.util.List;

public class CreditCardListModel extends PresenterModel implements PaymentManagerInterface.UpdateListener {
    public static final String EVENT_CARD_LIST = "card_list";
    private List<PCreditCardDetails> cards = new ArrayList<>();

    public List<PCreditCardDetails> getCards() {
        return cards;
    }

    private void setCards(List<PCreditCardDetails> cards) {
        List<PCreditCardDetails> previousValue = this.cards;
        this.cards = cards;
        broadcast(EVENT_CARD_LIST, previousValue, cards);
    }

    @Override
    public void cardListUpdated(List<PCreditCardDetails> newValue) {
        setCards(newValue);
    }
}
