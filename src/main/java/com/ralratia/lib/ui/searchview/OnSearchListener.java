package com.ralratia.lib.ui.searchview;

import android.os.Bundle;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.data.FavouriteAddress;

import java.util.ArrayList;

/**
 * Handles picks and the search action from the floating search view. Each pick is logged as an
 * analytics event with its type, passed to the presenter, and the suggestion list is then emptied.
 */
public class OnSearchListener implements FloatingSearchView.OnSearchListener {
    private AddressSearchViewContract.Presenter presenter;


    public OnSearchListener(AddressSearchViewContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
        AddressSuggestion addressSuggestion = (AddressSuggestion) searchSuggestion;

        // This changes the clicked object itself, before the log, so a fresh SUGGESTION is
        // recorded and kept as HISTORICAL.
        if (addressSuggestion.getType() == FavouriteAddress.Type.SUGGESTION) {
            addressSuggestion.setType(FavouriteAddress.Type.HISTORICAL);
        }

        Bundle bundle = new Bundle();
        bundle.putString("type", addressSuggestion.getType().name());

        RalraTiaApp.firebaseAnalytics.logEvent("address_suggestion_selected", bundle);

        presenter.setAddressSuggestion(addressSuggestion);
        presenter.setSuggestionList(new ArrayList<>());
    }

    @Override
    public void onSearchAction(String currentQuery) {
        if (presenter.getAddressSuggestion() != null) {
            // Treats the search key as a fresh click on the stored suggestion. When none is
            // stored, it does nothing.
            onSuggestionClicked(presenter.getAddressSuggestion());
        }
    }
}
