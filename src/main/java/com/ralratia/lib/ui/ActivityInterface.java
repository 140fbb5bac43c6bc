package com.ralratia.lib.ui;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.ralratia.lib.ui.base.PresenterModel;

/**
 * The main activity as its fragments see it: models by screen type, navigation, drawer and
 * keyboard.
 */
public interface ActivityInterface {
    PresenterModel getModel(RalraTiaFragment.FragmentType fragmentType);

    void highlightMenuItemForFragment(RalraTiaFragment fragment);

    void setArrowNavigation(boolean value);

    void lockNavDrawer(boolean value);

    void pushFragment(RalraTiaFragment fragment);

    void updateCurrentFragment(RalraTiaFragment.FragmentType fragmentType);

    void popFragment();

    void pushDialogFragment(DialogFragment dialog, String tag);

    void setActiveFragment(RalraTiaFragment fragment);

    void makeToast(String message, int length);

    void hideKeyboard(View view);

    void showKeyboard(View view);

    boolean rateApp();

    void launchIntent(Intent intent);
}
