/*
 * Screen for adding a card: the user types or scans card details, enters a holder name and picks a
 * country. Pressing save runs Saripaar validation, which uses the annotations on nameText plus two
 * rules added in onCreateView for the card widget and the country spinner. Results go to
 * validationListener. A blocking wait dialog appears when a save starts and is closed by the
 * success or error callbacks, but only while the screen is resumed. The presenter is attached in
 * onResume, detached in onPause and released in onDestroy.
 */
package com.ralratia.lib.ui.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.joanzapata.iconify.widget.IconButton;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.ralratia.lib.R;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.util.ToastUtil;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import io.card.payment.CardIOActivity;

import java.util.List;

public class RegisterCardFragment extends RalraTiaFragment<CreditCardListModel> implements RegisterCardContract.View {

    private Button saveButton;
    private IconButton scanCard;
    private RegisterCardContract.Presenter presenter;
    private IndeterminateBlockingDialog waitDialog;
    private Spinner countrySpinner;
    private ArrayAdapter<String> adapter;
    private Validator validator;

    private CardInputWidget creditCardForm;
    /**
     * Saripaar checks this field on validate(). It must be non-empty and match [a-zA-Z -]+, that
     * is letters, spaces and hyphens.
     */
    @NotEmpty
    @Pattern(regex = "[a-zA-Z -]+")
    private EditText nameText;

    private TextView countryNote;
    private Validator.ValidationListener validationListener = new Validator.ValidationListener() {
        // Runs only after every rule has passed. It reads the card, name and country, then shows
        // the wait dialog before calling saveCard, so the dialog is already up when any result
        // callback tries to dismiss it.
        public void onValidationSucceeded() {
            Card card = creditCardForm.getCard();
            String name = nameText.getText().toString();
            PaymentManagerInterface.Country selectedCountry = presenter.getSelectedCountry();
            waitDialog.show();
            presenter.saveCard(card, name, selectedCountry);
        }

        public void onValidationFailed(List<ValidationError> errors) {
            // Walks the errors from last to first, so the view left focused is the first in the
            // list. Each error shows only its first failed rule's message: on the field for an
            // EditText, or as a long toast for the card widget and the spinner.
            for (int i = errors.size() - 1; i >= 0; i--) {
                ValidationError error = errors.get(i);
                View failedView = error.getView();
                failedView.requestFocus();
                String message = error.getFailedRules().get(0).getMessage(getContext());
                if (failedView instanceof EditText) {
                    ((EditText) failedView).setError(message);
                } else {
                    ToastUtil.makeAndShowToast(getContext(), message, Toast.LENGTH_LONG);
                }
            }
        }
    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CARD_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_card_register);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Country names come from a resource array and are given to the presenter, which returns
        // them through getCountries to fill the spinner.
        String[] creditCardCountries = getContext().getResources().getStringArray(R.array.credit_card_countries);
        presenter = new RegisterCardPresenter(this,
                getAppState(),
                getRalraTiaApplication().getAuthenticationManager().getUser(),
                getRalraTiaApplication().getPaymentManager(),
                getRalraTiaApplication().getProblemReporter(),
                this.getModel(),
                creditCardCountries);

        // Created once here. It is shown on save and dismissed by the result callbacks and by
        // onDestroy.
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_card_save_wait);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_register_card, container, false);

        countrySpinner = view.findViewById(R.id.card_country_selector);
        // The presenter already exists because onCreate runs before onCreateView.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, presenter.getCountries());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        creditCardForm = view.findViewById(R.id.card_credit_form);

        nameText = view.findViewById(R.id.edittext_card_name);
        saveButton = view.findViewById(R.id.button_save_card_details);
        // Pressing save only starts validation; the card is sent from onValidationSucceeded. The
        // validator is assigned further down this method, before any click can reach this lambda.
        saveButton.setOnClickListener(saveView -> validator.validate());
        countryNote = view.findViewById(R.id.register_card_country_note);

        scanCard = view.findViewById(R.id.button_card_scan);
        scanCard.setOnClickListener(view1 -> startScan());

        // Card rule: fails when the widget's getCard returns null or when Stripe's validateCard
        // rejects the card.
        QuickRule<CardInputWidget> cardValidaton = new QuickRule<CardInputWidget>(0) {
            @Override
            public boolean isValid(CardInputWidget value) {
                Card card = value.getCard();
                return card != null && card.validateCard();

            }

            @Override
            public String getMessage(Context context) {
                return getString(R.string.dialog_invalid_credit_card);
            }
        };

        // Country rule: the spinner's selected text must map to a Country through fromName. A name
        // that fromName does not resolve fails.
        QuickRule<Spinner> countryValidation = new QuickRule<Spinner>(0) {
            @Override
            public boolean isValid(Spinner value) {
                String name = (String) value.getSelectedItem();
                return PaymentManagerInterface.Country.fromName(name) != null;
            }

            @Override
            public String getMessage(Context context) {
                return getString(R.string.dialog_invalid_country);
            }
        };

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every position, including the first entry, is sent to the presenter.
                if (adapter.getCount() > 0) {
                    presenter.onCountryNameSelected(adapter.getItem(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // An empty selection is sent as null.
                presenter.onCountryNameSelected(null);
            }
        });
        // The Validator scans this fragment for the annotated nameText. The two put calls add the
        // custom rules for the views that have no annotations.
        validator = new Validator(this);
        validator.setValidationListener(validationListener);

        validator.put(creditCardForm, cardValidaton);
        validator.put(countrySpinner, countryValidation);
        return view;
    }

    @Override
    public void hideCountrySelector() {
        // INVISIBLE keeps the selector's space in the layout, so hiding it does not move the
        // fields below.
        countrySpinner.setVisibility(View.INVISIBLE);
        countryNote.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showCountrySelector() {
        countrySpinner.setVisibility(View.VISIBLE);
        countryNote.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNameText(String cardHolderName) {
        // Fills the name only into an empty field, so a name the user has already typed is kept.
        if (nameText.getText().toString().isEmpty()) {
            nameText.setText(cardHolderName);
        }
    }

    public void startScan() {
        // The scan is started from the host activity, so its result arrives in the activity's
        // onActivityResult under REQUEST_CARD_SCAN, not in this fragment. Expiry and CVV are
        // required; the postal code is not.
        FragmentActivity parent = getActivity();
        Intent scanIntent = new Intent(parent, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // request code for the card scan result
        parent.startActivityForResult(scanIntent, RalraTiaActivity.REQUEST_CARD_SCAN);
    }

    @Override
    public void informSaveSuccess() {
        // When the screen is not resumed, the wait dialog stays up and the screen is not popped.
        if (isResumed()) {
            dismissWaitDialog();
            popFragment();
        }
    }

    public void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void informInternalError() {
        this.createNeutralErrorDialog(getString(R.string.dialog_internal_error));
    }

    @Override
    public void informSaveDuplicate() {
        if (isResumed()) {
            dismissWaitDialog();
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_card_save_duplicate)
                    .setNeutralButton(R.string.button_ok, (dialog1, which) -> dialog1.dismiss())
                    .create();
            dialog.show();
        }
    }

    @Override
    public void informStorageError() {
        this.createNeutralErrorDialog(getString(R.string.dialog_card_storage_error));
    }

    /**
     * Example: with message "declined", the dialog shows the base error text followed by ".
     * declined". With a null message, only the base text is shown.
     */
    @Override
    public void informStripeError(String message) {
        StringBuilder rawMessage = new StringBuilder(getString(R.string.dialog_card_stripe_error));
        if (message != null) {
            rawMessage.append(". ").append(message);
        }
        this.createNeutralErrorDialog(rawMessage.toString());
    }

    @Override
    public void informNetworkError() {
        this.createNeutralErrorDialog(getString(R.string.dialog_no_internet));
    }

    @Override
    public void populateCardData(String cardNumber, String cardholderName, int expMonth, int expYear, String cvc) {
        // Scanned data can arrive when the views are gone, so the isAlive check guards these
        // writes. Unlike setNameText, this replaces any name already typed.
        if (isAlive()) {
            creditCardForm.setCardNumber(cardNumber);
            creditCardForm.setCvcCode(cvc);
            creditCardForm.setExpiryDate(expMonth, expYear);
            nameText.setText(cardholderName);
        }
    }

    /**
     * Shared by the internal, storage, Stripe and network errors. While resumed, it dismisses the
     * wait dialog and shows a single OK dialog; otherwise it does nothing.
     */
    private void createNeutralErrorDialog(String message) {
        if (isResumed()) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(message)
                    .setNeutralButton(R.string.button_ok, (dialog1, which) -> dialog1.dismiss())
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onViewAttached();
    }

    @Override
    public void onDestroy() {
        // The wait dialog is dismissed first so it is not left showing after the fragment is gone.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        this.presenter.onViewDestroyed();
        super.onDestroy();
    }


}
