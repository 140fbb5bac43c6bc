/*
 * Holds the map screen's observable state for one booking flow: the live booking, the proposed or
 * historical booking being rebuilt, markers, route, ETA, fleet choice, passenger count, attribute
 * and pickup time. Most setters store the new value and then broadcast a named event with the old
 * and new values, so views react through the SearchOverlayModel broadcast mechanism rather than by
 * polling. The booking manager's update listener is registered at construction and removed in
 * unbind, and each booking update re-reads the manager's current booking through setBooking.
 * createPhoneBookingFromModel turns the pickup and destination suggestions, passenger count,
 * attribute and pickup time into a PBooking and publishes it as the phone booking.
 */
package com.ralratia.lib.ui.mapfragment;

import android.location.Location;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.directions.Route;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.model.ProposedBooking;
import com.ralratia.lib.location.Eta;
import com.ralratia.lib.ui.mapfragment.picker.PickupTimeModel;
import com.ralratia.lib.ui.searchview.AddressResolvedSuggestion;
import com.ralratia.lib.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MapViewModel extends SearchOverlayModel {

    /**
     * Event names passed to broadcast; each setter below uses the one matching its field, so a
     * listener filters on these strings.
     */
    public static final String EVENT_BOOKING = "booking";
    public static final String EVENT_PROPOSED_BOOKING = "proposed_booking";
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_SLIDING_PANEL_STATE = "sliding_panel_state";
    public static final String EVENT_FLEET_CANDIDATES = "fleet_candidates";
    public static final String EVENT_SELECTED_FLEET = "selected_fleet";
    public static final String EVENT_PHONE_BOOKING = "phone_booking";
    public static final String EVENT_ROUTE_POINTS = "route_points";
    public static final String EVENT_BOOKING_DATE = "booking_date";
    public static final String EVENT_NUM_PASSENGERS = "num_passengers";
    public static final String EVENT_ATTRIBUTE = "attribute";
    public static final String EVENT_START_MARKER = "start_marker";
    public static final String EVENT_END_MARKER = "end_marker";
    public static final String EVENT_ETA_DURATION = "eta_duration";
    public static final String EVENT_VEHICLE = "vehicle";

    /**
     * Panel modes with stable integer values, so a stored or transmitted int can be mapped back
     * with fromValue.
     */
    public enum SlidingPanelViewState {
        FLEET_SELECT(0),
        CONFIRM_BOOKING(1),
        BOOKING_INFO(2),
        ;

        private int value;

        private SlidingPanelViewState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; any value with no match, such as 5 or -1, falls back
         * to FLEET_SELECT instead of returning null.
         */
        public static MapViewModel.SlidingPanelViewState fromValue(int value) {
            for (MapViewModel.SlidingPanelViewState v : MapViewModel.SlidingPanelViewState.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }

            return FLEET_SELECT;
        }
    }

    private AppStateInterface appState;
    private BookingManagerInterface bookingManager;
    private AuthenticationManagerInterface authenticationManager;

    /**
     * Raw panel state int with its own event, kept separately from slidingPanelViewState, which is
     * stored without any broadcast.
     */
    private int slidingPanelStateValue;

    private LatLng startMarker;
    private LatLng endMarker;

    private Eta etaDuration;

    private PAttribute attributeValue;

    private Location location;
    private SlidingPanelViewState slidingPanelViewState = null;
    private List<PFleetCandidate> fleetCandidates;
    private PFleetCandidate selectedFleet;
    private PBooking phoneBooking;
    private Booking booking;
    private Route route;
    /**
     * Starts at 1 so a new booking never asks for zero passengers.
     */
    private int numPassengers = 1;
    private PickupTimeModel pickupTimeModel;
    private String vehicleDesc;
    private ProposedBooking proposedBooking;
    private final int[] fleetAttributes;

    /**
     * Both update callbacks ignore their arguments and re-read the manager's current booking, so
     * the model always mirrors whatever the manager reports now; errors are dropped.
     */
    private BookingManagerInterface.UpdateListener bookingUpdateListener = new BookingManagerInterface.UpdateListener() {
        @Override
        public void bookingsUpdated() {
            setBooking(bookingManager.getCurrentBooking());
        }

        @Override
        public void bookingStatusUpdated(String bookingId, PhoneBookingStatus bookingStatus, boolean bookingAssigned) {
            setBooking(bookingManager.getCurrentBooking());
        }

        @Override
        public void error() {

        }
    };

    public MapViewModel(AppStateInterface appState,
                        BookingManagerInterface bookingManager,
                        AuthenticationManagerInterface authenticationManager,
                        int defaultSearchRadiusMetres,
                        AddressManagerInterface addressManager,
                        PickupTimeModel pickupTimeModel,
                        int[] fleetAttributes) {
        super(addressManager, defaultSearchRadiusMetres);

        this.appState = appState;
        this.bookingManager = bookingManager;
        this.authenticationManager = authenticationManager;
        this.pickupTimeModel = pickupTimeModel;
        // The listener is registered before the initial setBooking below, so the constructor also
        // broadcasts EVENT_BOOKING once with a null old value.
        bookingManager.addUpdateListener(bookingUpdateListener);
        this.fleetAttributes = fleetAttributes;

        setBooking(bookingManager.getCurrentBooking());
    }

    public Booking getBooking() {
        return booking;
    }

    /**
     * A null, deleted, completed, cancelled or no-show booking is treated as no booking: the
     * stored booking becomes null and the app state's last vehicle location is cleared. For any
     * other booking the vehicle description is refreshed from the last vehicle location, or set to
     * null if none is stored. EVENT_BOOKING is broadcast even when the value did not change.
     */
    public void setBooking(Booking booking) {
        Booking oldBooking = this.booking;

        if (booking == null || booking.getTimeDeleted() != null || booking.getStatus() == PhoneBookingStatus.Complete ||
                booking.getStatus() == PhoneBookingStatus.Cancelled || booking.getStatus() == PhoneBookingStatus.NoShow) {
            appState.setLastVehicleLocation(null);
            booking = null;
        } else {
            PVehicleLocation v = appState.getLastVehicleLocation();
            setVehicleDesc(v == null ? null : v.getVehicleDescription());
        }

        this.booking = booking;
        broadcast(EVENT_BOOKING, oldBooking, this.booking);
    }

    public ProposedBooking getProposedBooking() {
        return proposedBooking;
    }

    public void setProposedBooking(ProposedBooking booking) {
        ProposedBooking oldBooking = this.proposedBooking;
        this.proposedBooking = booking;

        broadcast(EVENT_PROPOSED_BOOKING, oldBooking, this.proposedBooking);
    }

    /**
     * Refills the search fields from a past booking; with isReturnBooking the pickup and first
     * destination are swapped. Markers are cleared first so stale positions are not shown against
     * the new addresses. If the booking has no destinations, dest is null, which for a return
     * booking leaves the pickup suggestion null.
     */
    public void setProposedBookingFromHistorical(Booking historicalBooking, boolean isReturnBooking) {
        try {
            if (historicalBooking != null && historicalBooking.getBooking() != null) {
                setStartMarker(null);
                setEndMarker(null);

                PPhoneAddress p = historicalBooking.getBooking().getPickup();
                PPhoneAddress d = historicalBooking.getBooking().getDestinations().isEmpty() ?
                        null : historicalBooking.getBooking().getDestinations().get(0);

                AddressResolvedSuggestion pickup = new AddressResolvedSuggestion(p, FavouriteAddress.Type.SUGGESTION, null);
                AddressResolvedSuggestion dest = d == null ? null :
                        new AddressResolvedSuggestion(d, FavouriteAddress.Type.SUGGESTION, null);

                setPickupAddressSuggestion(isReturnBooking ? dest : pickup);
                setDestAddressSuggestion(isReturnBooking ? pickup : dest);

                // set attribute
                if (historicalBooking.getBooking().getAttributes() != null &&
                        !historicalBooking.getBooking().getAttributes().isEmpty()) {
                    // Only the first attribute id is used; an id missing from the available
                    // attribute map falls back to the default attribute rather than leaving the
                    // previous value.
                    PAttribute a = appState.getAvailableAttributeMap().get(historicalBooking.getBooking().getAttributes().get(0));
                    setAttributeValue(a == null ? PAttribute.getDefaultAttribute() : a);
                }

                // set num passengers
                setNumPassengers(Math.max(historicalBooking.getBooking().getPassengerCount(), 1));

                // set basic PBooking
                JSONObject json = new JSONObject();
                // A JSON write and read makes a separate PBooking, so setting the pickup time and
                // swapping endpoints does not alter the historical booking itself.
                historicalBooking.getBooking().writeObject(json);

                PBooking bookingCopy = new PBooking();
                bookingCopy.readObject(json);
                bookingCopy.setPickupTime(0); // Resubmit it as an ASAP booking

                if (isReturnBooking) {
                    bookingCopy.setPickup(d);
                    bookingCopy.setDestinations(Collections.singletonList(p));
                }
            }
        } catch (JSONException e) {
            // The exception is only logged; the markers, addresses, attribute and passenger count
            // set earlier in the try block stay applied.
            Timber.e("Error creating booking from historical value");
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        Location oldLocation = this.location;
        this.location = location;

        broadcast(EVENT_LOCATION, oldLocation, this.location);
    }

    public SlidingPanelViewState getSlidingPanelViewState() {
        return slidingPanelViewState;
    }

    /**
     * Stores the panel mode without broadcasting, so observers only see it when they next call the
     * getter.
     */
    public void setSlidingPanelViewState(SlidingPanelViewState slidingPanelViewState) {
        this.slidingPanelViewState = slidingPanelViewState;
    }

    public List<PFleetCandidate> getFleetCandidates() {
        return fleetCandidates;
    }

    /**
     * The candidate list is broadcast first; only a null list also clears the selected fleet, so
     * an empty list keeps the current selection.
     */
    public void setFleetCandidates(List<PFleetCandidate> fleetCandidates) {
        List<PFleetCandidate> oldCandidates = this.fleetCandidates;
        this.fleetCandidates = fleetCandidates;

        broadcast(EVENT_FLEET_CANDIDATES, oldCandidates, this.fleetCandidates);

        if (fleetCandidates == null) {
            setSelectedFleet(null);
        }
    }

    public PFleetCandidate getSelectedFleet() {
        return selectedFleet;
    }

    public void setSelectedFleet(PFleetCandidate selectedFleet) {
        PFleetCandidate oldSelectedFleet = this.selectedFleet;
        this.selectedFleet = selectedFleet;

        broadcast(EVENT_SELECTED_FLEET, oldSelectedFleet, this.selectedFleet);
    }

    public PBooking getPhoneBooking() {
        return phoneBooking;
    }

    public void setPhoneBooking(PBooking phoneBooking) {
        PBooking oldPhoneBooking = this.phoneBooking;
        this.phoneBooking = phoneBooking;

        broadcast(EVENT_PHONE_BOOKING, oldPhoneBooking, this.phoneBooking);
    }

    public int getSlidingPanelStateValue() {
        return slidingPanelStateValue;
    }

    public void setSlidingPanelStateValue(int slidingPanelStateValue) {
        int oldValue = this.slidingPanelStateValue;
        this.slidingPanelStateValue = slidingPanelStateValue;

        broadcast(EVENT_SLIDING_PANEL_STATE, oldValue, this.slidingPanelStateValue);
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        Route oldRoute = this.route;
        this.route = route;

        broadcast(EVENT_ROUTE_POINTS, oldRoute, this.route);
    }

    /**
     * Null when no route is set, so callers must handle null as well as an empty list.
     */
    public List<LatLng> getRoutePoints() {
        return this.route == null ? null : this.route.getRoutePoints();
    }

    /**
     * Booking date lives in the shared PickupTimeModel; these two methods delegate to it and
     * broadcast nothing themselves.
     */
    public LocalTime getBookingDate() {
        return pickupTimeModel.getPickupLocalTime();
    }

    public void setBookingDate(LocalTime localTime) {
        pickupTimeModel.setPickupLocalTime(localTime);
    }

    public int getNumPassengers() {
        return numPassengers;
    }

    public void setNumPassengers(int numPassengers) {
        int oldNumPassengers = this.numPassengers;
        this.numPassengers = numPassengers;

        broadcast(EVENT_NUM_PASSENGERS, oldNumPassengers, this.numPassengers);
    }

    public PAttribute getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(PAttribute attributeValue) {
        PAttribute oldAttributeValue = this.attributeValue;
        this.attributeValue = attributeValue;

        broadcast(EVENT_ATTRIBUTE, oldAttributeValue, this.attributeValue);
    }

    public LatLng getStartMarker() {
        return startMarker;
    }

    public void setStartMarker(LatLng startMarker) {
        LatLng oldStartMarker = this.startMarker;
        this.startMarker = startMarker;

        broadcast(EVENT_START_MARKER, oldStartMarker, this.startMarker);
    }

    public LatLng getEndMarker() {
        return endMarker;
    }

    public void setEndMarker(LatLng endMarker) {
        LatLng oldEndMarker = this.endMarker;
        this.endMarker = endMarker;

        broadcast(EVENT_END_MARKER, oldEndMarker, this.endMarker);
    }

    public Eta getEtaDuration() {
        return etaDuration;
    }

    public void setEta(Eta etaDuration) {
        Eta oldEta = this.etaDuration;
        this.etaDuration = etaDuration;

        broadcast(EVENT_ETA_DURATION, oldEta, this.etaDuration);
    }

    public String getVehicleDesc() {
        return vehicleDesc;
    }

    public void setVehicleDesc(String vehicleDesc) {
        String oldVehicleDesc = this.vehicleDesc;
        this.vehicleDesc = vehicleDesc;

        broadcast(EVENT_VEHICLE, oldVehicleDesc, this.vehicleDesc);
    }

    public PickupTimeModel getPickupTimeModel() {
        return pickupTimeModel;
    }

    /**
     * Each link in the chain is null-checked so a partial booking yields null instead of throwing;
     * the result is a new LatLng built from the pickup's GPS coordinates.
     */
    public LatLng getBookingPickupPoint() {
        if (booking != null && booking.getBooking() != null && booking.getBooking().getPickup() != null && booking.getBooking().getPickup().getGpsCoordinates() != null) {
            PGPSCoordinates pos = booking.getBooking().getPickup().getGpsCoordinates();
            return new LatLng(pos.getLatitude(), pos.getLongitude());
        }
        return null;
    }

    /**
     * Uses only the first destination; an empty destination list or missing coordinates give null.
     */
    public LatLng getBookingDestination() {
        if (booking != null && booking.getBooking() != null && booking.getBooking().getDestinations() != null && !booking.getBooking().getDestinations().isEmpty() && booking.getBooking().getDestinations().get(0).getGpsCoordinates() != null) {
            PGPSCoordinates pos = booking.getBooking().getDestinations().get(0).getGpsCoordinates();
            return new LatLng(pos.getLatitude(), pos.getLongitude());
        }
        return null;
    }

    public List<Integer> getFleetIds() {
        return appState.getAppSettings().getFleetIds();
    }

    /**
     * True only when both a pickup and a destination suggestion have been chosen;
     * createPhoneBookingFromModel applies the same check and throws instead.
     */
    public boolean endpointsValid() {
        AddressResolvedSuggestion pickup = getPickupAddressSuggestion();
        AddressResolvedSuggestion destination = getDestAddressSuggestion();
        return pickup != null && destination != null;
    }

    /**
     * Builds a new PBooking from the current model rather than editing the live booking, then
     * publishes it with setPhoneBooking, which broadcasts EVENT_PHONE_BOOKING.
     */
    public void createPhoneBookingFromModel() throws InvalidEndpointsException, InvalidTimeException {
        AddressResolvedSuggestion pickup = getPickupAddressSuggestion();
        AddressResolvedSuggestion destination = getDestAddressSuggestion();

        if (pickup == null || destination == null) {
            throw new InvalidEndpointsException("Invalid pickup or destination");
        }

        // Configure basic PBooking
        PBooking booking = new PBooking();
        booking.setPickup(pickup.getPhoneAddress());
        booking.setDestinations(Collections.singletonList(destination.getPhoneAddress()));
        booking.setPassengerCount(getNumPassengers());

        // An attribute with id 0 counts as no attribute, so the attribute list is left unset.
        if (getAttributeValue() != null && getAttributeValue().getId() != 0) {
            List<Integer> attributes = new ArrayList<>();
            attributes.add(getAttributeValue().getId());
            booking.setAttributes(attributes);
        }

        // The pickup time is chosen in order: the validated Date from the picker, then the local
        // time converted with the UTC zone, then 0, the value the historical path uses for ASAP.
        Date pickupTime = getPickupTimeModel().getPickupValidatedTime();
        LocalTime bookingTime = getPickupTimeModel().getPickupLocalTime();
        if (pickupTime != null) {
            booking.setPickupTime(pickupTime.getTime());
        } else if (bookingTime != null) {
            Date bt = bookingTime.toDate(TimeZoneUtil.getTimeZone("UTC"));
            booking.setPickupTime(bt.getTime());
        } else {
            booking.setPickupTime(0);
        }

        // The driver note comes from app state, not from this model, so it reflects whatever
        // preference is stored when the booking is built.
        booking.setDriverInfo(appState.getPreferredDriverNote());

        setPhoneBooking(booking);
    }

    @Override
    public void unbind() {
        // The parent unbinds first, then the booking listener is detached so the manager stops
        // calling back into this model.
        super.unbind();

        bookingManager.removeStatusUpdateListener(bookingUpdateListener);

    }
}
