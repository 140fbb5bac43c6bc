/*
 * Shows the configuration layout as a fragment of the configuration type. It only inflates the
 * layout and has no other logic, and getTitle returns null, so this screen supplies no title.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralratia.lib.R;

/**
 * Fragment to display configuration settings
 */

public class ConfigurationFragment extends RalraTiaFragment {

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CONFIGURATION_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_configuration, container, false);
    }

    @Override
    public String getTitle() {
        return null;
    }
}
