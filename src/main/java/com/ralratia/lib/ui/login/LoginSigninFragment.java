/*
 * Sign-in screen built on the phone verification screen. createViews calls the parent's setup
 * first, then wires the email and password fields, the login button and password reset to a
 * LoginSigninPresenter. A login click shows a blocking wait dialog, which presenter callbacks
 * close on success or failure; onDestroy also closes it.
 */
package com.ralratia.lib.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.IndeterminateBlockingDialog;

public class LoginSigninFragment extends LoginVerifyFragment implements LoginSigninContract.View {
    private EditText emailText;
    private EditText passText;
    private ViewSwitcher loginTypeSwitcher;
    private RadioGroup radioGroup;
    private Button passwordResetButton;
    protected IndeterminateBlockingDialog waitDialog;
    private Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_signin, container, false);
        // createViews also creates the presenter, so the presenter exists only once the layout has
        // been inflated.
        createViews(view);
        return view;
    }

    protected void createViews(View view) {
        // The parent sets up the verification views, including the viewFlipper that
        // indicateLoginFailure resets.
        super.createViews(view);
        loginTypeSwitcher = view.findViewById(R.id.layout_signin_switcher);
        radioGroup = view.findViewById(R.id.radio_signin_switcher);
        // With the radio group hidden, only the check call below selects a page: child 0 is email
        // sign-in and child 1 is phone.
        radioGroup.setVisibility(View.GONE);
        radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.radio_signin_email:
                    loginTypeSwitcher.setDisplayedChild(0);
                    break;
                case R.id.radio_signin_phone:
                    loginTypeSwitcher.setDisplayedChild(1);
                    break;
            }
        });
        emailText = view.findViewById(R.id.edittext_signin_email);
        passText = view.findViewById(R.id.edittext_signin_pass);
        // Checking the email button fires the listener set above and shows child 0, so the
        // listener must be set first.
        radioGroup.check(R.id.radio_signin_email);
        loginButton = view.findViewById(R.id.button_signin);
        loginButton.setOnClickListener(view1 -> {
            // A new dialog is created for each attempt; dismissWaitDialog only closes the one made
            // last.
            waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_signing_in);
            waitDialog.show();
            getPresenter().signInWithEmailAndPassword(
                    emailText.getText().toString(),
                    passText.getText().toString()
            );
        });
        passwordResetButton = view.findViewById(R.id.button_reset_password);
        passwordResetButton.setOnClickListener(view1 -> {
            String text = emailText.getText().toString();
            // An empty email shows an explanation instead of the reset confirmation.
            if (!text.isEmpty()) {
                confirmPasswordReset(text);
            } else {
                showAlertDialog("Please enter an email address in order to reset the password for the associated account");
            }
        });
        // The presenter gets this fragment as its view, along with the fragment's model.
        setPresenter(new LoginSigninPresenter(
                this,
                getRalraTiaApplication().getAuthenticationManager(),
                getModel()));
    }

    private LoginSigninContract.Presenter getPresenter() {
        return (LoginSigninContract.Presenter)presenter;
    }

    private void confirmPasswordReset(final String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(getString(R.string.dialog_confirm_reset, email));
        builder.setPositiveButton(getString(R.string.button_reset), (DialogInterface dialogInterface, int i) -> {
            dialogInterface.dismiss();
            // The reset request goes out only after the user confirms it in this dialog.
            getPresenter().resetPassword(email);
        });
        builder.setNegativeButton(getString(R.string.button_cancel), (DialogInterface dialog, int which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_login);
    }

    @Override
    public void indicatePasswordResetSuccess() {
        showAlertDialog(getString(R.string.dialog_password_reset));
    }

    @Override
    public void indicateFailure(String error) {
        showAlertDialog(error);
    }

    public void dismissWaitDialog() {
        // Does nothing before the first login attempt or once the dialog is already closed.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        dismissWaitDialog();
        super.onDestroy();
    }

    @Override
    public void redirectToVerification() {
        getListener().showVerifyFragment(null);
    }

    @Override
    public void setEmailText(String text) {
        emailText.setText(text);
    }

    @Override
    public void indicateLoginFailure(String error) {
        // Besides closing the wait dialog and showing the error, the verification flipper returns
        // to its first page so the user can start again.
        dismissWaitDialog();
        showAlertDialog(error);
        viewFlipper.setDisplayedChild(0);
    }
}
