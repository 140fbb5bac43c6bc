/*
 * Connects the change-number screen to the authentication manager. sendNumber starts phone
 * verification with two listeners: the verification listener reports that a code was sent or that
 * the wait timed out, and the auth listener reports success or failure. onVerify reuses the same
 * auth listener for a code the user types in. The phone number survives pauses because it is saved
 * into the model on detach and restored on attach.
 */
package com.ralratia.lib.ui;

import android.app.Activity;

import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.ui.login.LoginModel;
import com.ralratia.lib.ui.login.LoginVerifyContract;

/**
 * Class to handle the verification of phone number
 * <p>
 */
public class ChangeNumberVerifyPresenter extends LoginVerifyContract.Presenter {
    //reference to auth manager
    protected AuthenticationManagerInterface authenticationManager;

    protected LoginVerifyContract.View view;
    /**
     * Shared by sendNumber and onVerify. A success from either path goes through
     * autoPhoneAuthPerformed, and any failure becomes indicateLoginFailure.
     */
    protected AuthenticationManagerInterface.AuthListener authListener = new AuthenticationManagerInterface.AuthListener() {
        @Override
        public void onSuccess(String code) {
            autoPhoneAuthPerformed(code);
        }

        @Override
        public void onFailure(String error) {
            view.indicateLoginFailure(error);
        }
    };
    protected AuthenticationManagerInterface.VerificationListener verificationListener =
            new AuthenticationManagerInterface.VerificationListener() {
                @Override
                public void onCodeSent() {
                    view.indicateCodeSent();
                }

                @Override
                public void onTimeOut() {
                    view.indicateTimeout();
                }
            };

    public ChangeNumberVerifyPresenter(LoginVerifyContract.View view, AuthenticationManagerInterface authenticationManager, LoginModel model) {
        super(model);
        this.view = view;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public void sendNumber(String phoneNumber, Activity activity) {
        authenticationManager.verifyPhoneNumber(phoneNumber, activity, authListener, verificationListener);
    }

    @Override
    public void onVerify(String code) {
        authenticationManager.numberChangeVerificationCodeEntered(code, authListener);
    }

    /**
     * A non-null code was detected automatically and is shown to the user before finishing. A null
     * code means authentication has already completed, so the view is told directly.
     */
    protected void autoPhoneAuthPerformed(String code) {
        if (code != null) {
            view.autoPopulateVerificationField(code);
        } else {
            view.authenticated();
        }
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        view.setPhoneNumberText(getModel().getPhoneNumber());
    }

    @Override
    public void onViewDetached() {
        getModel().setPhoneNumber(view.getPhoneNumberText());
    }
}
