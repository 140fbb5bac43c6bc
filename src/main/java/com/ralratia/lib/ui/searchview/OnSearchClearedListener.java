/*
 * Links the floating search view's clear action to the presenter it was built with. Each click
 * calls clearAddressSuggestion and does nothing else.
 */
package com.ralratia.lib.ui.searchview;

import com.arlib.floatingsearchview.FloatingSearchView;

/**
 * Clearing the search text also drops the selected address.
 */
public class OnSearchClearedListener implements FloatingSearchView.OnClearSearchActionListener {
    private AddressSearchViewContract.Presenter presenter;

    public OnSearchClearedListener(AddressSearchViewContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClearSearchClicked() {
        presenter.clearAddressSuggestion();
    }
}
