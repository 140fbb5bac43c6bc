package com.ralratia.lib.ui.login;

import android.app.Activity;

import com.ralratia.lib.core.auth.AuthenticationManagerInterface;

/**
 * Drives phone verification. It sends the number, checks entered codes, and routes the user to
 * sign-up or on to the main screen.
 */
public class LoginVerifyPresenter extends LoginVerifyContract.Presenter {

    /**
     * The view implementing this presenter's functionality
     */
    protected LoginVerifyContract.View view;

    /**
     * The authenticationManager used for dealing with authorization functions.
     */
    protected AuthenticationManagerInterface authenticationManager;

    /**
     * Callbacks that update the view according to the success of the
     * authentication request.
     */
    protected AuthenticationManagerInterface.AuthListener authListener =
            new AuthenticationManagerInterface.AuthListener() {
                @Override
                public void onSuccess(String firebaseToken) {
                    // The string from onSuccess is passed on as the code argument. Null means
                    // there is no code to show.
                    autoPhoneAuthPerformed(firebaseToken);
                }

                @Override
                public void onFailure(String error) {
                    // Failures from both sendNumber and onVerify end here.
                    view.indicateLoginFailure(error);
                }
            };
    /**
     * Callbacks that update the view when the verification code has been sent
     * or the automatic verification has timed out.
     */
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


    /**
     * Construct the LoginVerifyPresenter
     *
     * @param view                   the view implementing this presenter's functionality
     * @param authenticationManager the authentication manager used for authentication.
     */
    public LoginVerifyPresenter(LoginVerifyContract.View view,
                                AuthenticationManagerInterface authenticationManager,
                                LoginModel model) {
        super(model);
        this.view = view;
        this.authenticationManager = authenticationManager;
    }

    /**
     * Ask the authentication manager to verify the number the user entered.
     *
     * @param number   The number to send the SMS verification code to.
     * @param activity The activity from which the number is being sent.
     */
    @Override
    public void sendNumber(String number, Activity activity) {
        // Both listeners are registered here. onVerify below passes only authListener, so
        // code-sent and timeout events come only from this call.
        authenticationManager.verifyPhoneNumber(number,
                activity,
                authListener,
                verificationListener);
    }

    /**
     * Pass the code that the user has entered to the authentication manager.
     *
     * @param code the code received for validation.
     */
    @Override
    public void onVerify(String code) {
        authenticationManager.signupVerificationCodeEntered(code,
                authListener);
    }

    /**
     * When the autoSMS verification completes, initiate the login process in the view.
     *
     * @param code The string response received in the SMS.
     */
    protected void autoPhoneAuthPerformed(String code) {
        // A signed-in user with a null or empty email is sent to sign-up with their phone number,
        // whatever the code. With no user, or with an email, a non-null code is shown and
        // animated, and a null code completes login at once.
        if (authenticationManager.getUser() != null &&
                (authenticationManager.getUser().getEmail() == null ||
                        authenticationManager.getUser().getEmail().isEmpty())) {
            view.redirectToSignup(authenticationManager.getUser().getPhoneNumber());
        } else {
            if (code != null) {
                view.autoPopulateVerificationField(code);
            } else { // autoPhone authentication successful
                view.authenticated();
            }
        }
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        // The view ignores a null number from the model.
        view.setPhoneNumberText(getModel().getPhoneNumber());
    }

    @Override
    public void onViewDetached() {
        // Stores the "+" form returned by the view, which onViewAttached later passes back.
        getModel().setPhoneNumber(view.getPhoneNumberText());
    }
}
