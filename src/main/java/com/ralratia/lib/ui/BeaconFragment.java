package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralratia.lib.R;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

/**
 * Shows the current booking's number in large text, so a driver can find the passenger. Without
 * a booking the screen closes itself.
 */
public class BeaconFragment extends RalraTiaFragment<MapViewModel> implements BeaconFragmentContract.View {
    private BeaconFragmentContract.Presenter presenter;
    private TextView beaconText;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.BEACON_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        checkModel();
        presenter = new BeaconFragmentPresenter(this, getModel());
        View v = inflater.inflate(R.layout.fragment_beacon, container, false);
        beaconText = v.findViewById(R.id.beacon_text);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onViewAttached();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onViewDetached();
    }

    @Override
    public void showBookingNumber(String text) {
        beaconText.setText(text);
    }

    @Override
    public void bookingInvalid() {
        popFragment();
    }
}
