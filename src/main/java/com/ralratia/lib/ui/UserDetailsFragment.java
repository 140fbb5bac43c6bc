/*
 * Lets the signed-in user edit their display name, email address and phone number, and shows an
 * environment picker in some cases. A shared text watcher compares each field with the stored
 * user, enabling Save only when something differs and showing the password field only when the
 * email differs. Save runs Saripaar validation over the annotated fields, then a confirmation
 * dialog, then updateUserDetails, which sends any name or email change through the authentication
 * manager before updatePhoneNumber either starts number verification or reports success and pops
 * the screen. Every comparison reads the user field, which is reloaded in onCreate and onResume;
 * the views are bound in onCreateView, so onResume depends on that having run first.
 */
package com.ralratia.lib.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.ui.login.LoginModel;

import java.util.List;

public class UserDetailsFragment extends RalraTiaFragment {

    /**
     * Kept as a field so the success and failure callbacks and onDestroy can all dismiss the same
     * dialog.
     */
    private IndeterminateBlockingDialog blockingDialog;

    /**
     * Snapshot of the signed-in user that every equality check compares against.
     */
    private User user;

    private EditText phoneText;

    private Spinner environmentSelector;

    /**
     * Saripaar reads these annotations on the view fields; the pattern accepts only letters,
     * spaces and hyphens, so "Mary-Ann Lee" passes and "O'Neil" fails.
     */
    @NotEmpty
    @Pattern(regex = "[a-zA-Z -]+")
    private EditText nameText;

    @Email(message = "Invalid email")
    @NotEmpty
    private EditText emailText;

    /**
     * The field holding this rule is visible only while the typed email differs from the stored
     * one.
     */
    @NotEmpty(message = "You must re-enter your password to change your email address")
    private EditText passwordText;

    private TextInputLayout passwordLayout;

    private Button saveButton;
    private Button logoutButton;

    private CountryCodePicker countryCodePicker;

    private Validator validator;

    private Validator.ValidationListener validationListener = new Validator.ValidationListener() {
        public void onValidationSucceeded() {
            validationSuccessful();
        }

        public void onValidationFailed(List<ValidationError> errors) {
            // Runs in reverse so the first error in the list is handled last; because each call
            // requests focus, that first error's field ends up focused.
            for (int i = errors.size() - 1; i >= 0; i--) {
                ValidationError error = errors.get(i);
                UserDetailsFragment.this.reportValidationError(error);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Save stays disabled while name, phone and email all match the stored user.
            saveButton.setEnabled(!detailsEqual());
            passwordLayout.setVisibility(emailEqual() ? View.GONE : View.VISIBLE);
            // Typing the debug user name reveals the picker; INVISIBLE rather than GONE keeps its
            // space in the layout.
            boolean isDebugUser = nameText.getText().toString().equals(getString(R.string.debug_mode_user));
            environmentSelector.setVisibility(isDebugUser ? View.VISIBLE : View.INVISIBLE);
        }

    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_DETAILS_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_user_details);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.user = getRalraTiaApplication().getAuthenticationManager().getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_details, container, false);

        environmentSelector = view.findViewById(R.id.user_details_selector_environment);
        ArrayAdapter<Environment> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, Environment.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        environmentSelector.setAdapter(adapter);

        // The selection is set before the listener exists, and the check in onItemSelected also
        // ignores a selection equal to the current environment, so the initial selection does not
        // end the process.
        setSelectedEnvironment(getAppState().getEnvironment());
        environmentSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Environment selectedEnvironment = (Environment) environmentSelector.getSelectedItem();
                if (selectedEnvironment != getAppState().getEnvironment()) {
                    getAppState().setEnvironment(selectedEnvironment);
                    // The new environment is stored first, then the process ends, so nothing after
                    // this line runs.
                    System.exit(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        saveButton = view.findViewById(R.id.button_save_user_details);
        // Starts disabled and is enabled only by the text watcher once a field changes.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(v -> {
            // validate() reports through validationListener, which opens the confirmation dialog
            // or marks the failing fields.
            validator.validate();
        });

        logoutButton = view.findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(v -> {
            logout();
        });

        nameText = view.findViewById(R.id.edittext_user_name);
        emailText = view.findViewById(R.id.edittext_user_email);
        phoneText = view.findViewById(R.id.edittext_user_phone);
        passwordText = view.findViewById(R.id.edittext_user_password);
        passwordLayout = view.findViewById(R.id.layout_user_password);

        // Set before the watchers are attached, so this call does not trigger afterTextChanged.
        nameText.setText(user.getDisplayName());
        nameText.addTextChangedListener(textWatcher);
        phoneText.addTextChangedListener(textWatcher);
        emailText.addTextChangedListener(textWatcher);
        passwordText.addTextChangedListener(textWatcher);

        countryCodePicker = view.findViewById(R.id.country_code);
        // Links the phone field to the picker so getFullNumberWithPlus combines the chosen country
        // code with the typed digits.
        countryCodePicker.registerCarrierNumberEditText(phoneText);
        if (user.getPhoneNumber() != null) {
            countryCodePicker.setFullNumber(user.getPhoneNumber());
        }

        // Must be created after the annotated fields are assigned, since it validates the views
        // held in this fragment's fields.
        validator = new Validator(this);
        validator.setValidationListener(validationListener);

        return view;
    }

    private void reportValidationError(ValidationError error) {
        // The cast holds because every annotated field here is an EditText; only the message of
        // the first failed rule is shown.
        EditText viewWithError = (EditText)error.getView();
        viewWithError.requestFocus();
        viewWithError.setError(error.getFailedRules().get(0).getMessage(getContext()));
    }

    private void validationSuccessful() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.dialog_user_details_title);
        builder.setMessage(R.string.dialog_user_details_text);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.button_save, (dialog, which) -> {
            dialog.dismiss();
            updateUserDetails();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The watchers are attached by now, so these setText calls rerun afterTextChanged and
        // recompute the Save button state.
        user = getRalraTiaApplication().getAuthenticationManager().getUser();
        nameText.setText(user.getDisplayName());
        emailText.setText(user.getEmail());
        passwordLayout.setVisibility(emailEqual() ? View.GONE : View.VISIBLE);
        if (user.getPhoneNumber() != null) {
            countryCodePicker.setFullNumber(user.getPhoneNumber());
        }

        // This rule differs from the watcher's: the picker is hidden only for a non-debug name on
        // PROD, so any user on another environment sees it.
        boolean isDebugUser = nameText.getText().toString().equals(getString(R.string.debug_mode_user));
        boolean isProdEnv = getAppState().getEnvironment() == Environment.PROD;
        if (!isDebugUser && isProdEnv) {
            environmentSelector.setVisibility(View.INVISIBLE);
        } else {
            environmentSelector.setVisibility(View.VISIBLE);
        }
    }

    private void setSelectedEnvironment(Environment environment) {
        // -1 marks no match, and the selection is then left unchanged; == works because
        // Environment values are enum constants.
        int selectedEnv = -1;
        int count = environmentSelector.getCount();
        for (int i = 0; i < count; i++) {
            Object item = environmentSelector.getItemAtPosition(i);
            if (item == environment) {
                selectedEnv = i;
                break;
            }
        }
        if (selectedEnv >= 0) {
            environmentSelector.setSelection(selectedEnv);
        }
    }

    private void updateUserDetails() {
        // A null argument marks a value as unchanged; if only the email was edited, name is sent
        // as null.
        String name = nameEqual() ? null : nameText.getText().toString();
        String email = emailEqual() ? null : emailText.getText().toString();
        // With name and email both unchanged only the phone can differ, so the server update is
        // skipped.
        if (nameEqual() && emailEqual()) {
            updatePhoneNumber();
        } else {
            blockingDialog = new IndeterminateBlockingDialog(getContext(), R.string.wait_update_user_details);
            blockingDialog.show();
            // The password text is passed even when the email is unchanged, in which case the
            // field was hidden and may be empty.
            getRalraTiaApplication().getAuthenticationManager().updateUserDetails(name, email, passwordText.getText().toString(), new AuthenticationManagerInterface.AuthListener() {
                @Override
                public void onSuccess(String message) {
                    // The dialog may already be gone if onDestroy ran before the callback arrived.
                    if (blockingDialog != null && blockingDialog.isShowing()) {
                        blockingDialog.dismiss();
                    }
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Update User Details").setLabel("Success").build());

                    Bundle bundle = new Bundle();
                    bundle.putInt("version", getAppState().getVersionCode());
                    bundle.putString("state", "success");
                    RalraTiaApp.firebaseAnalytics.logEvent("update_user_details", bundle);

                    // The phone step runs only after a successful details update; on failure it is
                    // not attempted.
                    updatePhoneNumber();
                }
                @Override
                public void onFailure(String message) {
                    if (blockingDialog != null && blockingDialog.isShowing()) {
                        blockingDialog.dismiss();
                    }
                    RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("Update User Details").setLabel("Failure").build());

                    Bundle bundle = new Bundle();
                    bundle.putInt("version", getAppState().getVersionCode());
                    bundle.putString("state", "failure");
                    RalraTiaApp.firebaseAnalytics.logEvent("update_user_details", bundle);

                    showNeutralDialog("Error", message, false);
                }
            });
        }
    }

    private void updatePhoneNumber() {
        // Compares the full international number with the stored one, for example "+44" plus
        // "7700900123" against "+447700900123".
        if (!phoneEqual(countryCodePicker.getFullNumberWithPlus())) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

            builder.setMessage(getResources().getText(R.string.dialog_verify_number) + " " + countryCodePicker.getFullNumberWithPlus());
            // Cancel returns focus to the phone field so the number can be corrected.
            builder.setPositiveButton(getResources().getText(R.string.button_cancel), (dialog, which) -> {
                dialog.dismiss();
                phoneText.requestFocus();
            });
            // Send code stores the number in the login model held by the application, where the
            // pushed verification fragment can pick it up.
            builder.setNegativeButton(getResources().getText(R.string.dialog_send_code), (dialog, which) -> {
                dialog.dismiss();
                ((LoginModel)getRalraTiaApplication().getModel(FragmentType.LOGIN_FRAGMENT.toString())).setPhoneNumber(countryCodePicker.getFullNumberWithPlus());
                pushFragment(new ChangeNumberVerifyFragment());
            });
            builder.show();
        } else {
            // Disabled again because the saved values are now treated as the current ones.
            saveButton.setEnabled(false);
            showNeutralDialog("Success", "Your details were saved successfully", true);
        }
    }

    private void showNeutralDialog(String title, String message, boolean dismissFragment) {
        // If the fragment is not resumed, for example because a callback arrives after the user
        // left, the dialog is not shown and the message is dropped.
        if (isResumed()) {
            AlertDialog.Builder remoteServiceDialogBuilder;
            remoteServiceDialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            remoteServiceDialogBuilder.setTitle(title);
            remoteServiceDialogBuilder.setMessage(message);
            remoteServiceDialogBuilder.setNeutralButton(R.string.button_ok, (dialog, which) -> {
                dialog.dismiss();
                if (dismissFragment) {
                    popFragment();
                }
            });
            AlertDialog remoteServiceDialog = remoteServiceDialogBuilder.create();
            remoteServiceDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the progress dialog so it does not outlive this fragment.
        if (blockingDialog != null && blockingDialog.isShowing()) {
            blockingDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean detailsEqual() {
        String number = countryCodePicker.getFullNumberWithPlus();
        // True only if all three fields match; one differing field makes the form count as
        // changed.
        return nameEqual() && phoneEqual(number) && emailEqual();
    }

    // The user may have no phone number stored yet
    private boolean phoneEqual(String number) {
        if (user.getPhoneNumber() == null) {
            // With no stored number, an empty field counts as unchanged and any typed digit counts
            // as a change; this checks the raw field text, not the full number.
            return phoneText.getText().toString().isEmpty();
        }
        return user.getPhoneNumber().equals(number);
    }

    private boolean nameEqual() {
        String newName = nameText.getText().toString();
        // Exact, case-sensitive match, so "Ann" and "ann" count as different.
        return user.getDisplayName().equals(newName);
    }

    private boolean emailEqual() {
        String newEmail = emailText.getText().toString();
        return user.getEmail().equalsIgnoreCase(newEmail.trim());
    }

}
