package com.ralratia.lib.ui.searchview;

import com.arlib.floatingsearchview.FloatingSearchView;

/**
 * Passes each change of the search text to the presenter, which decides whether to show history
 * or request completions.
 */
public class AddressQueryChangeListener implements FloatingSearchView.OnQueryChangeListener {
    private AddressSearchViewContract.Presenter presenter;

    public AddressQueryChangeListener(AddressSearchViewContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        presenter.setQuery(newQuery);
    }
}
