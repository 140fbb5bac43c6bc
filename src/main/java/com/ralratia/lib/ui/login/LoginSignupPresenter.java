/*
 * Runs signup. attemptAuth passes the view's email, password and name to the authentication
 * manager, and authListener routes the outcome. On success it resets the view, then finishes login
 * if the user has a phone number or asks the view to prompt for verification if not. Name, email
 * and phone are copied to the model on detach and back on attach.
 */
package com.ralratia.lib.ui.login;

import com.ralratia.lib.core.auth.AuthenticationManagerInterface;

public class LoginSignupPresenter extends LoginSignupContract.Presenter {

    /**
     * The view implementing this presenter's functionality
     */
    private LoginSignupContract.View view;

    /**
     * The authenticationManager used for dealing with authorization functions.
     */
    private AuthenticationManagerInterface authenticationManager;

    /**
     * Callbacks for when authentication requests complete
     */
    private AuthenticationManagerInterface.AuthListener authListener = new AuthenticationManagerInterface.AuthListener() {
        @Override
        public void onSuccess(String firebaseToken) {
            view.resetViewSwitcher();
            // A null phone number and an empty one are both treated as missing, which leads to the
            // verification prompt.
            if (authenticationManager.getUser().getPhoneNumber() != null &&
                    !authenticationManager.getUser().getPhoneNumber().isEmpty()) {
                view.authenticated();
            } else {
                view.showPromptDialog();
            }
        }

        @Override
        public void onFailure(String error) {
            // The error is shown before the switcher resets so the button is ready for a retry.
            view.showAlertDialog(error);
            view.resetViewSwitcher();

        }
    };

    /**
     * Construct the LoginSignupPresenter
     *
     * @param view the view implementing this presenter's functionality
     */
    public LoginSignupPresenter(LoginSignupContract.View view, AuthenticationManagerInterface authenticationManager
    , LoginModel model) {
        super(model);
        this.view = view;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        view.setNameText(getModel().getName());
        view.setEmailText(getModel().getEmail());
        view.setPhoneText(getModel().getPhoneNumber());
    }

    @Override
    public void onViewDetached() {
        // The password is never saved, so it is not restored on the next attach.
        getModel().setName(view.getNameText());
        getModel().setEmail(view.getEmailText());
        getModel().setPhoneNumber(view.getPhoneText());
    }

    @Override
    void attemptAuth() {
        // Arguments go in the order email, password, name, and the callback comes last.
        authenticationManager.createUserWithEmailAndPassword(view.getEmailText(),
                view.getPasswordText(),
                view.getNameText(),
                authListener);
    }
}
