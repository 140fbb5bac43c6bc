/*
 * Presenter for sign-in. Email and password sign-in, phone sign-in and code verification all
 * report to one shared authListener. On success, a user whose phone number has at least 10
 * characters goes straight on through autoPhoneAuthPerformed; anyone else is redirected to
 * verification. Password reset uses its own listener, which only reports success or failure to the
 * view.
 */
package com.ralratia.lib.ui.login;

import android.app.Activity;

import com.ralratia.lib.core.auth.AuthenticationManagerInterface;

public class LoginSigninPresenter extends LoginVerifyPresenter implements LoginSigninContract.Presenter {
    public LoginSigninPresenter(LoginSigninContract.View view, AuthenticationManagerInterface authenticationManager, LoginModel model) {
        super(view, authenticationManager, model);
    }

    private LoginSigninContract.View getView() {
        // The cast holds because the constructor only accepts a LoginSigninContract.View.
        return (LoginSigninContract.View)view;
    }

    @Override
    public void signInWithEmailAndPassword(String email, String pass) {
        authenticationManager.signInWithEmailAndPassword(
                email,
                pass,
                authListener
        );
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        // Fills the email field from the model when the view attaches.
        getView().setEmailText(getModel().getEmail());
    }

    public void resetPassword(String email) {
        authenticationManager.resetPassword(
                email,
                new AuthenticationManagerInterface.AuthListener() {
                    @Override
                    public void onSuccess(String userId) {
                        getView().indicatePasswordResetSuccess();
                    }

                    @Override
                    public void onFailure(String error) {
                        getView().indicateFailure(error);
                    }
                }
        );
    }

    /**
     * Shared by signInWithEmailAndPassword, onVerify and sendNumber, so every route ends with the
     * same phone number check.
     */
    private AuthenticationManagerInterface.AuthListener authListener = new AuthenticationManagerInterface.AuthListener() {
        @Override
        public void onSuccess(String userId) {
            getView().dismissWaitDialog();
            // A phone number of at least 10 characters counts as present; a 9-character number,
            // like a null one, leads to redirectToVerification.
            if (authenticationManager.getUser().getPhoneNumber() != null
                    && authenticationManager.getUser().getPhoneNumber().length() >= 10) {
                autoPhoneAuthPerformed(userId);
            } else {
                getView().redirectToVerification();
            }
        }

        @Override
        public void onFailure(String error) {
            // In the sign-in fragment, indicateLoginFailure also closes the wait dialog and resets
            // the verification flipper.
            getView().indicateLoginFailure(error);
        }
    };

    @Override
    public void onVerify(String authCode) {
        // Verification codes report to this presenter's authListener, so they pass through the
        // same phone number check.
        authenticationManager.loginVerificationCodeEntered(
                authCode,
                authListener
        );
    }

    @Override
    public void sendNumber(String number, Activity activity) {
        authenticationManager.signInWithPhoneNumber(
                number,
                activity,
                authListener,
                verificationListener
        );
    }
}
