package com.ralratia.lib.ui.login;

import android.app.Activity;

import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

/**
 * Contract between the phone-verification screen and its presenter, both built on LoginModel
 * through BaseView and BasePresenter.
 */
public interface LoginVerifyContract {

    /**
     * Minimum number of characters in the phone field before the send button is enabled. Fewer
     * keeps it disabled; more is allowed.
     */
    int PHONE_LENGTH = 10;

    /**
     * The View implemented by the LoginVerifyFragment class.
     */
    interface View extends BaseView<LoginModel> {

        /**
         * Indicates to the user that the login attempt failed.
         */
        void indicateLoginFailure(String errorMessage);

        /**
         * Called when the user has been authenticated.
         */
        void authenticated();

        /**
         * Set the corresponding EditText to the code received in the SMS.
         * Switch the view to the "Verified" animation (checkmark transition)
         * @param verifyCode The string response received in the SMS.
         */
        void autoPopulateVerificationField(String verifyCode);

        /**
         * Indicates to the user that the SMS containing the verification code has been sent.
         */
        void indicateCodeSent();

        /**
         * Indicates to the user that the code has been attempted to be autoPopulated. If this method
         * is called, the autoPopulation feature has timed out.
         */
        void indicateTimeout();

        /**
         * Sets the texted used to enter the phone in the text box.
         * @param phoneNumber
         */
        void setPhoneNumberText(String phoneNumber);

        /**
         * In LoginVerifyFragment this returns the full number with "+" and the country code.
         */
        String getPhoneNumberText();

        /**
         * Used when the phone is verified but the account has no email. The number is carried into
         * the sign-up screen.
         */
        void redirectToSignup(String phoneNumber);

        /**
         * Redirect to sign in screen.
         */
        void redirectToSignin();

    }

    /**
     * sendNumber takes the Activity because the phone verification it starts uses it for automatic
     * verification.
     */
    abstract class Presenter extends BasePresenter<LoginModel> {

        public Presenter(LoginModel model) {
            super(model);
        }

        /**
         * Attempt to validate the phone number.
         * @param number The String representation of the number that the user wants to validate
         * @param activity The activity from which the number is being attempted to be validated
         *                 (used for auto verification).
         */
        public abstract void sendNumber(String number, Activity activity);

        /**
         * Attempt to validate the code entered by the user.
         * @param code the code received for validation.
         */
        public abstract void onVerify(String code);
    }

}
