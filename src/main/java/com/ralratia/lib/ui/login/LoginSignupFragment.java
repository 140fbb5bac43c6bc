/*
 * Runs the signup screen. Saripaar validates the annotated fields and the password-match rule, and
 * a clean pass calls presenter.attemptAuth(). The presenter then calls back into this fragment to
 * reset the switcher, prompt for phone verification or finish login. The validator and presenter
 * are both built in onCreateView, before any click or resume can use them, and the resume, pause
 * and destroy hooks forward to the presenter so the model and the fields stay in step.
 */
package com.ralratia.lib.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.hbb20.CountryCodePicker;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.ralratia.lib.R;

import java.util.List;

public class LoginSignupFragment extends LoginFragment implements LoginSignupContract.View {

    /**
     * Used as the minimum length for both password fields, but their messages spell out the number
     * as text, so changing this value means changing both messages too.
     */
    private static final int PASS_LENGTH = 8;
    /**
     * Argument key whose value is applied to the country code picker as a full number in
     * onCreateView.
     */
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    private ViewSwitcher viewSwitcher;
    private LoginSignupContract.Presenter presenter;
    /**
     * Allows only ASCII letters, spaces and hyphens, so "Mary-Ann Lee" passes while "O'Neil" or
     * "José" fails.
     */
    @NotEmpty
    @Pattern(regex = "[a-zA-Z -]+")
    private EditText nameText;
    private CountryCodePicker countryCodePicker;
    @NotEmpty
    private EditText phoneText;
    @NotEmpty
    @Password(min = PASS_LENGTH, scheme = Password.Scheme.ANY, message = "Must be at least 8 characters")
    private EditText passText;
    @NotEmpty
    @Password(min = PASS_LENGTH, scheme = Password.Scheme.ANY, message = "Must be at least 8 characters")
    private EditText passConfirmText;
    @Email(message = "Invalid email")
    @NotEmpty
    private EditText emailText;
    private Button createButton;
    private Validator validator;

    /**
     * Validator callbacks: a clean pass hands off to the presenter, which later resets the
     * switcher through the authListener.
     */
    private Validator.ValidationListener validationListener = new Validator.ValidationListener() {
        @Override
        public void onValidationSucceeded() {
            presenter.attemptAuth();
        }

        @Override
        public void onValidationFailed(List<ValidationError> failedValidations) {
            // Walks the errors backwards, so each reportValidationError moves focus and index 0 is
            // handled last, leaving focus on the first failing field.
            for (int i = failedValidations.size() - 1; i >= 0; i--) {
                ValidationError error = failedValidations.get(i);
                reportValidationError(error);
            }
            // Restores child 0 because no auth request is sent on failure and nothing else would
            // switch back.
            resetViewSwitcher();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_signup, container,
                false);

        viewSwitcher = view.findViewById(R.id.create_switcher);
        createButton = view.findViewById(R.id.button_create);
        // The switcher moves to its next child before validating, so on success it stays there
        // until the presenter calls resetViewSwitcher.
        createButton.setOnClickListener((v) -> {
            viewSwitcher.showNext();
            validator.validate();
        });
        nameText = view.findViewById(R.id.edittext_signup_name);
        phoneText = view.findViewById(R.id.edittext_signup_phone);
        passText = view.findViewById(R.id.edittext_signup_pass);
        passConfirmText = view.findViewById(R.id.edittext_signup_pass_confirm);
        emailText = view.findViewById(R.id.edittext_signup_email);
        countryCodePicker = view.findViewById(R.id.country_code);
        // Links the phone EditText to the picker, so getFullNumberWithPlus combines the selected
        // country code with the typed digits.
        countryCodePicker.registerCarrierNumberEditText(phoneText);
        // A null presetNumber still reaches setFullNumber here, unlike in setPhoneText.
        if (getArguments() != null) {
            String presetNumber = getArguments().getString(KEY_PHONE_NUMBER);
            countryCodePicker.setFullNumber(presetNumber);
        }

        TextView termsAndConditions = view.findViewById(R.id.text_terms);
        // Makes links in the terms text respond to taps.
        termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        // Compares the confirm field with passText's text at validation time, so editing either
        // field after a failure is judged afresh on the next click.
        QuickRule passwordMatchRule = new QuickRule<EditText>(0) {
            @Override
            public boolean isValid(EditText editText) {
                return editText.getText().toString().equals(passText.getText().toString());
            }

            @Override
            public String getMessage(Context context) {
                return "Passwords must match";
            }
        };

        // The validator reads the annotated fields of this fragment, so they must be assigned, as
        // above, before validate() runs.
        validator = new Validator(this);
        validator.setValidationListener(validationListener);
        validator.put(passConfirmText, passwordMatchRule);


        // Built last, after every view field is bound, because onResume calls onViewAttached,
        // which writes into those fields.
        presenter = new LoginSignupPresenter(this, getRalraTiaApplication().getAuthenticationManager(), getModel());
        return view;
    }


    /**
     * Displays a dialog that prompts the user to verify the entered phone number.
     * The user can either go back and change the number, or have the verification code sent
     * and be taken to the verification screen.
     */
    @Override
    public void showPromptDialog() {
        // Skips the dialog unless isAlive() returns true.
        if (isAlive()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(),
                    R.style.Theme_AppCompat_Light_Dialog_Alert);
            alertDialogBuilder.setMessage(getResources().getText(R.string.dialog_verify_number) + " " +
                    countryCodePicker.getFullNumberWithPlus());
            // The positive button returns focus to the phone field so it can be edited; the
            // negative one opens the verify screen with the full number.
            alertDialogBuilder.setPositiveButton(getResources().getText(R.string.dialog_change_number),
                    (dialog, which) -> phoneText.requestFocus());
            alertDialogBuilder.setNegativeButton(getResources().getText(R.string.dialog_send_code),
                    (dialog, which) -> getListener().showVerifyFragment(countryCodePicker.getFullNumberWithPlus()));
            alertDialogBuilder.show();
        }
    }

    @Override
    public String getNameText() {
        return nameText.getText().toString();
    }

    @Override
    public String getEmailText() {
        return emailText.getText().toString();
    }

    @Override
    public String getPasswordText() {
        return passText.getText().toString();
    }

    @Override
    public void setNameText(String name) {
        nameText.setText(name);
    }

    /**
     * Sets the email text box to the value.
     *
     * @param email the String to set the email text box to.
     */
    @Override
    public void setEmailText(String email) {
        emailText.setText(email);
    }

    /**
     * Sets the phone text box to the value.
     *
     * @param phoneNumber the String to set the phone text box to.
     */
    @Override
    public void setPhoneText(String phoneNumber) {
        // A null number is ignored, so the picker keeps whatever it already shows.
        if (phoneNumber != null) {
            countryCodePicker.setFullNumber(phoneNumber);
        }
    }

    @Override
    public String getPhoneText() {
        // Stores the number with a plus sign and country code, the same form setPhoneText later
        // receives from the model.
        return countryCodePicker.getFullNumberWithPlus();
    }

    /**
     * Set the ViewSwitcher back to the create button. Called when validation fails or when the
     * authentication request has completed.
     */
    @Override
    public void resetViewSwitcher() {
        viewSwitcher.setDisplayedChild(0);
    }

    /**
     * Notifies the listener that login is complete when the user is authenticated successfully.
     */
    @Override
    public void authenticated() {
        getListener().loginComplete();
    }

    /**
     * When errors are reported, this method is used to set the focus on the erroneous TextView,
     * and to report the error beneath the TextView.
     *
     * @param error the validation error to report.
     */
    @Override
    public void reportValidationError(ValidationError error) {
        // Casts to EditText, so only EditText fields can carry validation annotations here, and it
        // shows only the first failed rule's message.
        EditText view = (EditText) error.getView();
        view.requestFocus();
        view.setError(error.getFailedRules().get(0).getMessage(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attach restores the model values into the fields, and pause saves them back, so field
        // input survives a pause.
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onViewDestroyed();
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.title_signup);
    }
}
