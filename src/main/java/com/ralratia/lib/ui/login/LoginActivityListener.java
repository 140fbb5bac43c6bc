/*
 * Calls that login fragments make on their hosting activity to switch screens, finish login or
 * fetch a model; a null phone opens a screen without a number.
 */
package com.ralratia.lib.ui.login;

import com.ralratia.lib.ui.RalraTiaFragment;
import com.ralratia.lib.ui.base.PresenterModel;

public interface LoginActivityListener {
    void showVerifyFragment(String phone);

    void showSignupFragment(String phone);

    void showSigninFragment();

    void showFeedbackFragment();

    void showLoginOptionsFragment();

    void loginComplete();

    PresenterModel getModel(RalraTiaFragment.FragmentType type);
}
