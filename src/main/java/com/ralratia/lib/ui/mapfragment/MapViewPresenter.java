/*
 * Presenter for the booking map screen: it keeps the map, its pickup and destination markers, the
 * route line, nearby vehicle markers and the primary button in step with the shared model. Model
 * properties, vehicle polls, location fixes, permission results and address, route and drive-time
 * callbacks each reach it through a listener field. Those listeners mostly write back into the
 * model or call the view. onViewAttached registers the model listeners and onViewDetached removes
 * them, so the presenter reacts only while a view is attached. Whether the map is locked for an
 * active booking and which button mode is on decide how the rest of the logic behaves.
 */
package com.ralratia.lib.ui.mapfragment;

import android.location.Location;

import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.directions.DirectionsInterface;
import com.ralratia.lib.core.directions.Route;
import com.ralratia.lib.core.directions.RouteCalculator;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.location.AddressClientInterface;
import com.ralratia.lib.core.location.LocationListener;
import com.ralratia.lib.core.location.LocationManagerInterface;
import com.ralratia.lib.core.location.PermissionListener;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.model.ProposedBooking;
import com.ralratia.lib.core.model.VehicleMarker;
import com.ralratia.lib.core.provider.VehicleLocationManagerInterface;
import com.ralratia.lib.core.provider.VehicleLocationProviderBase;
import com.ralratia.lib.location.AddressClient;
import com.ralratia.lib.location.Eta;
import com.ralratia.lib.ui.searchview.AddressResolvedSuggestion;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class MapViewPresenter extends MapViewContract.Presenter {
    /**
     * Vehicle markers shown on the map, keyed by each marker's hashCode; a poll entry with the
     * same hash code counts as the same vehicle.
     */
    private final Map<Integer, VehicleMarker> markerMap = new HashMap<>();
    /**
     * True while a booking holds the map; lockMap writes it, and trackVehicle, updateLocation and
     * onMapReady read it.
     */
    private boolean mapControlsLocked = false;
    /**
     * When true, each new location fix moves the camera to the device; only an Engaged booking
     * turns it on.
     */
    private boolean followMode = false;

    /**
     * Merges each vehicle poll into markerMap: known vehicles are animated to their new position,
     * new ones are added, and vehicles missing from the poll are removed.
     */
    private VehicleLocationProviderBase.VehicleLocationListener vehicleLocationListener = new VehicleLocationProviderBase.VehicleLocationListener() {
        @Override
        public void vehicleLocationsReceived(List<VehicleMarker> vehicleMarkers, boolean animate) {
            // Without a map there is nothing to draw on, and markerMap is left as it is.
            if (!view.isMapReady())
                return;
            Set<Integer> idsFromPoll = new HashSet<>();
            for (VehicleMarker vehicleMarker : vehicleMarkers) {
                // A known vehicle moves only when the poll asks for animation; otherwise its
                // marker stays where it was.
                if (markerMap.containsKey(vehicleMarker.hashCode())) {
                    if (animate) {
                        markerAnimator.animateMarkerWithDirections(
                                markerMap.get(vehicleMarker.hashCode()),
                                vehicleMarker.getLocation(),
                                listener);

                    }
                } else {
                    // A new vehicle gets no animation, so the finish callback is called by hand to
                    // resize the map for the booking all the same.
                    addMarker(vehicleMarker);
                    listener.animationFinished();
                }
                idsFromPoll.add(vehicleMarker.hashCode());
            }
            // Any key in markerMap that is not in this poll is dropped, so a poll with no vehicles
            // clears every marker.
            removeUnusedIds(idsFromPoll);
        }
    };
    /**
     * Receives route results from both RouteCalculator and determineRoute; it closes the address
     * wait dialog either way.
     */
    private RouteCalculator.Listener routeListener = new RouteCalculator.Listener() {
        @Override
        public void routeFound(Route route) {
            // A null route, or one with no points, is handled the same way as a reported route
            // error.
            if (route == null || route.getRoutePoints() == null || route.getRoutePoints().isEmpty())
                routeError();
            else {
                view.hideAddressWaitDialog();
                getModel().setRoute(route);
                view.drawPolyline(route.getRoutePoints());
            }
        }

        @Override
        public void routeError() {
            view.hideAddressWaitDialog();
            view.notifyRouteError();
        }
    };
    /**
     * Stores the ETA for the tracked vehicle in the model; failures are ignored and the old ETA
     * stays.
     */
    private DirectionsInterface.DriveTimeListener driveTimeListener = new DirectionsInterface.DriveTimeListener() {
        @Override
        public void driveTimeReceived(Eta eta) {
            getModel().setEta(eta);
        }

        @Override
        public void onError() {
            //NOOP
        }
    };
    /**
     * Called after each marker animation, and after each new vehicle is added, so the map refits
     * the pickup and vehicle and the route is requested again.
     */
    private MarkerAnimator.AnimationFinishedListener listener = () -> resizeForBooking(true);
    private DirectionsInterface directions;
    private RouteCalculator routeCalculator;
    private MarkerAnimator markerAnimator;
    /**
     * Read only by GoogleAddressListener.error, which shows the resolve error only once this flag
     * is false; primaryAction clears it.
     */
    private boolean suppressAddressResolveError = true;
    private MapViewContract.View view;
    private AddressClient addressClient;
    /**
     * Takes a resolved address and stores it as the pickup or the destination, depending on which
     * selection mode is on. The button then returns to BOOK mode.
     */
    private AddressClientInterface.AddressResolveListener resolveListener = new AddressClientInterface.AddressResolveListener() {
        @Override
        public void addressReceived(PPhoneAddress phoneAddress) {
            Timber.i("resolveListener addressReceived %s", phoneAddress);

            if (phoneAddress != null) {
                view.hideAddressWaitDialog();

                // Only DEST_SELECT writes the destination; both BOOK and PICKUP_SELECT write the
                // pickup.
                if (primaryButtonMode == PrimaryButtonMode.DEST_SELECT)
                    getModel().setDestAddressSuggestion(new AddressResolvedSuggestion(phoneAddress, FavouriteAddress.Type.HISTORICAL, null));
                else
                    getModel().setPickupAddressSuggestion(new AddressResolvedSuggestion(phoneAddress, FavouriteAddress.Type.HISTORICAL, null));
                updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
            } else
                error(null);
        }

        @Override
        public void error(String message)  {
            Timber.i("resolveListener error %s", message);
            view.hideAddressWaitDialog();

            // Clearing the suggestion that was being chosen fires addressListener, which clears
            // that end's marker.
            if (primaryButtonMode == PrimaryButtonMode.DEST_SELECT)
                getModel().setDestAddressSuggestion(null);
            else
                getModel().setPickupAddressSuggestion(null);

            view.onAddressResolveError();
            // The mode is reset only when the map is ready; updatePrimaryButtonMode would return
            // early otherwise.
            if (view.isMapReady())
                updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
        }
    };
    private LocationManagerInterface locationManager;
    private MessageManagerInterface messageManager;
    private VehicleLocationManagerInterface vehicleLocationManager;

    /**
     * Latest device position, or null before the first fix or once permission is lost; it decides
     * whether the location button is shown.
     */
    private LatLng currentLocation;
    private BookingManagerInterface bookingManager;
    private FleetManagerInterface fleetManager;
    private AppStateInterface appState;
    /**
     * Last position whose address lookup failed; addressFromLocation skips that exact point so it
     * does not fail again.
     */
    private LatLng errorLocation = null;
    private LocationListener locationListener = location -> updateLocation(location);
    /**
     * Runs when either address suggestion changes. It clears the old route, and it either enters
     * map-pick mode or recomputes markers and the route from the two addresses.
     */
    private PropertyChangeListener addressListener = (event) -> {
        Timber.i("addressListener");
        getModel().setRoute(null);
        AddressResolvedSuggestion pickupAddress = ((MapViewModel) getModel()).getPickupAddressSuggestion();
        AddressResolvedSuggestion destAddress = ((MapViewModel) getModel()).getDestAddressSuggestion();

        // A PICKFROMMAP suggestion is a request to pick that end on the map, so the crosshair mode
        // starts in place of a route; the pickup is checked first.
        if (pickupAddress != null ? pickupAddress.getType() == FavouriteAddress.Type.PICKFROMMAP : false)
            updatePrimaryButtonMode(PrimaryButtonMode.PICKUP_SELECT);
        else if (destAddress!= null ? destAddress.getType() == FavouriteAddress.Type.PICKFROMMAP : false)
            updatePrimaryButtonMode(PrimaryButtonMode.DEST_SELECT);
        else {
            PPhoneAddress pickupPhoneAddress = pickupAddress != null ? pickupAddress.getPhoneAddress() : null;
            PPhoneAddress destPhoneAddress = destAddress != null ? destAddress.getPhoneAddress() : null;

            // A route is requested only when both ends hold an address.
            if (pickupPhoneAddress != null && destPhoneAddress != null)
                determineRoute(pickupPhoneAddress, destPhoneAddress);

            // Marker points come from the addresses' GPS coordinates; an end with no address gets
            // a null marker and is cleared from the map.
            LatLng pickupPoint = pickupPhoneAddress != null ? new LatLng(pickupPhoneAddress.getGpsCoordinates().getLatitude(), pickupPhoneAddress.getGpsCoordinates().getLongitude()) : null;
            LatLng destPoint = destPhoneAddress != null ? new LatLng(destPhoneAddress.getGpsCoordinates().getLatitude(), destPhoneAddress.getGpsCoordinates().getLongitude()) : null;

            ((MapViewModel) getModel()).setStartMarker(pickupPoint);
            ((MapViewModel) getModel()).setEndMarker(destPoint);
            updateMarkers();
        }
    };
    /**
     * Current meaning of the primary button; it changes only through updatePrimaryButtonMode,
     * which leaves it unchanged while the map is not ready.
     */
    private PrimaryButtonMode primaryButtonMode = PrimaryButtonMode.BOOK;
    private ProblemReportInterface problemReporter;
    /**
     * Set once the first fleet lookup has started, so getClosestFleet does its work at most once
     * per presenter.
     */
    private boolean closestFleetFetched = false;
    /**
     * Reacts only to fine location results: GRANTED starts location updates, DENIED shows the
     * prompt dialog and DISABLED the warning dialog.
     */
    private PermissionListener permissionListener = (permissionType, result) -> {
        if (permissionType == LocationManagerInterface.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            switch (result) {
                case GRANTED:
                    updateLocation();
                    break;
                case DENIED:
                    view.showPermissionPromptDialog();
                    break;
                case DISABLED:
                    view.showPermissionWarningDialog();
                    break;
            }
        }
    };
    /**
     * A time set with a booking date books right away; a time_set event with no booking date does
     * nothing.
     */
    private PropertyChangeListener timeSetListener = event -> {
        if (((MapViewModel) getModel()).getBookingDate() != null)
            bookAction();
    };

    /**
     * Only stores its collaborators and builds the route calculator and marker animator on the
     * shared directions service; no listener is registered until onViewAttached.
     */
    public MapViewPresenter(MapViewContract.View view, MapViewModel model, DirectionsInterface directions, AddressClient addressClient, BookingManagerInterface bookingManager, VehicleLocationManagerInterface vehicleLocationManager, MessageManagerInterface messageManager, FleetManagerInterface fleetManager, LocationManagerInterface locationManager, AppStateInterface appStateInterface, ProblemReportInterface problemReporter) {
        super(model);

        this.view = view;
        this.addressClient = addressClient;
        this.bookingManager = bookingManager;
        this.vehicleLocationManager = vehicleLocationManager;
        this.messageManager = messageManager;
        this.fleetManager = fleetManager;
        this.locationManager = locationManager;
        this.appState = appStateInterface;
        this.directions = directions;
        this.routeCalculator = new RouteCalculator(directions);
        this.markerAnimator = new MarkerAnimator(directions);
        this.problemReporter = problemReporter;
    }

    @Override
    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    /**
     * While the map is not ready the marker is neither drawn nor stored in markerMap.
     */
    private void addMarker(VehicleMarker vehicleMarker) {
        if (view.isMapReady()) {
            vehicleMarker.setMarker(view.addVehicleToMap(vehicleMarker));
            markerMap.put(vehicleMarker.hashCode(), vehicleMarker);
        }
    }

    /**
     * The vehicle is tracked only when the map is locked and the model's booking is Booked.
     */
    private boolean trackVehicle() {
        return mapControlsLocked && getModel().getBooking() != null && getModel().getBooking().getStatus() == PhoneBookingStatus.Booked;
    }

    /**
     * Refits the camera for the current state. With a Booked, locked booking it frames the pickup
     * and the first vehicle and requests the vehicle's ETA. Otherwise it frames both endpoints
     * and, for an Engaged booking, fills in the vehicle description.
     */
    private void resizeForBooking(boolean updateRoute) {
        if (trackVehicle()) {
            LatLng pickupPoint = getModel().getBookingPickupPoint();
            VehicleMarker vehicleMarker = getFirstVehicleLocation();
            // With no vehicle marker yet there is nothing to frame, and no ETA or route is
            // requested.
            if (vehicleMarker == null)
                return;
            LatLng vehiclePos = vehicleMarker.getLocation();
            getModel().setVehicleDesc(vehicleMarker.getVehicleDesc());
            // The drive time runs from the vehicle to the pickup point, so the ETA is for the
            // vehicle reaching the pickup.
            directions.getDrivingTime(vehiclePos, pickupPoint, driveTimeListener);

            view.setStartMarker(pickupPoint);
            getModel().setStartMarker(pickupPoint);
            // While the vehicle is being tracked only the pickup marker is kept; the destination
            // marker is cleared.
            getModel().setEndMarker(null);

            // A new route from the pickup to the vehicle is asked for only when the caller allows
            // it and the same pair is not already being calculated.
            if (updateRoute && !routeCalculator.routeCalculating(pickupPoint, vehiclePos))
                routeCalculator.getRoute(pickupPoint, vehiclePos, routeListener);
            // Both points must exist and the vehicle coordinates must not be NaN before the camera
            // is fitted.
            if (pickupPoint != null && vehiclePos != null && !Double.isNaN(vehiclePos.longitude) && !Double.isNaN(vehiclePos.latitude))
                view.resizeMap(Arrays.asList(pickupPoint, vehiclePos));
        } else {
            if (getModel().getStartMarker() != null && getModel().getEndMarker() != null)
                view.resizeMap(Arrays.asList(getModel().getStartMarker(), getModel().getEndMarker()));

            // For an Engaged booking the description comes from a vehicle marker if there is one,
            // or else from the app's last stored vehicle location; it may end up null.
            if (getModel().getBooking() != null && getModel().getBooking().getStatus() == PhoneBookingStatus.Engaged) {
                VehicleMarker firstVehicleLocation = getFirstVehicleLocation();
                String desc = null;
                if (firstVehicleLocation == null) {
                    PVehicleLocation lastVehicleLocation = appState.getLastVehicleLocation();
                    if (lastVehicleLocation != null)
                        desc = lastVehicleLocation.getVehicleDescription();
                } else
                    desc = firstVehicleLocation.getVehicleDesc();
                getModel().setVehicleDesc(desc);
            }
        }
    }

    /**
     * Returns whichever entry the HashMap iteration gives first, or null when no vehicle is shown;
     * with several vehicles the choice depends on hash order.
     */
    private VehicleMarker getFirstVehicleLocation() {
        for (VehicleMarker marker : markerMap.values()) {
            return marker;
        }
        return null;
    }

    /**
     * Keys are collected first and removed in a second loop, because removing from markerMap while
     * iterating its key set would throw a ConcurrentModificationException.
     */
    private void removeUnusedIds(Set<Integer> idsFromPoll) {
        Set<Integer> idsToRemove = new HashSet<>();
        for (Integer markerHash : markerMap.keySet()) {
            if (!idsFromPoll.contains(markerHash))
                idsToRemove.add(markerHash);
        }
        // Each removed vehicle is also taken off the map through its map marker object before its
        // entry is dropped.
        for (Integer idToRemove : idsToRemove) {
            VehicleMarker marker = markerMap.get(idToRemove);
            marker.getMarker().remove();
            markerMap.remove(idToRemove);
        }
    }

    /**
     * Redraws every stored vehicle: the old map marker is removed and addMarker draws a new one,
     * then the camera is refitted and the route requested again.
     */
    private void repopulateMarkers() {
        for (VehicleMarker marker : markerMap.values()) {
            if (marker.getMarker() != null)
                marker.getMarker().remove();
            addMarker(marker);
        }
        resizeForBooking(true);
    }

    /**
     * Asks the address client to resolve the text near the point within the view's current radius;
     * the result goes to resolveListener, and a null point sends nothing.
     */
    private void updateViewFromAddress(String pickupAddress, LatLng latLng) {
        if (latLng != null) {
            addressClient.requestGoogleAddressResolution(pickupAddress, latLng.latitude, latLng.longitude, view.computeRadius(), this.resolveListener);
        }
    }

    /**
     * BOOK mode shows the address fields and buttons and hides the crosshair. Each select mode
     * hides them and shows the crosshair with the matching toolbar. The location button is shown
     * in BOOK mode only when a position is known.
     */
    private void updatePrimaryButtonMode(PrimaryButtonMode primaryButtonMode) {
        if (!view.isMapReady())
            return;
        if (primaryButtonMode == PrimaryButtonMode.BOOK) {
            view.setPrimaryActionBook();
            view.setPickupDestinationViewVisible(true, true);
            view.setButtonLayoutVisible(true);
            view.hideCrosshairs();
            view.resetToolbar();
            if (currentLocation != null)
                view.showLocationButton();
        } else {
            view.setPrimaryActionSelect();
            view.setPickupDestinationViewVisible(false, true);
            view.setButtonLayoutVisible(false);
            view.showCrosshairs();
            if (primaryButtonMode == PrimaryButtonMode.DEST_SELECT)
                view.setDestToolbar();
            else
                view.setPickupToolbar();
            view.hideLocationButton();
        }
        this.primaryButtonMode = primaryButtonMode;
    }

    /**
     * Stores the parameters and points vehicle polling at the new centre before forcing a poll; a
     * radius of 2.3 is rounded up to 3.
     */
    @Override
    public void setMapParameters(MapParameters mapParameters) {
        getModel().setMapParameters(mapParameters);
        vehicleLocationManager.setLocation(new LatLng(mapParameters.getLatitude(), mapParameters.getLongitude()));
        vehicleLocationManager.setRadius((int) Math.ceil(mapParameters.getRadius()));
        vehicleLocationManager.forceUpdate();
        view.refreshMarkers();
    }

    /**
     * Only stores the fleet id in the model.
     */
    @Override
    void setLocationFleetId(int fleetId) {
        getModel().setFleetId(fleetId);
    }

    @Override
    public MapParameters getMapParameters() {
        return getModel().getMapParameters();
    }

    /**
     * Handles a booking change. With no booking the map is unlocked, the addresses are reset to
     * the current position and vehicle polling goes on. With a booking the map follows that
     * booking's state.
     */
    private void bookingLoaded(Booking booking) {
        if (booking == null) {
            getModel().setDestAddressSuggestion(null);
            getModel().setPickupAddressSuggestion(null);
            // The pickup is set again from the device position, if it is known.
            if (currentLocation != null)
                addressFromLocation(currentLocation, true);
            lockMap(false);
            vehicleLocationManager.addVehicleLocationListener(vehicleLocationListener);
            followMode = false;
            getModel().setVehicleDesc(null);
        } else
            updateMapFromBooking(booking);
        // The layout is recomputed in both cases, without animation.
        determineLayoutFromModelState(false);
        view.updateNotificationIndicator();
    }

    /**
     * The address fields and buttons show only when there is no booking, proposed booking or fleet
     * candidate list; any one of them hides both.
     */
    private void determineLayoutFromModelState(boolean animate) {
        Booking booking = getModel().getBooking();
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        List<PFleetCandidate> fleetCandidates = ((MapViewModel) getModel()).getFleetCandidates();
        if (booking == null && proposedBooking == null && fleetCandidates == null) {
            view.setButtonLayoutVisible(true);
            view.setPickupDestinationViewVisible(true, animate);
        } else {
            view.setButtonLayoutVisible(false);
            view.setPickupDestinationViewVisible(false, animate);
        }
    }

    /**
     * Builds the route from a stored booking: the pickup point and the first destination, or a
     * null destination when none is listed. It does nothing unless the pickup and its coordinates
     * are present.
     */
    private void determineRoute(Booking booking) {
        if (booking != null && booking.getBooking() != null && booking.getBooking().getPickup() != null && booking.getBooking().getPickup().getGpsCoordinates() != null) {
            double pickupLat = booking.getBooking().getPickup().getGpsCoordinates().getLatitude();
            double pickupLng = booking.getBooking().getPickup().getGpsCoordinates().getLongitude();
            LatLng pickupPoint = new LatLng(pickupLat, pickupLng);
            LatLng destPoint = null;
            if (!booking.getBooking().getDestinations().isEmpty()) {
                double destLat = booking.getBooking().getDestinations().get(0).getGpsCoordinates().getLatitude();
                double destLng = booking.getBooking().getDestinations().get(0).getGpsCoordinates().getLongitude();
                destPoint = new LatLng(destLat, destLng);
            }
            // A request for a pair that is already being calculated is not sent again.
            if (!routeCalculator.routeCalculating(pickupPoint, destPoint))
                routeCalculator.getRoute(pickupPoint, destPoint, routeListener);
        }
    }

    /**
     * Resets the pickup to the device position: the route, start marker and pickup suggestion are
     * cleared, a new address is looked up, and the camera centres on the device. Nothing happens
     * before the first fix.
     */
    @Override
    public void locationButtonClicked() {
        Timber.i("locationButtonClicked");
        if (currentLocation != null) {
            getModel().setRoute(null);
            getModel().setStartMarker(null);
            getModel().setPickupAddressSuggestion(null);

            addressFromLocation(currentLocation, true);
            view.centreAtLocation(currentLocation);
            problemReporter.logCustomEvent("Location button clicked Slick", null);
        }
    }

    /**
     * Looks up a single address at the point and hands it on to resolveListener. A point equal to
     * errorLocation is skipped, so a spot that already failed is not looked up again until the
     * position changes.
     */
    private void addressFromLocation(LatLng currentLocation, boolean shouldResolve) {
        Timber.i("addressFromLocation %s %s", currentLocation, shouldResolve);
        if (currentLocation != null && (errorLocation == null || !errorLocation.equals(currentLocation))) {
            AddressClientInterface.AddressLookupListener addressLookupCallback = new AddressClientInterface.AddressLookupListener() {
                @Override
                public void addressesReceived(List<PPhoneAddress> phoneAddress) {
                    Timber.i("addressesReceived %s", phoneAddress.size());
                    if (!phoneAddress.isEmpty()) {
                        view.onAddressResolveSuccess();
                        PPhoneAddress address = phoneAddress.get(0);
                        Timber.i("address %s", address);

                        if (address != null) {
                            // An address with text and valid coordinates is used as it is;
                            // otherwise it is resolved from its reference first.
                            if (address.getText() != null && !address.getText().isEmpty() && address.getGpsCoordinates() != null && address.getGpsCoordinates().isValid())
                                resolveListener.addressReceived(address);
                            else
                                addressClient.resolveAddress(address.getAddressReference(), address.getText(), resolveListener);
                        } else {
                            error(null);
                        }
                    } else
                        error(null);
                }

                @Override
                public void error(String message) {
                    view.onAddressResolveError();
                    // The failure is recorded against the location that was looked up, and that
                    // is the value the check above compares.
                    errorLocation = currentLocation;

                    if (primaryButtonMode == PrimaryButtonMode.DEST_SELECT)
                        getModel().setDestAddressSuggestion(null);
                    else
                        getModel().setPickupAddressSuggestion(null);
                    updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
                }
            };
            // Without app settings no request is made, and the failure path runs at once.
            if (appState.getAppSettings() != null)
                addressClient.requestAddressLookup(1, currentLocation.latitude, currentLocation.longitude, shouldResolve, addressLookupCallback);
            else
                addressLookupCallback.error(null);
        }
    }


    /**
     * With permission, location is enabled, updates start and vehicle markers are redrawn. Without
     * it the position is forgotten and permission is requested again, without forcing it.
     */
    private void updateLocation() {
        if (locationManager != null && locationManager.isPermissionGranted()) {
            view.enableLocation();
            locationManager.requestLastLocation(locationListener);
            locationManager.requestLocationUpdates(locationListener);
            repopulateMarkers();
            if (currentLocation != null)
                view.showLocationButton();
        } else {
            view.disableLocation();
            currentLocation = null;
            if (locationManager != null)
                requestLocationPermission(false);
        }
    }

    /**
     * Clears the old route first. Two addresses with the same text get no route, so the cleared
     * route stays empty.
     */
    private void determineRoute(PPhoneAddress pickupPhoneAddress, PPhoneAddress destPhoneAddress) {
        getModel().setRoute(null);
        if (pickupPhoneAddress != null && destPhoneAddress != null && pickupPhoneAddress.getText().equals(destPhoneAddress.getText()))
            return;
        routeCalculator.determineRoute(pickupPhoneAddress, destPhoneAddress, routeListener);
    }

    /**
     * Records a new fix. The first fix centres the map and sets it as the pickup, but only when
     * the map is ready, unlocked and has no markers; later fixes move the camera only in follow
     * mode.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            LatLng oldLocation = currentLocation;
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            if (!mapControlsLocked)
                view.showLocationButton();
            // oldLocation is null only for the first fix, or the first after permission was lost.
            if (oldLocation == null && view.isMapReady() && !mapControlsLocked && getModel().getStartMarker() == null && getModel().getEndMarker() == null) {
                view.centreAtLocation(currentLocation);
                if (currentLocation != null)
                    addressFromLocation(currentLocation, true);
                getModel().setStartMarker(currentLocation);
                view.setStartMarker(currentLocation);
            } else if(followMode)
                view.moveCamera(currentLocation);
            getModel().setLocation(location);
        } else
            view.hideLocationButton();
        // Runs even for a null fix; getClosestFleet then falls back to fleet 0, unless there is
        // exactly one configured fleet.
        getClosestFleet(currentLocation);
    }

    /**
     * Chooses a fleet for the position. With exactly one configured fleet id, that id is used.
     * Otherwise the fleets at the location are queried, and a single result is used while none or
     * several give 0. For example, ids [3, 7] with a query returning two fleets give 0.
     */
    private void getClosestFleet(LatLng location) {
        if (appState == null || appState.getAppSettings() == null || closestFleetFetched)
            return;

        int fleetId = 0;
        if (appState.getAppSettings().getFleetIds().size() == 1)
            fleetId = appState.getAppSettings().getFleetIds().get(0);

        if (fleetId != 0)
            setLocationFleetId(fleetId);
        else if (location != null) {
            PGPSCoordinates coords = new PGPSCoordinates();
            coords.setLatitude(location.latitude);
            coords.setLongitude(location.longitude);

            fleetManager.getAllFleetsAtLocation(coords, new FleetManagerInterface.AllFleetsListener() {
                @Override
                public void onSuccess(Collection<PFleet> fleet, boolean b) {
                    int locationFleetId = fleet.size() == 1 ? fleet.iterator().next().getFleetId() : 0;
                    setLocationFleetId(locationFleetId);
                }

                @Override
                public void onError() {
                    setLocationFleetId(0);

                }
            });
        } else
            setLocationFleetId(0);

        // Set when the query starts, not when it answers, so a failed query is not retried.
        closestFleetFetched = true;
    }

    /**
     * In BOOK mode it clears the pickup time and books. In a select mode it resolves the address
     * under the crosshair, with the wait dialog showing.
     */
    @Override
    public void primaryAction() {
        switch (primaryButtonMode) {
            case BOOK:
                // The time is cleared and time_set is fired before booking; timeSetListener books
                // too if a booking date is still set.
                getModel().getPickupTimeModel().setPickupLocalTime(null);
                getModel().getPickupTimeModel().fireTimeSet();
                bookAction();
                break;
            case PICKUP_SELECT:
            case DEST_SELECT:
                LatLng centreLatLng = view.getCrosshairLocation();
                view.showAddressWaitDialog();
                // A selection the user asked for should report its failures, so the suppression
                // flag is cleared.
                suppressAddressResolveError = false;
                addressFromLocation(centreLatLng, false);
                break;
        }
    }

    /**
     * The date picker opens only when the model reports valid endpoints.
     */
    @Override
    void secondaryAction() {
        if (getModel().endpointsValid())
            view.startDateSelect();
        else
            view.notifyInvalidEndpoints();
    }

    /**
     * Refuses a booking whose pickup and destination bodies are equal. Without location permission
     * it only notifies the user. Otherwise the model builds the booking, and its endpoint and time
     * exceptions become view notices.
     */
    private void bookAction() {
        if (getModel().getPickupAddressSuggestion() != null && getModel().getDestAddressSuggestion() != null && getModel().getPickupAddressSuggestion().getBody().equals(getModel().getDestAddressSuggestion().getBody())) {
            view.notifyPickupDestSame();
            return;
        }
        if (locationManager != null && locationManager.isPermissionGranted()) {
            try {
                getModel().createPhoneBookingFromModel();
            } catch (InvalidEndpointsException e) {
                view.notifyInvalidEndpoints();
            } catch (InvalidTimeException e) {
                view.notifyInvalidTime();
            }
        } else
            view.notifyNoLocationPermission();
    }

    /**
     * After the first request, only a dialog is shown unless force is set: a warning if permission
     * is disabled, a prompt if not. A new system request goes out only on the first call or when
     * forced. Nothing is done while a result is pending.
     */
    @Override
    public void requestLocationPermission(boolean force) {
        if (appState.locationPermissionPreviouslyRequested() && !force) {
            if (!locationManager.waitingForPermissionResult()) {
                if (locationManager.isPermissionDisabled())
                    view.showPermissionWarningDialog();
                else
                    view.showPermissionPromptDialog();
            }
        } else {
            if (!locationManager.waitingForPermissionResult()) {
                locationManager.getLocationPermission();
            }
        }
    }

    @Override
    public Map<Integer, VehicleMarker> getMarkerMap() {
        return markerMap;
    }

    /**
     * Undoes each registration from onViewAttached and stops location and vehicle updates. It also
     * clears any PICKFROMMAP placeholder, so an unfinished map pick is not kept.
     */
    @Override
    public void onViewDetached() {
        if (locationManager != null)
            locationManager.removeLocationUpdates();
        getModel().removeListener("pickup_address_suggestion", addressListener);
        getModel().removeListener("dest_address_suggestion", addressListener);
        getModel().removeListener("route_points", routePointsListener);
        getModel().removeListener("booking", bookingListener);
        getModel().removeListener("proposed_booking", uiRedrawListener);
        getModel().removeListener("fleet_candidates", uiRedrawListener);
        getModel().removeListener("num_passengers", passengersListener);
        getModel().getPickupTimeModel().removeListener("time_set", timeSetListener);

        if (vehicleLocationManager != null)
            vehicleLocationManager.removeVehicleLocationListener(vehicleLocationListener);
        if (this.getModel().getPickupAddressSuggestion() != null && this.getModel().getPickupAddressSuggestion().getType() == FavouriteAddress.Type.PICKFROMMAP)
            this.getModel().setPickupAddressSuggestion(null);
        if (this.getModel().getDestAddressSuggestion() != null && this.getModel().getDestAddressSuggestion().getType() == FavouriteAddress.Type.PICKFROMMAP)
            this.getModel().setDestAddressSuggestion(null);
    }

    /**
     * Registers the listeners before any state is replayed, so model writes made below reach them.
     * It then catches up with the map, with an existing booking, or with the stored addresses.
     */
    @Override
    public void onViewAttached() {
        super.onViewAttached();
        locationManager.setPermissionListener(permissionListener);
        getModel().addListener("pickup_address_suggestion", addressListener);
        getModel().addListener("dest_address_suggestion", addressListener);
        getModel().addListener("route_points", routePointsListener);
        getModel().addListener("booking", bookingListener);
        getModel().addListener("proposed_booking", uiRedrawListener);
        getModel().addListener("fleet_candidates", uiRedrawListener);
        getModel().addListener("num_passengers", passengersListener);
        getModel().getPickupTimeModel().addListener("time_set", timeSetListener);

        if (view.isMapReady())
            onMapReady();

        // With no booking, vehicle polling goes on and follow mode is turned off.
        if (getModel().getBooking() != null)
            updateMapFromBooking(getModel().getBooking());
        else {
            updateMapFromAddresses();
            followMode = false;
            if (vehicleLocationManager != null)
                vehicleLocationManager.addVehicleLocationListener(vehicleLocationListener);
        }
        determineLayoutFromModelState(false);
    }

    /**
     * Restores markers from stored suggestions, but only for ends that have no marker yet. A route
     * is requested only when both ends were set here.
     */
    private void updateMapFromAddresses() {
        AddressResolvedSuggestion pickupSuggestion = getModel().getPickupAddressSuggestion();
        LatLng pickupPoint = null;
        LatLng destPoint = null;

        if (pickupSuggestion != null && getModel().getStartMarker() == null) {
            PGPSCoordinates coordinates = pickupSuggestion.getPhoneAddress().getGpsCoordinates();
            pickupPoint = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
            getModel().setStartMarker(pickupPoint);
        }

        AddressResolvedSuggestion destSuggestion = getModel().getDestAddressSuggestion();
        if (destSuggestion != null && getModel().getEndMarker() == null) {
            PGPSCoordinates coordinates = destSuggestion.getPhoneAddress().getGpsCoordinates();
            destPoint = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
            getModel().setEndMarker(destPoint);
        }

        if(pickupPoint != null && destPoint != null) {
            routeCalculator.getRoute(pickupPoint, destPoint, routeListener);
        }
    }

    /**
     * Engaged follows the device and clears vehicles and the route. Booked keeps vehicle updates
     * for tracking. Other states stop vehicle updates and show the booking's pickup and
     * destination with a route. Every case then locks the map.
     */
    private void updateMapFromBooking(Booking booking) {
        switch(booking.getStatus()) {
            case Engaged:
                followMode = true;
                vehicleLocationManager.removeVehicleLocationListener(vehicleLocationListener);
                // An empty id set removes every vehicle marker.
                removeUnusedIds(new HashSet<Integer>());

                getModel().setStartMarker(getModel().getBookingPickupPoint());
                getModel().setEndMarker(getModel().getBookingDestination());
                view.moveCamera(currentLocation);
                getModel().setRoute(null);
                break;
            case Booked:
                followMode = false;
                vehicleLocationManager.addVehicleLocationListener(vehicleLocationListener);
                break;
            default:
                followMode = false;
                vehicleLocationManager.removeVehicleLocationListener(vehicleLocationListener);
                if (getModel().getStartMarker() == null || getModel().getEndMarker() == null) {
                    getModel().setStartMarker(getModel().getBookingPickupPoint());
                    getModel().setEndMarker(getModel().getBookingDestination());
                }
                if (!routeAlreadyCalculated())
                    determineRoute(booking);
                break;
        }
        lockMap(true);
    }

    /**
     * True when a route of at least two points is stored and both markers exist. Either that pair
     * is being calculated, or the route's start and end equal the markers.
     */
    private boolean routeAlreadyCalculated() {
        Route route = getModel().getRoute();

        return route != null
                && route.getRoutePoints() != null
                && route.getRoutePoints().size() >= 2
                && getModel().getStartMarker() != null
                && getModel().getEndMarker() != null
                && (routeCalculator.routeCalculating(getModel().getStartMarker(), getModel().getEndMarker())
                    || getModel().getStartMarker().equals(route.getStart()) && getModel().getEndMarker().equals(route.getEnd()));
    }

    /**
     * The new booking value, which may be null, drives bookingLoaded.
     */
    private PropertyChangeListener bookingListener = (event) -> bookingLoaded((Booking) event.getNewValue());
    private PropertyChangeListener uiRedrawListener = (event) -> determineLayoutFromModelState(true);
    /**
     * Passes the new passenger count to vehicle polling and forces a poll, so the vehicles shown
     * can change.
     */
    private PropertyChangeListener passengersListener = (event) -> {
        vehicleLocationManager.setPassengers((int) event.getNewValue());
        vehicleLocationManager.forceUpdate();
    };
    /**
     * Draws the new route or clears the line when the route or its points are null.
     */
    private PropertyChangeListener routePointsListener = (event) -> {
        Route route = (Route) event.getNewValue();
        if (route != null && route.getRoutePoints() != null)
            view.drawPolyline(route.getRoutePoints());
        else
            view.clearPolyLine();
    };

    /**
     * Replays the current state on a ready map: location, markers, route line and layout. The
     * stored lock state is applied again, and a Booked booking asks for a fresh external status.
     */
    @Override
    public void onMapReady() {
        updateLocation();
        updateMarkers();
        view.drawPolyline(((MapViewModel) getModel()).getRoutePoints()); //redraw this on map update
        determineLayoutFromModelState(false);
        lockMap(mapControlsLocked);
        if (getModel().getBooking() != null && getModel().getBooking().getStatus() == PhoneBookingStatus.Booked)
            messageManager.fetchExternalBookingStatus(true);
    }

    /**
     * Locking switches vehicle polling to RECEIVE and hides the location button; unlocking
     * switches it to FETCH. The flag is written only after updateMarkers runs.
     */
    @Override
    public void lockMap(boolean lock) {
        if (lock) {
            view.lock();
            view.hideLocationButton();
            vehicleLocationManager.setMode(VehicleLocationManagerInterface.Mode.RECEIVE);
            messageManager.fetchExternalBookingStatus(false);
        } else {
            view.unlock();
            if (currentLocation != null)
                view.showLocationButton();
            vehicleLocationManager.setMode(VehicleLocationManagerInterface.Mode.FETCH);
        }
        updateMarkers();
        mapControlsLocked = lock;
    }

    /**
     * Returns false in BOOK mode so the caller handles back. In a select mode it cancels the pick
     * by clearing that end's suggestion and returns true.
     */
    @Override
    boolean navigateBackAction() {
        switch (primaryButtonMode) {
            case BOOK:
                return false;
            case DEST_SELECT:
                view.resetToolbar();
                view.hideCrosshairs();
                getModel().setDestAddressSuggestion(null);
                updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
                break;
            case PICKUP_SELECT:
                view.resetToolbar();
                view.hideCrosshairs();
                getModel().setPickupAddressSuggestion(null);
                updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
                break;
        }
        return true;
    }

    /**
     * True when the booking manager lists at least one future booking.
     */
    @Override
    public boolean hasFutureBookings() {
        return bookingManager.getFutureBookings().size() > 0;
    }

    /**
     * Fits the camera to the first available of these: the route points, both markers, or the
     * single marker that is set. With none of them the camera stays where it is.
     */
    private void updateMarkers() {
        view.setStartMarker(getModel().getStartMarker());
        view.setEndMarker(getModel().getEndMarker());

        if (((MapViewModel)getModel()).getRoutePoints() != null)
            view.resizeMap(((MapViewModel)getModel()).getRoutePoints());
        else if (getModel().getStartMarker() != null && getModel().getEndMarker() != null)
            view.resizeMap(Arrays.asList(getModel().getStartMarker(), getModel().getEndMarker()));
        else if (getModel().getStartMarker() != null)
            view.resizeMap(Collections.singletonList(getModel().getStartMarker()));
        else if (getModel().getEndMarker() != null)
            view.resizeMap(Collections.singletonList(getModel().getEndMarker()));
    }

    /**
     * Rejects a null or empty list and any null or NaN point, logging an event each time; for
     * example, [pickup, null] is rejected.
     */
    @Override
    public boolean validPointsList(List<LatLng> points) {
        if (points == null || points.isEmpty()) {
            problemReporter.logCustomEvent("Invalid map bounds", null);
            return false;
        }
        for (LatLng point: points) {
            if (point == null || Double.isNaN(point.latitude) || Double.isNaN(point.longitude)) {
                problemReporter.logCustomEvent("Invalid map bounds", null);
                return false;
            }
        }
        return true;
    }

    /**
     * Refits the camera after a layout change, without asking for a new route.
     */
    @Override
    void onChildResize() {
        resizeForBooking(false);
    }

    /**
     * BOOK books with the current addresses; the two select modes pick an address under the
     * crosshair.
     */
    enum PrimaryButtonMode {
        BOOK,
        PICKUP_SELECT,
        DEST_SELECT
    }

    /**
     * Handles a text address for a fixed point by resolving it near that point. On failure it
     * leaves the current pick mode and records the point as failed when errors are not suppressed.
     */
    private class GoogleAddressListener implements LocationManagerInterface.AddressListener {
        private LatLng location;

        private GoogleAddressListener(LatLng location) {
            this.location = location;
        }


        @Override
        public void addressReceived(String pickupAddress) {
            updateViewFromAddress(pickupAddress, location);
        }

        @Override
        public void error() {
            // While suppression is on, neither the error message nor errorLocation is set.
            if (!suppressAddressResolveError) {
                view.onAddressResolveError();
                errorLocation = location;
            }

            if (primaryButtonMode == PrimaryButtonMode.DEST_SELECT)
                getModel().setDestAddressSuggestion(null);
            else if (primaryButtonMode == PrimaryButtonMode.PICKUP_SELECT)
                getModel().setPickupAddressSuggestion(null);
            updatePrimaryButtonMode(PrimaryButtonMode.BOOK);
            // Only the first failure after construction is suppressed; every later one is
            // reported.
            suppressAddressResolveError = false;
        }
    }
}
