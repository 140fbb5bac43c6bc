/*
 * Base class for login screens. It takes the hosting activity as its LoginActivityListener in
 * onCreate, keeps at most one alert dialog open at a time, and closes that dialog when the
 * fragment is destroyed.
 */
package com.ralratia.lib.ui.login;

import android.app.AlertDialog;
import android.os.Bundle;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.RalraTiaFragment;

public abstract class LoginFragment extends RalraTiaFragment<LoginModel>  {

    private LoginActivityListener listener;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the hosting activity does not implement
        // LoginActivityListener; getListener returns null before onCreate.
        listener = (LoginActivityListener)getActivity();
    }

    public RalraTiaFragment.FragmentType getFragmentType() {
        return FragmentType.LOGIN_FRAGMENT;
    }

    public LoginActivityListener getListener() {
        return listener;
    }

    public void showAlertDialog(String message) {
        // Messages that arrive while the fragment is not resumed are dropped, not queued.
        if (!isResumed()) return;

        // A dialog that is still showing is closed first, so a new message replaces the old one.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setNeutralButton(R.string.button_ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        builder.setMessage(message);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    protected void showFeedbackPage() {
        listener.showFeedbackFragment();
    }

    @Override
    public abstract String getTitle();
}
