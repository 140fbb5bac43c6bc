/*
 * Keeps the attribute list, the selected attribute, the passenger count and the pickup time flow
 * in step between MapViewModel, app state and the overlay view. onViewAttached copies the
 * available attributes, picks a default selection and registers listeners on app state, the model
 * and the pickup time model. onViewDetached removes the same listeners, so the two calls must come
 * in pairs. Model events then drive the view: "attribute" redraws the button, "date_set" opens the
 * time picker, "ambiguous_time" and "invalid_time" show prompts. A pickup address change starts an
 * asynchronous fleet lookup, and its result is stored in the pickup time model.
 */
package com.ralratia.lib.ui.mapfragment;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.ui.searchview.AddressResolvedSuggestion;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ActionButtonOverlayPresenter  extends ActionButtonOverlayContract.Presenter {

    private ActionButtonOverlayContract.View view;
    private AppStateInterface appState;
    private FleetManagerInterface fleetManager;
    private List<PAttribute> attributes;
    /**
     * -1 means no preferred attribute; the value is reloaded from app state on each attach.
     */
    private int prefAttrId = -1;


    public ActionButtonOverlayPresenter(
            ActionButtonOverlayContract.View view,
            AppStateInterface appState,
            FleetManagerInterface fleetManager,
            MapViewModel model) {
        super(model);
        this.view = view;
        this.appState = appState;
        this.fleetManager = fleetManager;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();

        this.prefAttrId = appState.getPreferredAttributeId();

        // Add attributes to array.
        if (appState.getAvailableAttributes() != null) {
            // Unlike the change listener, this first copy does not add the "Any" entry.
            attributes = appState.getAvailableAttributes().isEmpty() ?
                    new ArrayList<>() :
                    new ArrayList<>(appState.getAvailableAttributes());
            updateAttribute();
        }
        // Registered after the initial copy, so later list changes reach the presenter through
        // attrChangeListener.
        appState.addAvailableAttributesChangeListener(attrChangeListener);
        getModel().addListener("booking", bookingListener);

        getModel().addListener("attribute", buttonUpdateListener);

        getModel().getPickupTimeModel().addListener("date_set", dateSetListener);
        getModel().getPickupTimeModel().addListener("ambiguous_time", ambiguousTimeListener);
        getModel().getPickupTimeModel().addListener("invalid_time", invalidTimeListener);

        getModel().addListener("pickup_address_suggestion", pickupAddressListener);
    }

    private void updateFleetsAtPickup () {
        // Clear out the old fleets
        getModel().getPickupTimeModel().setFleetsAtPickup(null, null);

        // Update if possible
        AddressResolvedSuggestion pickupSuggestion = getModel().getPickupAddressSuggestion();
        // The lookup runs only when the suggestion carries GPS coordinates; otherwise fleets stay
        // null and validateFleetData will try again later.
        if (pickupSuggestion != null && pickupSuggestion.getPhoneAddress() != null &&
                pickupSuggestion.getPhoneAddress().getGpsCoordinates() != null) {

            fleetManager.getAllFleetsAtLocation(pickupSuggestion.getPhoneAddress().getGpsCoordinates(),
                    new FleetManagerInterface.AllFleetsListener() {
                        @Override
                        public void onSuccess(Collection<PFleet> possibleFleets, boolean couldFindNone) {
                            // Without fleet ids in the app settings the result is dropped, and
                            // fleets stay null.
                            if (appState.getAppSettings() == null || appState.getAppSettings().getFleetIds() == null) {
                                onError();
                            } else {
                                // When couldFindNone is true, null is stored, which looks the same
                                // as "not loaded", so a later validateFleetData repeats the
                                // lookup.
                                getModel().getPickupTimeModel().setFleetsAtPickup(couldFindNone ? null : possibleFleets,
                                        appState.getAppSettings().getFleetIds());
                            }
                        }

                        @Override
                        public void onError() {
                            // Nothing to do, stay silent
                        }
                    });
        }
    }

    @Override
    public void onViewDetached() {
        appState.removeAvailableAttributesChangeListener(attrChangeListener);
        getModel().removeListener("booking", bookingListener);
        getModel().removeListener("attribute", buttonUpdateListener);

        getModel().getPickupTimeModel().removeListener("date_set", dateSetListener);
        getModel().getPickupTimeModel().removeListener("ambiguous_time", ambiguousTimeListener);
        getModel().getPickupTimeModel().removeListener("invalid_time", invalidTimeListener);

        getModel().removeListener("pickup_address_suggestion", pickupAddressListener);
    }

    private void updateAttribute() {
        // Find preferred attribute id from appstate storage
        if (attributes != null) {
            // A default is chosen only when the model has no attribute yet, so an existing
            // selection survives re-attaches and list updates.
            if (getModel().getAttributeValue() == null &&
                    appState.getAvailableAttributeMap() != null &&
                    appState.getAvailableAttributes() != null) {

                // Create pointer and default attribute stub
                PAttribute pref = null;
                PAttribute defaultAttribute = PAttribute.getDefaultAttribute();
                List<PAttribute> availableAttributes = appState.getAvailableAttributes();

                // Assess preferred attribute or first available attribute
                if (prefAttrId >= 0)
                    pref = appState.getAvailableAttributeMap().get(prefAttrId);
                // Fallback order: preferred id found in the map, then the default stub if its id
                // is in the map, then the first available attribute. For example, a preferred id
                // of 5 missing from the map, with the default id present, selects the stub object
                // itself rather than the map's entry.
                if (pref == null && appState.getAvailableAttributeMap().containsKey(defaultAttribute.getId())) {
                    pref = defaultAttribute;
                } else if (pref == null && availableAttributes.size() > 0) {
                    pref = availableAttributes.get(0);
                }
                // May set null when no attributes are available.
                getModel().setAttributeValue(pref);
            }

            // The button is refreshed even when the existing selection was kept.
            updateAttrButton();
        }
    }

    private void updateAttrButton() {
        PAttribute val = getModel().getAttributeValue();

        // 0 is sent when nothing is selected.
        int globalAttributeForImage = (val != null) ? val.getId() : 0;
        // If we have one custom app fleet we should store the values from that fleet's attribute
        if ( appState.getCustomAppFleet().size() == 1 && val != null ) {
            // With exactly one custom app fleet, the selected fleet-specific id is translated to a
            // global id before it picks the button image; the name is still taken from the
            // selected attribute.
            globalAttributeForImage = appState.getCustomAppFleet()
                    .get(0)
                    .getGlobalAttributeIdFromFleetAttributeId(val.getId());

        }


        String name = val != null ? val.getName() : null;

        view.updateAttrButtonValue(
                globalAttributeForImage, name, getNumPassengers());
    }

    /* Methods required to access elements in Model layer. */

    public LocalTime getDate() {
        return getModel().getBookingDate();
    }

    @Override
    public void setLocalDate(LocalTime localTime) {
        getModel().setBookingDate(localTime);
    }

    @Override
    public int getNumPassengers() {
        return getModel().getNumPassengers();
    }

    @Override
    public void setNumPassengers(int numPassengers) {
        getModel().setNumPassengers(numPassengers);
    }

    @Override
    public List<PAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributeValue(PAttribute attribute) {
        getModel().setAttributeValue(attribute);
    }

    @Override
    public void  validateFleetData() {
        // It is possible that fleet data is not ready to populate the picker dialog
        if (getModel().getPickupTimeModel().getFleetsAtPickup() == null)
            updateFleetsAtPickup();
    }

    @Override
    void setPickupValidatedTime(Date pickupValidatedTime) {
        getModel().getPickupTimeModel().setPickupValidatedTime(pickupValidatedTime);
    }

    @Override
    Calendar getPickupTimeZoneCalendar() {
        return getModel().getPickupTimeModel().getPickupTimeZoneCalendar();
    }

    @Override
    public PAttribute getAttributeValue() {
        return getModel().getAttributeValue();
    }

    /*    Listeners    */

    // AttrListener for updating button
    private PropertyChangeListener attrChangeListener = new PropertyChangeListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent pce) {
            // The event's new value must be a List of PAttribute; any other type throws
            // ClassCastException.
            attributes = new ArrayList<>(((List<PAttribute>) pce.getNewValue()));

            // A synthetic "Any" entry with id 0 is put at index 0, so 3 attributes from app state
            // give a list of 4. updateAttribute picks its default from app state, not from this
            // list.
            final PAttribute anyAttribute = new PAttribute();
            anyAttribute.setId(0);
            anyAttribute.setVehicleType(true);
            anyAttribute.setRequired(false);
            anyAttribute.setName("Any");
            anyAttribute.setDescription("Any vehicle type");

            attributes.add(0, anyAttribute);

            updateAttribute();
        }
    };

    private PropertyChangeListener bookingListener = pce -> {
        // Any booking change clears the chosen pickup local time.
        getModel().getPickupTimeModel().setPickupLocalTime(null);
    };

    private PropertyChangeListener buttonUpdateListener = pce -> {
        updateAttrButton();
    };


    /*
     * Listeners for Pickup Time Model properties
     */
    private PropertyChangeListener dateSetListener = pce -> {
        // A "date_set" event that leaves the local time null does not open the time picker.
        if (getModel().getPickupTimeModel().getPickupLocalTime() != null)
            view.onDateSelected();
    };
    private PropertyChangeListener ambiguousTimeListener = pce -> {
        // The new value is passed to the view as the array of before and after dates.
        view.promptAmbiguousTime((Date[]) pce.getNewValue());
    };
    private PropertyChangeListener invalidTimeListener = pce -> {
        view.warnInvalidTimeAdjusted();
    };
    private PropertyChangeListener pickupAddressListener = pce -> {
        // Asynchronously delegate fleet data for pickup to pickup model
        updateFleetsAtPickup();
    };
}
