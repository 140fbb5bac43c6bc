/*
 * Drives the screen that confirms a changed phone number with an SMS code. createViews builds a
 * ChangeNumberVerifyPresenter and forwards the phone number and any entered code to it. The
 * presenter answers through the LoginVerifyContract.View callbacks, which switch the
 * button/progress flipper, show alert dialogs, fill in a detected code or pop the fragment. A
 * phone number passed in the arguments locks the entry fields and is sent at once; otherwise the
 * user types a number and presses send, which runs the Saripaar validator first. Presenter attach
 * and detach follow onResume and onPause, and most callbacks act only while the fragment is
 * resumed.
 */
package com.ralratia.lib.ui;

import android.app.AlertDialog;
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
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.hbb20.CountryCodePicker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.login.LoginModel;
import com.ralratia.lib.ui.login.LoginVerifyContract;
import com.ralratia.lib.ui.util.ToastUtil;

import java.util.List;

/**
 * Class to handle the view of the Verify phone number screen
 * <p>
 */
public class ChangeNumberVerifyFragment extends RalraTiaFragment<LoginModel> implements LoginVerifyContract.View {
    /**
     * Argument key for a full phone number. When it is present, createViews fills the picker from
     * it, disables editing and sends the number immediately.
     */
    public static final String KEY_PHONE_NUMBER = "phoneNumber";

    /**
     * The verify button is enabled only while the code field holds exactly this many characters.
     */
    private static final int VERIFICATION_CODE_LENGTH = 6;
    /**
     * Child index of verifiedViewSwitcher that is shown once an auto-detected code has been
     * accepted.
     */
    private static final int VIEW_SUCCESS = 1;

    /**
     * Child indices of viewFlipper: the action button, or the progress indicator shown while a
     * request is pending.
     */
    protected static final int VIEW_BUTTON = 0;
    protected static final int VIEW_PROGRESS = 1;
    /**
     * Checked by the Saripaar validator built on this fragment, so an empty number fails before
     * anything is sent.
     */
    @NotEmpty
    protected EditText phoneText;
    protected ViewFlipper viewFlipper;
    protected EditText verificationText;
    protected Button verifyButton;
    protected CountryCodePicker countryCodePicker;
    protected ViewSwitcher verifiedViewSwitcher;
    private Button sendButton;

    private Validator validator;

    private AlertDialog dialog;

    //init in createViews
    protected LoginVerifyContract.Presenter presenter;

    /**
     * Send path: the send button shows progress and runs validation. On success the picker's full
     * number, with country code, goes to the presenter. On failure the fields are marked and the
     * button comes back.
     */
    private Validator.ValidationListener validationListener = new Validator.ValidationListener() {
        @Override
        public void onValidationSucceeded() {
            presenter.sendNumber(countryCodePicker.getFullNumberWithPlus(), getActivity());
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            // Walks the errors from last to first, so the first error's field gets requestFocus
            // last and ends up focused. Each field shows the message of its first failed rule.
            for (int i = errors.size() - 1; i >= 0; i--) {
                ValidationError error = errors.get(i);
                EditText view = (EditText) error.getView();

                view.requestFocus();
                view.setError(error.getFailedRules().get(0).getMessage(getContext()));
            }
            // Switches back from progress to the button, because no request was made.
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.LOGIN_FRAGMENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setPresenter(LoginVerifyContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_verify, container, false);

        createViews(v);

        return v;
    }

    /**
     * Creates the presenter, the validator and every view reference, so it must run before any
     * other method uses them.
     */
    protected void createViews(View v) {
        setPresenter(
                new ChangeNumberVerifyPresenter(
                        this,
                        getRalraTiaApplication().getAuthenticationManager(),
                        getModel()
                )
        );

        viewFlipper = v.findViewById(R.id.send_code_switcher);
        verifiedViewSwitcher = v.findViewById(R.id.verify_view_switcher);

        validator = new Validator(this);
        validator.setValidationListener(validationListener);

        verifyButton = v.findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(view -> onVerify());
        // Starts disabled; the code watcher below enables it once the code has six characters.
        verifyButton.setEnabled(false);

        verificationText = v.findViewById(R.id.edittext_login_code);
        verificationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyButton.setEnabled(s.length() == VERIFICATION_CODE_LENGTH);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton = v.findViewById(R.id.button_resend);
        // Progress is shown before validation because the validation callbacks either switch the
        // flipper back or go on to send the number.
        sendButton.setOnClickListener(view -> {
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);
            validator.validate();
        });
        phoneText = v.findViewById(R.id.edittext_login_phone);

        countryCodePicker = v.findViewById(R.id.country_code);
        // Links the phone field to the picker, so the full number joins the chosen country code to
        // the typed digits.
        countryCodePicker.registerCarrierNumberEditText(phoneText);
        // With a number in the arguments, the user cannot change it and the code is requested at
        // once. Without one, sending stays disabled until the phone watcher sees at least four
        // characters.
        if (getArguments() != null && getArguments().getString(KEY_PHONE_NUMBER) != null) {
            countryCodePicker.setFullNumber(getArguments().getString(KEY_PHONE_NUMBER));
            phoneText.setEnabled(false);
            countryCodePicker.setEnabled(false);
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);
            presenter.sendNumber(countryCodePicker.getFullNumberWithPlus(), getActivity());
        } else {
            sendButton.setEnabled(false);
        }

        // Added after the argument handling, so filling the number from the arguments does not
        // toggle the send button.
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //disable the send button if the current phone number entry is shorter than 4 characters
                sendButton.setEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    protected void startMainActivity() {
        popFragment();
    }

    /**
     * Locks the verify button and shows progress until the presenter reports failure through
     * indicateLoginFailure or success through authenticated.
     */
    protected void onVerify() {
        viewFlipper.setDisplayedChild(VIEW_PROGRESS);
        verifyButton.setEnabled(false);

        presenter.onVerify(verificationText.getText().toString());
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.title_verify);
    }

    @Override
    public void indicateLoginFailure(String msg) {
        // Does nothing unless the fragment is resumed. Otherwise it shows the error and brings
        // back the enabled verify button so the user can retry or edit the code.
        if (isResumed()) {
            showAlertDialog(msg);

            verifyButton.setEnabled(true);
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    /**
     * Dismisses any alert still on screen, so the dialog field holds at most one open alert and
     * onDestroy can dismiss it.
     */
    public void showAlertDialog(String msg) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder
                .setNeutralButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

        builder.setMessage(msg);

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void authenticated() {
        startMainActivity();
    }

    @Override
    public void autoPopulateVerificationField(String code) {
        // setText fires the code watcher, which enables the verify button for a six-character
        // code; disabling the button right after keeps the user from submitting the code by hand.
        // After 500 ms the success view appears, and 1000 ms later the fragment pops, so the
        // success state stays visible for about a second.
        if (isResumed()) {
            //set the code
            verificationText.setText(code);

            verifyButton.setEnabled(false);
            viewFlipper.setDisplayedChild(VIEW_PROGRESS);

            //show success
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> {
                verifiedViewSwitcher.setDisplayedChild(VIEW_SUCCESS);
                h.postDelayed(() -> startMainActivity(), 1000);
            }, 500);
        }
    }

    @Override
    public void indicateCodeSent() {
        if (isResumed()) {
            // After the first send, the button takes the resend label and is shown again so the
            // user can request a new code.
            sendButton.setText(R.string.button_resend_code);
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    @Override
    public void indicateTimeout() {
        if (isResumed()) {
            // The button child comes back so the user can request another code.
            showAlertDialog(getString(R.string.dialog_code_timeout));
            viewFlipper.setDisplayedChild(VIEW_BUTTON);
        }
    }

    /**
     * The presenter reads this on detach and stores the number in the model.
     */
    @Override
    public String getPhoneNumberText() {
        return countryCodePicker.getFullNumberWithPlus();
    }

    /**
     * A null number from the model leaves the picker unchanged.
     */
    @Override
    public void setPhoneNumberText(String phone) {
        if (phone != null) {
            countryCodePicker.setFullNumber(phone);
        }
    }

    @Override
    public void redirectToSignup(String phone) {

    }

    @Override
    public void redirectToSignin() {
        ToastUtil.makeAndShowToast(getContext(), "There was an error. Please try again later", Toast.LENGTH_LONG);
    }

    /**
     * Attach and detach follow the resumed state: the presenter restores the stored number on
     * attach and saves the current one on detach.
     */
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
        // Dismisses an open alert before the fragment goes away, so the dialog does not outlive
        // it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
