package com.ralratia.lib.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.hbb20.CountryCodePicker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.ralratia.lib.R;

import java.util.List;

/**
 * This class is used for the functionality necessary to verify the user's phone number with a
 * code sent by SMS.
 */
public class LoginVerifyFragment extends LoginFragment implements LoginVerifyContract.View {

    /**
     * This is the only annotated field, so the validator checks just that the phone field is not
     * empty.
     */
    @NotEmpty protected EditText phoneText;
    protected CountryCodePicker countryCodePicker;
    private Button sendButton;
    private Validator validator;
    protected LoginVerifyContract.Presenter presenter;
    protected Button verifyButton;
    protected ViewFlipper viewFlipper;
    protected ViewSwitcher verifiedViewSwitcher;
    protected EditText verificationText;
    /**
     * Child indices in viewFlipper: the buttons, then the progress view.
     */
    protected static final int VIEW_BUTTON = 0;
    protected static final int VIEW_PROGRESS = 1;
    //The index of the verified view in the verified view switcher.
    private static final int VIEW_SUCCESS = 1;
    //The length for the code should be 6 digits.
    private static final int VERIFICATION_CODE_LENGTH = 6;
    /**
     * Same key string as LoginSignupFragment.KEY_PHONE_NUMBER, so one arguments bundle works for
     * both screens.
     */
    public static final String  KEY_PHONE_NUMBER = "phoneNumber";

    private Validator.ValidationListener validationListener = new Validator.ValidationListener() {
        @Override
        public void onValidationSucceeded() {
            // Sends the number with "+" and the country code. The Activity is passed on for
            // automatic SMS verification.
            presenter.sendNumber(countryCodePicker.getFullNumberWithPlus(), getActivity());
        }

        @Override
        public void onValidationFailed(List<ValidationError> failedValidations) {
            // Walking backwards leaves focus on the first error in the list, since each one
            // requests focus in turn.
            for (int i = failedValidations.size() - 1; i >= 0; i--) {
                ValidationError error = failedValidations.get(i);
                EditText view = (EditText) error.getView();
                view.requestFocus();
                view.setError(error.getFailedRules().get(0).getMessage(getContext()));
            }
            // Undoes the progress view that sendButton showed before validating.
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    };

    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState previous configuration information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the Presenter for this view.
     *
     * @param presenter the presenter to be used for the MVP model.
     */
    protected void setPresenter(LoginVerifyContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Create view for the fragment to be inserted into.
     *
     * @param inflater layout inflator
     * @param container view container.
     * @param savedInstanceState saved instance state.
     * @return the View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_verify, container, false);
        createViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Sets up stuff. Initializes validator, sets click listeners and text changed listeners.
     */
    protected void createViews(View view){
        // The presenter must exist before the preset-number branch below, which calls sendNumber
        // while the view is still being created.
        setPresenter(new LoginVerifyPresenter(this, getRalraTiaApplication().getAuthenticationManager(), getModel()));
        viewFlipper = view.findViewById(R.id.send_code_switcher);
        verifiedViewSwitcher = view.findViewById(R.id.verify_view_switcher);
        validator = new Validator(this);
        validator.setValidationListener(validationListener);
        verifyButton = view.findViewById(R.id.button_verify);
        verifyButton.setOnClickListener((v) -> {
            // Success navigates through the listener, so nothing is sent while there is no
            // listener.
            if (getListener() != null) {
                onVerify();
            }
        });
        // Stays disabled until the code field holds exactly 6 characters; 5 or 7 keep it off.
        verifyButton.setEnabled(false);

        verificationText = view.findViewById(R.id.edittext_login_code);
        verificationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyButton.setEnabled((s.length() == VERIFICATION_CODE_LENGTH));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton = view.findViewById(R.id.button_resend);
        sendButton.setOnClickListener((v) -> {
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);
            validator.validate();
        });
        phoneText = view.findViewById(R.id.edittext_login_phone);
        countryCodePicker = view.findViewById(R.id.country_code);
        countryCodePicker.registerCarrierNumberEditText(phoneText);
        // With a preset number the code is sent at once, without running the validator. The number
        // fields are locked so the SMS target cannot change.
        if (getArguments() != null && getArguments().getString(KEY_PHONE_NUMBER) != null){
            String presetNumber = getArguments().getString(KEY_PHONE_NUMBER);
            countryCodePicker.setFullNumber(presetNumber);
            phoneText.setEnabled(false);
            countryCodePicker.setEnabled(false);
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);
            presenter.sendNumber(countryCodePicker.getFullNumberWithPlus(), getActivity());
        } else {
            // Without a preset, the user must type at least PHONE_LENGTH characters first.
            sendButton.setEnabled(false);
        }
        // Attached after the preset is applied, so filling in the preset does not change
        // sendButton.
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() >= LoginVerifyContract.PHONE_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Proceeds to the MainActivity when the user has been logged in.
     */
    protected void startMainActivity() {
        getListener().loginComplete();

    }

    /**
     * Shows the progress view, disables the verifyButton so that the user will not attempt to
     * press it again while the request is in progress, then prompts the presenter to validate
     * the string entered in the text box.
     */
    protected void onVerify() {
        viewFlipper.setDisplayedChild(VIEW_PROGRESS);
        verifyButton.setEnabled(false);
        presenter.onVerify(verificationText.getText().toString());
    }

    /**
     * Gets the title of the associated fragment.
     *
     * @return The title for the action bar.
     */
    @Override
    public String getTitle() {
        return getResources().getString(R.string.title_verify);
    }

    /**
     * Indicates to the user that their attempt to validate their account was not successful. Shows
     * an alert dialog to the user.
     *
     * @param errorMessage The error message associated with the failure
     */
    @Override
    public void indicateLoginFailure(String errorMessage) {
        // Callbacks that arrive while the fragment is not resumed are dropped, leaving the view
        // unchanged. Re-enabling verify lets the user retry.
        if (isResumed()) {
            showAlertDialog(errorMessage);
            verifyButton.setEnabled(true);
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    /**
     * In the case that the user authenticates their phone number, but the account has no email
     * associated with it, this method redirects the user to the sign up fragment.
     */
    @Override
    public void redirectToSignup(String phoneNumber) {
        if (isResumed()) {
            getListener().showSignupFragment(phoneNumber);
        }
    }

    /**
     * This method starts the main activity after the user has been authenticated.
     */
    @Override
    public void authenticated() {
        // Unlike the other callbacks, this one is not guarded by isResumed().
        startMainActivity();
    }

    /**
     * In the case that autoVerification succeeds, this method is called to set the text in the
     * verificationCode TextView to the complete code. After half a second, switch to the verified
     * view, then after one more second redirect the user to the next screen.
     *
     * @param verifyCode The string response received in the SMS.
     */
    @Override
    public void autoPopulateVerificationField(String verifyCode) {
        if (isResumed()) {
            verificationText.setText(verifyCode);
            verifyButton.setEnabled(false);
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);
            // Each delay counts from the previous step: the success view appears after 500 ms, and
            // navigation follows 1,000 ms later, 1,500 ms after this call. The posted steps do not
            // check isResumed() again.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                verifiedViewSwitcher.setDisplayedChild(VIEW_SUCCESS);
                handler.postDelayed(() -> {
                    if (getListener() != null) {
                        startMainActivity();
                    }
                }, 1000);
            }, 500);
        }
    }

    /**
     * This method indicates to the user that a verification SMS has been sent to the phone number
     * entered by the user.
     */
    @Override
    public void indicateCodeSent() {
        if (isResumed()) {
            // After the first send, the button is relabelled for resending and replaces the
            // progress view.
            sendButton.setText(R.string.button_resend_code);
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    /**
     * This method indicates to the user that the autoVerification feature has timed out.
     */
    @Override
    public void indicateTimeout() {
        if (isResumed()) {
            showAlertDialog(getString(R.string.dialog_code_timeout));
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    /**
     * Gets the string entered into the phoneNumber textView by the user.
     * @return The string entered into the phoneNumber textView by the user..
     */
    @Override
    public String getPhoneNumberText() {
        // Returns the picker's full number with "+", not the raw phone field text.
        return countryCodePicker.getFullNumberWithPlus();
    }

    /**
     * Sets the texted used to enter the phone in the text box.
     *
     * @param phoneNumber
     */
    @Override
    public void setPhoneNumberText(String phoneNumber) {
        // A null number from the model leaves the current number in place.
        if (phoneNumber != null) {
            countryCodePicker.setFullNumber(phoneNumber);
        }
    }

    @Override
    public void redirectToSignin() {
        if (isResumed()) {
            getListener().showSigninFragment();
        }
    }
}
