/*
 * First login screen, with buttons that ask the host activity to open sign-in or sign-up. Each
 * time it resumes it checks Google Play services and, when they are not usable, shows the
 * library's resolution dialog or a plain fallback alert.
 */
package com.ralratia.lib.ui.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralratia.lib.R;

public class LoginOptionsFragment extends LoginFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_options, container, false);
        Button signinButton = view.findViewById(R.id.button_login);
        Button signupButton = view.findViewById(R.id.button_phone_signup);
        signinButton.setOnClickListener(clickedView -> {
            // The listener is null until onCreate has run, so clicks are ignored before then.
            if (getListener() != null) {
                getListener().showSigninFragment();
            }
        });
        signupButton.setOnClickListener(clickedView -> {
            if (getListener() != null) {
                // A null phone opens sign-up with no number filled in.
                getListener().showSignupFragment(null);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so after the user installs or updates Play services the
        // check passes and no dialog appears; while they stay unusable, the dialog appears on each
        // resume.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (code != ConnectionResult.SUCCESS) {
            // 105 is the request code handed to getErrorDialog for any result the resolution
            // returns.
            Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 105);
            // getErrorDialog returns null when the error is not one the user can resolve, so the
            // fallback alert only offers dismissal.
            if (d != null) {
                d.show();
            } else {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.google_play_services_error_fallback_dialog_title);
                alertDialog.setMessage(R.string.google_play_services_error_fallback_dialog_message);
                alertDialog.setNegativeButton(R.string.ralratia_generic_dismiss_button_label, null);
                alertDialog.create().show();
            }
        }
    }

    @Override
    protected void updateParentViews() {
        // Hides the toolbar, its title and the back arrow on this entry screen.
        showToolbar(false);
        setDisplayShowTitleEnabled(false);
        showArrowNavigation(false);
        showToolbar(false);
    }

    public String getTitle() {
        return null;
    }
}
