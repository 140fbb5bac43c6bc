/*
 * Holds the search field's state: the selected resolved address, the current suggestion list and
 * the saved address history. Each setter broadcasts the change under its event name. The history
 * is loaded from the address manager when the model is built and reloaded when the manager reports
 * an update. A pinned item can be put ahead of the history when it is read. unbind must be called
 * to detach from the manager.
 */
package com.ralratia.lib.ui.searchview;

import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.ui.MapParametersModel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SearchViewModel extends MapParametersModel {
    public static final String EVENT_ADDRESS_SUGGESTION = "address_suggestion";
    public static final String EVENT_ADDRESS_HISTORY = "address_history";
    public static final String EVENT_SUGGESTION_LIST = "suggestion_list";
    private AddressResolvedSuggestion addressSuggestion;
    private List<AddressSuggestion> suggestionList = new ArrayList<>();
    private List<AddressSuggestion> addressHistory;
    /**
     * Not broadcast when set. It only changes what the next getAddressHistory call returns.
     */
    private AddressSuggestion pinnedHistoryItem;

    private AddressManagerInterface addressManager;
    private final boolean requirePrefix;
    private final int maxRows;

    public SearchViewModel(AddressManagerInterface addressManager, int maxRows, boolean requirePrefix) {
        this.addressManager = addressManager;
        this.requirePrefix = requirePrefix;
        this.maxRows = maxRows;

        addressManager.addListener(addressHistoryListener);
        // The listener is registered before the first load, and both use the same maxRows limit.
        setAddressHistory(convertToSuggestions(addressManager.getAddresses(maxRows)));
    }

    private List<AddressSuggestion> convertToSuggestions(List<FavouriteAddress> addresses) {
        List<AddressSuggestion> suggestions = new ArrayList<>();

        for (FavouriteAddress address : addresses) {
            // Each favourite keeps its own type and label. The history is made only of resolved
            // suggestions.
            suggestions.add(new AddressResolvedSuggestion(address.getAddress(), address.getType(), address.getLabel()));
        }

        return suggestions;
    }

    /**
     * Builds a new list each time, with the pinned item first. Pinned P with history [A, B] gives
     * [P, A, B]. When neither is set, the result is an empty list rather than null.
     */
    public List<AddressSuggestion> getAddressHistory() {
        List<AddressSuggestion> history = new ArrayList<>();


        if (pinnedHistoryItem != null) {
            history.add(pinnedHistoryItem);
        }

        if (addressHistory != null) {
            history.addAll(addressHistory);
        }

        return history;
    }

    public void setAddressHistory(List<AddressSuggestion> addressHistory) {
        List<AddressSuggestion> previous = this.addressHistory;
        this.addressHistory = addressHistory;
        broadcast(EVENT_ADDRESS_HISTORY, previous, addressHistory);
    }

    public AddressResolvedSuggestion getAddressSuggestion() {
        return addressSuggestion;
    }

    public void setAddressSuggestion(AddressResolvedSuggestion addressSuggestion) {
        Timber.i("setAddressSuggestion %s", addressSuggestion);
        AddressResolvedSuggestion previous = this.addressSuggestion;
        this.addressSuggestion = addressSuggestion;
        // The presenter's suggestion listener reacts to this event by calling setAddressSuggestion
        // with the new value.
        broadcast(EVENT_ADDRESS_SUGGESTION, previous, addressSuggestion);
    }

    private AddressManagerInterface.Listener addressHistoryListener = new AddressManagerInterface.Listener() {
        @Override
        public void updated() {
            // Refreshes load at most maxRows rows.
            setAddressHistory(convertToSuggestions(addressManager.getAddresses(maxRows)));
        }

        @Override
        public void error() {
        }
    };

    public List<AddressSuggestion> getSuggestionList() {
        return suggestionList;
    }

    public void setSuggestionList(List<AddressSuggestion> suggestionList) {
        List<AddressSuggestion> previous = this.suggestionList;
        this.suggestionList = suggestionList;
        broadcast(EVENT_SUGGESTION_LIST, previous, suggestionList);
    }

    public void setPinnedHistoryItem(AddressSuggestion pinnedHistoryItem) {
        this.pinnedHistoryItem = pinnedHistoryItem;
    }

    public boolean isRequirePrefix() {
        return requirePrefix;
    }

    @Override
    public void unbind() {
        // Removes this model's listener from the shared address manager, so the manager no longer
        // refreshes a model that is no longer used.
        super.unbind();
        addressManager.removeListener(addressHistoryListener);
    }
}
