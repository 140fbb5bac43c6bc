/*
 * Presenter for the card-registration screen. On attach it decides whether the view shows a
 * country selector, fills in the user's name, and fills in any card details scanned earlier. Saves
 * are forwarded to the payment manager, and one shared listener turns each save outcome into one
 * view call. selectedCountry is the state the view reads back: branded apps set it once on attach,
 * and other apps set it through onCountryNameSelected, so it stays null until the user picks a
 * country.
 */
package com.ralratia.lib.ui.creditcard;

import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface.CardSaveListener;
import com.ralratia.lib.core.payment.PaymentManagerInterface.Country;
import com.ralratia.lib.core.payment.ScannedCardDetails;
import com.stripe.android.model.Card;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RegisterCardPresenter extends RegisterCardContract.Presenter {
    private RegisterCardContract.View view;
    private AppStateInterface appState;
    private User user;
    private PaymentManagerInterface paymentManager;
    private ProblemReportInterface problemReporter;
    private Country selectedCountry;
    /**
     * Holds Country enum constant names, because each one is passed to Country.valueOf; an entry
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private String[] countries;

    /**
     * Created once and passed to every save, so each result reaches the view field of this
     * presenter.
     */
    private CardSaveListener cardSaveListener = new CardSaveListener() {
        @Override
        public void onSuccess() {
            view.informSaveSuccess();
        }

        @Override
        public void onDuplicate() {
            view.informSaveDuplicate();
        }

        @Override
        public void onStripeError(String message) {
            view.informStripeError(message);
        }

        @Override
        public void onInternalError() {
            view.informInternalError();
        }

        @Override
        public void onStorageError() {
            view.informStorageError();
        }

        @Override
        public void onNetworkError() {
            view.informNetworkError();
        }
    };

    public RegisterCardPresenter(RegisterCardContract.View view, AppStateInterface appState, User user,
            PaymentManagerInterface paymentManager, ProblemReportInterface problemReporter, CreditCardListModel model,
            String[] countries) {
        super(model);
        this.view = view;
        this.appState = appState;
        this.user = user;
        this.paymentManager = paymentManager;
        this.problemReporter = problemReporter;
        this.countries = countries;
    }

    @Override
    List<String> getCountries() {
        // Keeps the order of the configured names; an empty array gives an empty list.
        List<String> names = new ArrayList<>();
        for (String countryName : countries) {
            names.add(Country.valueOf(countryName).getCountryName());
        }
        return names;
    }

    @Override
    void saveCard(Card scannedCard, String scannedCardName, Country country) {
        // Email and phone number are read from the user at the moment of saving, not when the
        // presenter is created.
        paymentManager.saveCard(scannedCard, scannedCardName, user.getEmail(), user.getPhoneNumber(), country,
                cardSaveListener);
    }

    @Override
    Country getSelectedCountry() {
        // Null for a non-branded app until a country name has been selected.
        return selectedCountry;
    }

    @Override
    void onCountryNameSelected(String countryName) {
        // Branded apps keep the country fixed in onViewAttached, so selections from the view are
        // ignored.
        if (appState.isBrandedApp()) {
            return;
        } else {
            // Maps the display name shown in the selector back to its Country constant.
            selectedCountry = Country.fromName(countryName);
        }
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        if (appState.isBrandedApp()) {
            // Branded apps use their single configured country; without exactly one,
            // report the problem and fall back to the app's country code
            if (countries.length != 1) {
                problemReporter.sendProblemReport(
                        "TEST ONLY Branded app deployed without credit card country specified",
                        new IllegalStateException("Branded app without country specified!"), new Date());
                // getCountryCode must return an exact Country constant name, since valueOf is
                // case-sensitive and throws when nothing matches.
                selectedCountry = Country.valueOf(appState.getCountryCode());
            } else {
                selectedCountry = Country.valueOf(countries[0]);
            }
            view.hideCountrySelector();
        } else {
            view.showCountrySelector();
        }
        view.setNameText(user.getDisplayName());
        // Scanned details are used once: they are cleared after populating the view, so a later
        // attach does not refill the form.
        ScannedCardDetails scannedCardDetails = paymentManager.getScannedCardDetails();
        if (scannedCardDetails != null) {
            view.populateCardData(
                    scannedCardDetails.number,
                    scannedCardDetails.name,
                    scannedCardDetails.expMonth,
                    scannedCardDetails.expYear,
                    scannedCardDetails.ccv
            );
            paymentManager.clearScannedCardDetails();
        }
    }

    @Override
    public void onViewDetached() {

    }
}
