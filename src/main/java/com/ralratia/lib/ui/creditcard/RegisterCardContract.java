/*
 * Defines how the add-card screen and its presenter talk, both bound to CreditCardListModel. The
 * view sends a validated card, holder name and country through saveCard, and country picks through
 * onCountryNameSelected. It reads the country list and the current selection back. The presenter
 * answers by showing or hiding the country picker and filling in the name or scanned card data. It
 * also reports success, a duplicate card, or a storage, network, Stripe or internal error.
 */
package com.ralratia.lib.ui.creditcard;

import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;
import com.stripe.android.model.Card;

import java.util.List;

public interface RegisterCardContract {
    interface View extends BaseView<CreditCardListModel> {

        void hideCountrySelector();

        void showCountrySelector();

        void setNameText(String name);

        void informInternalError();

        void informSaveSuccess();

        void informStorageError();

        void informStripeError(String message);

        void informNetworkError();

        void informSaveDuplicate();

        void populateCardData(String cardNumber, String cardholderName, int expMonth, int expYear, String cvc);
    }

    abstract class Presenter extends BasePresenter<CreditCardListModel> {

        public Presenter(CreditCardListModel model) {
            super(model);
        }

        abstract void saveCard(Card card, String name, PaymentManagerInterface.Country Country);

        abstract List<String> getCountries();

        abstract void onCountryNameSelected(String countryName);

        abstract PaymentManagerInterface.Country getSelectedCountry();
    }
}
