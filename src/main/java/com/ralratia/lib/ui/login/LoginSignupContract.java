/*
 * Contract between the sign-up screen and its presenter. The view exposes the name, email, phone
 * and password fields along with error, prompt and reset calls. The presenter is an abstract
 * BasePresenter over LoginModel with a single attemptAuth step.
 */
package com.ralratia.lib.ui.login;

import com.mobsandgeeks.saripaar.ValidationError;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

public interface LoginSignupContract {
    public interface View extends BaseView<LoginModel> {

        void setEmailText(String text);

        void setPhoneText(String text);

        void setNameText(String text);

        String getNameText();

        String getEmailText();

        String getPhoneText();

        String getPasswordText();

        void showAlertDialog(String error);

        void reportValidationError(ValidationError error);

        void authenticated();

        void showPromptDialog();

        /**
         * Used to return the screen's view switcher to its starting state.
         */
        void resetViewSwitcher();
    }

    public abstract class Presenter extends BasePresenter<LoginModel> {
        public Presenter(LoginModel model) {
            super(model);
        }

        /**
         * Package-private, so it can only be called from within com.ralratia.lib.ui.login.
         */
        abstract void attemptAuth();
    }
}
