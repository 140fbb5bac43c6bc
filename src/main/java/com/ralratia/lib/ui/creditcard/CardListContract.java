/*
 * Pairs the card list screen's view callbacks with its presenter, both bound to
 * CreditCardListModel. The presenter hands the view a card list or an error, and the view sends a
 * removal request back through cardRemoveAction.
 */
package com.ralratia.lib.ui.creditcard;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

import java.util.List;

public interface CardListContract {
    interface View extends BaseView<CreditCardListModel> {

        void displayCardList(List<PCreditCardDetails> cards);

        void informCardRemoveError();

        void informCardListRetrievalError();
    }

    abstract class Presenter extends BasePresenter<CreditCardListModel> {

        public Presenter(CreditCardListModel model) {
            super(model);
        }

        abstract void cardRemoveAction(PCreditCardDetails card);

    }
}
