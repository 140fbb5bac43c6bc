/*
 * Views and actions for email and password sign-in and password reset; the view extends the phone
 * verification view, so phone sign-in stays available.
 */
package com.ralratia.lib.ui.login;

public interface LoginSigninContract {
    interface View extends LoginVerifyContract.View {

        void indicatePasswordResetSuccess();

        void indicateFailure(String error);

        void dismissWaitDialog();

        void redirectToVerification();

        void setEmailText(String text);
    }

    interface Presenter {
        void signInWithEmailAndPassword(String user, String pass);

        void resetPassword(String email);
    }
}
