/*
 * Combines two per-bar search models into one model the overlay's listeners can watch. The
 * selected addresses are held by the child models: this class's setters and getters pass straight
 * through to them, and each child's EVENT_ADDRESS_SUGGESTION comes back here under a pickup or
 * destination name, so one listener can tell the bars apart. Map area and fleet changes go down to
 * both children first, then to the parent's own state.
 */
package com.ralratia.lib.ui.mapfragment;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.ui.MapParametersModel;
import com.ralratia.lib.ui.searchview.AddressResolvedSuggestion;
import com.ralratia.lib.ui.searchview.SearchViewModel;

import java.beans.PropertyChangeListener;

/**
 * State of the pickup and destination search bars. Each bar has its own search model; their
 * selected addresses are re-broadcast here as EVENT_PICKUP_ADDRESS_SUGGESTION and
 * EVENT_DEST_ADDRESS_SUGGESTION, and the map area and fleet are passed down to both.
 */
public class SearchOverlayModel extends MapParametersModel {
    public static final String EVENT_PICKUP_ADDRESS_SUGGESTION = "pickup_address_suggestion";
    public static final String EVENT_DEST_ADDRESS_SUGGESTION = "dest_address_suggestion";

    private final SearchViewModel pickupSearchModel;
    private final SearchViewModel destSearchModel;

    /**
     * The child's old and new values are passed on unchanged; while this model's events are
     * suppressed the forwarded event is dropped, even though the child has already sent its own.
     */
    private PropertyChangeListener pickupListener = evt ->
            broadcast(EVENT_PICKUP_ADDRESS_SUGGESTION, evt.getOldValue(), evt.getNewValue());
    private PropertyChangeListener destListener = evt ->
            broadcast(EVENT_DEST_ADDRESS_SUGGESTION, evt.getOldValue(), evt.getNewValue());

    /**
     * maxRows limits the address history each bar starts with.
     */
    public SearchOverlayModel(AddressManagerInterface addressManager, int maxRows) {
        // Both bars use the same address manager and the same row limit.
        pickupSearchModel = new SearchViewModel(addressManager, maxRows, true);
        destSearchModel = new SearchViewModel(addressManager, maxRows, true);
        // Each bar's history starts with the entry that picks the point on the map instead.
        PPhoneAddress pickFromMap = new PPhoneAddress();
        pickFromMap.setText("Pick on the map");
        pickupSearchModel.setPinnedHistoryItem(new AddressResolvedSuggestion(pickFromMap, FavouriteAddress.Type.PICKFROMMAP, null));
        destSearchModel.setPinnedHistoryItem(new AddressResolvedSuggestion(pickFromMap, FavouriteAddress.Type.PICKFROMMAP, null));
        // The forwarding listeners are added here and are not removed in this class, so they last
        // as long as the child models.
        pickupSearchModel.addListener(SearchViewModel.EVENT_ADDRESS_SUGGESTION, pickupListener);
        destSearchModel.addListener(SearchViewModel.EVENT_ADDRESS_SUGGESTION, destListener);
    }

    public SearchViewModel getPickupSearchModel() {
        return pickupSearchModel;
    }

    public SearchViewModel getDestSearchModel() {
        return destSearchModel;
    }

    public AddressResolvedSuggestion getPickupAddressSuggestion() {
        return pickupSearchModel.getAddressSuggestion();
    }

    /**
     * No event is sent from here; any EVENT_PICKUP_ADDRESS_SUGGESTION comes from the pickup
     * model's own broadcast through pickupListener, and the same holds for the destination setter.
     */
    public void setPickupAddressSuggestion(AddressResolvedSuggestion suggestion) {
        pickupSearchModel.setAddressSuggestion(suggestion);
    }

    public AddressResolvedSuggestion getDestAddressSuggestion() {
        return destSearchModel.getAddressSuggestion();
    }

    public void setDestAddressSuggestion(AddressResolvedSuggestion suggestion) {
        destSearchModel.setAddressSuggestion(suggestion);
    }

    @Override
    public void setMapParameters(MapParameters mapParameters) {
        // The children are updated before super, so both bars already hold the new area when the
        // parent's setter runs.
        pickupSearchModel.setMapParameters(mapParameters);
        destSearchModel.setMapParameters(mapParameters);
        super.setMapParameters(mapParameters);
    }

    @Override
    public void setFleetId(int fleetId) {
        // As with the map area, both bars get the fleet before the parent stores it.
        pickupSearchModel.setFleetId(fleetId);
        destSearchModel.setFleetId(fleetId);
        super.setFleetId(fleetId);
    }
}
