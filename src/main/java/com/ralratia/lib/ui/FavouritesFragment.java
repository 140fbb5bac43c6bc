/*
 * Lists the user's favourite addresses and lets them add, relabel or delete entries through the
 * app's AddressManager. Adding uses an AddressSearchView that slides in over the list, and the
 * confirm button is enabled only while the search model holds a resolved suggestion. Each change
 * shows a blocking wait dialog and goes to the manager. The manager's listener then either reloads
 * and re-sorts the favourites, rebuilds the adapter, hides the dialog and slides the search view
 * away, or shows an error instead. Both listeners are registered in onResume and removed in
 * onPause; changes made while paused appear through the reload in onResume.
 */
package com.ralratia.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.joanzapata.iconify.widget.IconTextView;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.location.AddressManager;
import com.ralratia.lib.ui.searchview.AddressResolvedSuggestion;
import com.ralratia.lib.ui.searchview.AddressSearchView;
import com.ralratia.lib.ui.searchview.SearchViewModel;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to hold the list of favourite addresses
 */

public class FavouritesFragment extends RalraTiaFragment<SearchViewModel> {
    //layout views
    private AddressSearchView searchView;
    private RecyclerView addressList;
    private IconTextView emptyText;
    private Button addButton;
    private Button confirmButton;

    private AddressListAdapter adapter;

    private AddressManager addressManager;

    //wait dialog
    private IndeterminateBlockingDialog waitDialog;

    /**
     * Sorted copy of the manager's favourites, rebuilt by updateAddresses. onResume fills it
     * before anything reads its size.
     */
    private List<FavouriteAddress> addresses;
    /**
     * Tracks the search model's address_suggestion property, so the confirm button follows whether
     * a suggestion is present.
     */
    private PropertyChangeListener suggestionListener = event -> {
        confirmButton.setEnabled(event.getNewValue() != null);
    };
    /**
     * Adapter callbacks for deletes and label edits. Each one blocks the UI with the wait dialog,
     * logs the action to both analytics trackers with the app version code, and passes the address
     * to the manager. The result comes back through the manager listener.
     */
    AddressListAdapter.Listener adapterListener = new AddressListAdapter.Listener() {
        @Override
        public void favouriteDeleted(FavouriteAddress address) {
            showWaitDialog();

            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Delete Favourite Address")
                    .build());

            Bundle bundle = new Bundle();
            bundle.putInt("version", getAppState().getVersionCode());
            RalraTiaApp.firebaseAnalytics.logEvent("delete_favourite_address", bundle);
            addressManager.deleteAddress(address);
        }

        @Override
        public void favouriteLabelUpdated(FavouriteAddress address) {
            showWaitDialog();

            RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("Update Favourite Address")
                    .build());

            Bundle bundle = new Bundle();
            bundle.putInt("version", getAppState().getVersionCode());
            RalraTiaApp.firebaseAnalytics.logEvent("update_favourite_address", bundle);

            addressManager.updateAddress(address);
        }
    };

    /**
     * Reacts when the manager finishes a change. On success the list is reloaded before updateUi,
     * so the new adapter sees the fresh data. On error the current list stays and an error dialog
     * appears. Both paths hide the wait dialog and the search view.
     */
    private AddressManagerInterface.Listener listener = new AddressManagerInterface.Listener() {
        @Override
        public void updated() {
            updateAddresses();
            updateUi();
            hideWaitDialog();
            hideSearchView();
        }

        @Override
        public void error() {
            hideWaitDialog();
            showErrorDialog();
            hideSearchView();
        }
    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.FAVOURITES_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_favourites);
    }

    /**
     * Creates the wait dialog once, so the manager callbacks show and hide the same instance for
     * the whole life of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get a reference to the address manager
        addressManager = getRalraTiaApplication().getAddressManager();
        //init dialog (to be utilised in the addressListener)
        waitDialog = new IndeterminateBlockingDialog(getContext(), R.string.dialog_updating);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourites, container, false);

        //init views
        addressList = v.findViewById(R.id.address_list);
        // Tells the RecyclerView that changes to the adapter's items do not change its own size.
        addressList.setHasFixedSize(true);
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyText = v.findViewById(R.id.empty_list_item);
        searchView = v.findViewById(R.id.fav_search_view);
        addButton = v.findViewById(R.id.button_fav_add);
        addButton.setOnClickListener(view -> {
            showSearchView();
        });
        confirmButton = v.findViewById(R.id.button_confirm_fav_add);
        confirmButton.setEnabled(false);
        // Reads the resolved suggestion straight from the search model. With no suggestion the
        // click does nothing. Otherwise the query is cleared and the address is stored as a
        // FAVOURITE entry, with the outcome reported through the manager listener.
        confirmButton.setOnClickListener(view -> {
            AddressResolvedSuggestion suggestion = searchView.getPresenter().getModel().getAddressSuggestion();
            if (suggestion != null) {
                showWaitDialog();

                RalraTiaApp.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("Add Favourite Address")
                        .build());

                Bundle bundle = new Bundle();
                bundle.putInt("version", getAppState().getVersionCode());
                RalraTiaApp.firebaseAnalytics.logEvent("add_favourite_address", bundle);
                searchView.clearQuery();
                addressManager.addToHistory(suggestion.getPhoneAddress(), FavouriteAddress.Type.FAVOURITE);
            }
        });
        searchView.setOnHomeActionClickListener(() -> hideSearchView());
        // The search view shares this fragment's SearchViewModel and receives its lifecycle
        // events.
        searchView.injectModel(getModel());
        addLifecycleListener(searchView);

        return v;
    }

    /**
     * Hides the list, the empty text and the add button, then slides the search view and confirm
     * button into place from 500 pixels above. Suggestions and query are cleared and confirm
     * starts disabled.
     */
    private void showSearchView() {
        addressList.setVisibility(View.INVISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        searchView.setTranslationY(-500);
        searchView.setVisibility(View.VISIBLE);
        searchView.clearSuggestions();
        searchView.clearQuery();
        searchView.animate()
                .setListener(null)
                .translationY(0)
                .alpha(1);
        confirmButton.setEnabled(false);
        confirmButton.setTranslationY(-500);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.animate().translationY(0).alpha(1);
    }

    /**
     * The list and empty text come back only when the slide-out ends, based on the size of
     * addresses at that moment. With three favourites the list shows and the empty text stays
     * hidden; with none it is the other way round.
     */
    private void hideSearchView() {
        searchView.animate()
                .translationY(-500)
                .alpha(0)
                .withEndAction(() -> {
                    addressList.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                    emptyText.setVisibility(addresses.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                });
        confirmButton.animate().translationY(-500).alpha(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAddresses();
        addressManager.addListener(listener);
        searchView.getPresenter().getModel().addListener("address_suggestion", suggestionListener);
        confirmButton.setEnabled(searchView.getPresenter().getModel().getAddressSuggestion() != null);
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        searchView.getPresenter().getModel().removeListener("address_suggestion", suggestionListener);
        addressManager.removeListener(listener);
    }

    /**
     * Builds a new adapter over the current list each time instead of updating the old one. The
     * old adapter's listener is cleared first so it stops reporting into this fragment.
     */
    private void updateUi() {
        if (adapter != null) {
            adapter.setListener(null); //clean up
        }

        adapter = new AddressListAdapter(addresses);
        adapter.setListener(adapterListener);
        addressList.setAdapter(adapter);

        addressList.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        emptyText.setVisibility(addresses.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateAddresses() {
        addresses = new ArrayList<>(addressManager.getFavourites());
        // Sorts with String.compareTo on the address text, which is case-sensitive and puts
        // capital letters first, so "Zoo Road" sorts before "airport".
        Collections.sort(addresses, (o1, o2) -> o1.getAddress().getText().compareTo(o2.getAddress().getText()));
    }

    private void showWaitDialog() {
        // The wait dialog is shown only while the fragment is resumed.
        if (isResumed()) {
            waitDialog.show();
        }
    }

    /**
     * Dismisses only a dialog that is showing, so the manager callbacks and onDestroy can call it
     * without their own checks.
     */
    private void hideWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        hideWaitDialog();

        super.onDestroy();
    }

    /**
     * Shown only while resumed. The error text is fixed and does not depend on which change
     * failed.
     */
    private void showErrorDialog() {
        if (isResumed()) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog);
            b.setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_favourites_error)
                    .setNeutralButton(R.string.button_ok, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .show();
        }
    }
}
