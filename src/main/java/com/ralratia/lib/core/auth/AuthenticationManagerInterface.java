/*
 * Declares account handling: email and phone sign-in, sign-up, profile updates, password reset and
 * sign-out. Results arrive asynchronously through AuthListener callbacks, and identity changes are
 * pushed to registered IdentityListeners. The phone flows also report progress through a
 * VerificationListener, and the code the user types is then passed back through one of the
 * CodeEntered methods.
 */
package com.ralratia.lib.core.auth;

import android.app.Activity;

import com.ralratia.lib.core.model.User;

public interface AuthenticationManagerInterface {

    void signInWithEmailAndPassword(final String email, final String password, final AuthListener listener);

    void createUserWithEmailAndPassword(final String email, final String password, final String name, final AuthListener listener);

    void verifyPhoneNumber(final String number, final Activity activity, final AuthListener listener, final VerificationListener verificationListener);

    void signInWithPhoneNumber(final String number, final Activity activity, final AuthListener listener, final VerificationListener verificationListener);

    void updateUserDetails(final String email, final String password, final String name, final AuthListener authListener);

    void resetPassword(final String email, final AuthListener authListener);

    void addIdentityListener(IdentityListener listener);

    void removeIdentityListener(IdentityListener listener);

    User getUser();

    boolean isUserSignupCompleted();

    void signOut();

    void signupVerificationCodeEntered(final String verificationCode, final AuthListener authListener);

    void loginVerificationCodeEntered(final String code, final AuthListener listener);

    void numberChangeVerificationCodeEntered(final String newNumber, final AuthListener listener);

    public interface AuthListener {
        void onSuccess(String message);

        void onFailure(String message);
    }

    public interface IdentityListener {
        /**
         * Called on registered listeners; the isSignout flag lets them tell a sign-out apart from
         * other identity changes.
         */
        void userChanged(User user, boolean isSignout);
    }

    public interface VerificationListener {
        void onTimeOut();

        void onCodeSent();

    }
}
