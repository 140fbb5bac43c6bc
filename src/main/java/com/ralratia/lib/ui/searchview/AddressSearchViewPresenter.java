/*
 * Runs the address search field: it turns typed queries into completion requests, shows the
 * results as suggestions, and resolves a picked completion or stored favourite into a full address
 * kept in a SearchViewModel. Text typed by the user comes in through setQuery, and a picked
 * suggestion comes in through setAddressSuggestion. A picked item may first go to the address
 * client, whose callback feeds a resolved suggestion back into setAddressSuggestion. A suppress
 * flag links the two paths, so that text the presenter displays itself is not treated as a new
 * query. The model's suggestion events are sent back into setAddressSuggestion while a view is
 * attached.
 */
package com.ralratia.lib.ui.searchview;

import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressSource;
import com.braromex.smartMove.common.ralratia.json.addresses.PGoogleAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressClientInterface;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AddressSearchViewPresenter extends AddressSearchViewContract.Presenter {

    private AddressClientInterface addressClient;
    /**
     * Set just before a resolved address is displayed. The next non-empty setQuery call then only
     * resets it and returns, without clearing the suggestion or sending a request.
     */
    private boolean suppressQueryChangeListener = false;
    private AddressSearchViewContract.View view;

    /**
     * Passed on as the candidate count in every completion request, both for typed queries and for
     * prefix lookups.
     */
    private int addressAutocompleteCandidatesMaxCount;

    public AddressSearchViewPresenter(AddressSearchViewContract.View view,
                                      AddressClientInterface addressClient,
                                      int addressAutocompleteCandidatesMaxCount,
                                      SearchViewModel model) {

        super(model);
        this.view = view;

        this.queryChangeListener = new AddressQueryChangeListener(this);
        this.addressClient = addressClient;
        this.addressAutocompleteCandidatesMaxCount = addressAutocompleteCandidatesMaxCount;
    }

    public AddressResolvedSuggestion getAddressSuggestion() {
        return getModel().getAddressSuggestion();
    }

    @Override
    public void clearAddressSuggestion() {

        // The guard means a model that is already empty is not set again, so no second suggestion
        // event is broadcast.
        if (getModel().getAddressSuggestion() != null) {
            getModel().setAddressSuggestion(null);
        }
    }


    /**
     * Completion suggestions always need a resolve step. Favourites need one only when their
     * reference comes from SmartMoveDB. Null and all other suggestions are used as they are.
     */
    private boolean needsResolve(AddressSuggestion suggestion) {
        if (suggestion instanceof AddressCompletionSuggestion) {
            return true;
        }

        if (suggestion != null && suggestion.getType() == FavouriteAddress.Type.FAVOURITE) {
            return (suggestion.getAddressReference() != null && suggestion.getAddressReference().getAddressSource() == PAddressSource.SmartMoveDB);
        }

        return false;
    }

    /**
     * This method is re-entrant. After resolveAddressCompletion succeeds, it is called again with
     * an AddressResolvedSuggestion, which takes the else branch. The model's suggestion event also
     * calls it, through suggestionListener.
     */
    public void setAddressSuggestion(AddressSuggestion suggestion) {

        if (needsResolve(suggestion)) {
            view.showProgress();
            resolveAddressCompletion(suggestion.getAddressReference(), suggestion.getBody());
        } else {
            // A null suggestion means deselection: the query text is wiped and the stored
            // suggestion is dropped.
            if (suggestion == null) {
                view.hideProgress();
                view.clearQueryText();
                if (getModel().getAddressSuggestion() != null) {
                    getModel().setAddressSuggestion(null);
                }
            } else {
                view.hideProgress();
                // Set before displayText, so the query update that follows the displayed text does
                // not start a new search or clear the suggestion it came from.
                setSuppressQueryChangeListener(true);

                boolean changed = false;

                if (suggestion instanceof AddressResolvedSuggestion) {
                    AddressResolvedSuggestion resolvedSuggestion = (AddressResolvedSuggestion) suggestion;
                    // This must run before invalidStreet. It can turn a Google reference without a
                    // street into a place, and the change is kept on the suggestion stored below.
                    checkPlaceValidity(resolvedSuggestion);

                    view.displayText(suggestion.getBody());
                    view.setCursorToStart();

                    // Decided by equals on the stored suggestion. When the model broadcast feeds
                    // the same suggestion back in, changed is false, so the value is not stored
                    // again and the view does not lose focus a second time.
                    changed = !suggestion.equals(getModel().getAddressSuggestion());

                    // The prefix prompt is only shown when the model was built with requirePrefix
                    // true.
                    if (getModel().isRequirePrefix()) {
                        if (invalidStreet(resolvedSuggestion)) {
                            view.promptStreetPrefix(resolvedSuggestion.getBody());
                        }
                    }
                }
                if (changed) {
                    getModel().setAddressSuggestion((AddressResolvedSuggestion) suggestion);
                    view.clearFocus();
                }
            }
        }
    }

    /**
     * True when a street-level address, not a place, has no street prefix. For example, a Google
     * reference with isPlace false, street "Main" and prefix "" gives true. The same reference
     * with street "" gives false. A SmartMoveDB reference needs geoStreetId > 0 as well as an
     * empty or null prefix.
     */
    private boolean invalidStreet(AddressResolvedSuggestion resolvedSuggestion) {
        if (resolvedSuggestion.getPhoneAddress() != null && resolvedSuggestion.getPhoneAddress().getAddressReference() != null) {
            PAddressReference addressReference = resolvedSuggestion.getPhoneAddress().getAddressReference();

            if (addressReference.getAddressSource() == PAddressSource.SmartMoveDB) {

                if (addressReference.getSmartmoveDBAddressReference() != null && !addressReference.getSmartmoveDBAddressReference().getIsPlace()) {

                    return (addressReference.getSmartmoveDBAddressReference().getGeoStreetId() > 0 &&
                            (addressReference.getSmartmoveDBAddressReference().getStreetPrefix() == null || addressReference.getSmartmoveDBAddressReference().getStreetPrefix().isEmpty()));

                }

            } else if (addressReference.getAddressSource() == PAddressSource.GoogleMaps) {
                if (addressReference.getGoogleMapsReference() != null && !addressReference.getGoogleMapsReference().getIsPlace()) {
                    if (addressReference.getGoogleMapsReference().getStreet() != null && !addressReference.getGoogleMapsReference().getStreet().isEmpty()) {
                        return (addressReference.getGoogleMapsReference().getStreetPrefix() == null || addressReference.getGoogleMapsReference().getStreetPrefix().isEmpty());
                    }
                }
            }

        }
        return false;
    }

    /**
     * Changes the reference in place. A Google reference marked as not a place, but with a null or
     * empty street, is switched to isPlace true. Other sources are left alone.
     */
    private void checkPlaceValidity(AddressResolvedSuggestion resolvedSuggestion) {
        if (resolvedSuggestion.getPhoneAddress() != null && resolvedSuggestion.getPhoneAddress().getAddressReference() != null &&
                resolvedSuggestion.getPhoneAddress().getAddressReference().getAddressSource() == PAddressSource.GoogleMaps) {

            PAddressReference addressReference = resolvedSuggestion.getPhoneAddress().getAddressReference();
            if (addressReference.getGoogleMapsReference() != null && !addressReference.getGoogleMapsReference().getIsPlace()) {
                PGoogleAddressReference reference = addressReference.getGoogleMapsReference();
                addressReference.getGoogleMapsReference().setIsPlace(reference.getStreet() == null || reference.getStreet().isEmpty());
            }

        }
    }

    private void resolveAddressCompletion(PAddressReference addressReference, String body) {
        Timber.i("resolveAddressCompletion %s", addressReference);
        // On success, the new suggestion is typed SUGGESTION, has no label, and goes back through
        // setAddressSuggestion. There it hides the progress bar and is displayed and stored.
        addressClient.resolveAddress(addressReference, body, new AddressClientInterface.AddressResolveListener() {
            @Override
            public void addressReceived(PPhoneAddress phoneAddress) {
                AddressResolvedSuggestion suggestion = new AddressResolvedSuggestion(phoneAddress, FavouriteAddress.Type.SUGGESTION, null);
                setAddressSuggestion(suggestion);
            }

            @Override
            public void error(String errorMessage) {
                // The error path posts to the main looper before it touches the view.
                new Handler(Looper.getMainLooper()).post(() -> {
                    view.hideProgress();
                    view.error(errorMessage);
                });
            }
        });
    }

    public boolean isSuppressQueryChangeListener() {
        return suppressQueryChangeListener;
    }

    public void setSuppressQueryChangeListener(boolean suppressQueryChangeListener) {
        this.suppressQueryChangeListener = suppressQueryChangeListener;
    }

    public List<AddressSuggestion> getHistory() {
        return getModel().getAddressHistory();
    }

    /**
     * Expects a stored suggestion and map parameters. It reruns completion with the prefix in
     * front of the stored text: prefix "Rue" and body "Main 5" send "Rue Main 5". The first
     * candidate is then resolved through setAddressSuggestion.
     */
    void prefixEntered(String prefix) {
        AddressResolvedSuggestion resolvedSuggestion = (AddressResolvedSuggestion) getAddressSuggestion();

        if (resolvedSuggestion.getPhoneAddress() != null) {

            addressClient.requestAddressCompletion(
                    prefix + " " + resolvedSuggestion.getBody(),
                    addressAutocompleteCandidatesMaxCount,
                    getModel().getMapParameters().getLatitude(), getModel().getMapParameters().getLongitude(),
                    getModel().getMapParameters().getRadius(), getModel().getFleetId(),
                    new AddressClientInterface.AddressCompletionListener() {

                        @Override
                        public void addressesReceived(List<PAddressCompletion> addresses) {
                            if (addresses != null && !addresses.isEmpty()) {
                                setAddressSuggestion(new AddressCompletionSuggestion(addresses.get(0), FavouriteAddress.Type.SUGGESTION));
                            } else {
                                // Calls this listener's own error method, so an empty or null
                                // result shows the message in the view.
                                error("No matching address found");
                            }

                        }

                        @Override
                        public void error(String errorMessage) {
                            view.error(errorMessage);
                        }
                    }
            );

        } else {
            view.error("No matching address found");
        }
    }

    /**
     * Dropping the stored suggestion also clears the query text, through the model event and the
     * null branch of setAddressSuggestion.
     */
    void prefixEntryCancelled() {
        clearAddressSuggestion();
    }

    public void setHistory(List<AddressSuggestion> history) {
        getModel().setAddressHistory(history);
    }

    /**
     * An empty query shows the history and clears the suggestion. A non-empty query that arrives
     * while suppressed is ignored once. Any other query clears the suggestion and may request
     * completions.
     */
    public void setQuery(final String query) {

        if (query.isEmpty()) {
            view.hideProgress();
            view.showHistory();
        } else {

            if (isSuppressQueryChangeListener()) {
                setSuppressQueryChangeListener(false);
                return;
            }
        }

        // Also reached for an empty query, so a pending suppress from an earlier display cannot
        // hide the next query the user types.
        setSuppressQueryChangeListener(false);

        clearAddressSuggestion();

        // No request is made without map parameters or for under 3 characters; "ab" just empties
        // the list, and an empty query keeps the history.
        if (getModel().getMapParameters() == null || query.length() < 3) {

            setSuggestionList(query.isEmpty() ? getHistory() : new ArrayList<>());
            view.hideProgress();
        } else {

            if (query.length() > 0) {

                view.showProgress();

                if (addressClient != null) {
                    addressClient.requestAddressCompletion(query, addressAutocompleteCandidatesMaxCount, getModel().getMapParameters().getLatitude(), getModel().getMapParameters().getLongitude(), getModel().getMapParameters().getRadius(), getModel().getFleetId(), requestListener);

                } else {
                    // With no client, the normal error path is used, so the progress bar shown
                    // just above is hidden again.
                    requestListener.error("Error resolving addresses");
                }

            }

        }
    }

    private AddressQueryChangeListener queryChangeListener;

    /**
     * Turns each completion into a SUGGESTION-typed item, keeping the order the client returned.
     * The result replaces the suggestion list in both the model and the view.
     */
    private AddressClientInterface.AddressCompletionListener requestListener = new AddressClientInterface.AddressCompletionListener() {

        @Override
        public void addressesReceived(List<PAddressCompletion> addresses) {

            List<AddressSuggestion> suggestions = new ArrayList<>();

            for (PAddressCompletion addressCompletion : addresses) {
                suggestions.add(new AddressCompletionSuggestion(addressCompletion, FavouriteAddress.Type.SUGGESTION));
            }

            setSuggestionList(suggestions);
            view.hideProgress();
        }

        @Override
        public void error(String errorMessage) {
            view.hideProgress();
            view.error(errorMessage);
        }
    };

    @Override
    public void onViewAttached() {
        super.onViewAttached();

        // The order matters. The listener is attached first. The stored suggestion is then
        // replayed into the view to restore its text, before the model subscription is added, and
        // the saved suggestion list is shown last.
        view.setQueryChangeListener(queryChangeListener);
        setAddressSuggestion(getModel().getAddressSuggestion());
        getModel().addListener(SearchViewModel.EVENT_ADDRESS_SUGGESTION, suggestionListener);
        view.swapSuggestions(getSuggestionList());
    }

    public void setSuggestionList(List<AddressSuggestion> suggestions) {
        getModel().setSuggestionList(suggestions);
        view.swapSuggestions(suggestions);
    }

    public List<AddressSuggestion> getSuggestionList() {
        return getModel().getSuggestionList();
    }

    @Override
    public void onViewDetached() {
        // Undoes both subscriptions made in onViewAttached, so a detached view gets no more query
        // or model callbacks.
        view.setQueryChangeListener(null);
        getModel().removeListener(SearchViewModel.EVENT_ADDRESS_SUGGESTION, suggestionListener);
    }

    private PropertyChangeListener suggestionListener = evt -> setAddressSuggestion((AddressSuggestion) evt.getNewValue());


}
