package com.ralratia.lib.ui.mapfragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.core.model.VehicleMarker;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

import java.util.List;
import java.util.Map;

/**
 * Contract between the map view and its presenter.
 */
public interface MapViewContract {

    interface View extends BaseView<MapViewModel> {
        /**
         * Show or hide the pickup/destination view.
         *
         * @param makeVisible Make it visible
         * @param isPickupPrimary Set to true to make pickup first
         */
        void setPickupDestinationViewVisible(boolean makeVisible, boolean isPickupPrimary);

        /**
         * Compute a radius from the current map view.
         *
         * @return the computed radius
         */
        double computeRadius();

        void notifyInvalidEndpoints();


        /**
         * Set the crosshair target button visible.
         */
        void showCrosshairs();

        /**
         * The the crosshair target button on the screen hidden.
         */
        void hideCrosshairs();

        /**
         * Reset toolbar
         */
        void resetToolbar();

        /**
         * Set pick up location on the toolbar.
         */
        void setPickupToolbar();

        /**
         * Set destination location on the toolbar.
         */
        void setDestToolbar();

        /**
         * Notify the user that the new time specified is not valid
         */
        void notifyInvalidTime();


        /**
         * Get the crosshair position as specified on the screen
         * @return LatLng the crosshair position as specified on the screen
         */
        LatLng getCrosshairLocation();

        /**
         * Update the notification indicator
         */
        void updateNotificationIndicator();

        /**
         * Show the button that allows the user to return to their current location
         */
        void showLocationButton();

        /**
         * Hide the button that allows the user to return to their current location
         */
        void hideLocationButton();

        /**
         * Resize map to fit a route in the display
         * @param points List of LatLng points of the route to fit to the display
         */
        void resizeMap(List<LatLng> points);

        /**
         * Pan the map to a given location
         */
        void centreAtLocation(LatLng latLng);

        /**
         * Move map's camera to a given location
         */
        void moveCamera(LatLng latLng);

        /**
         * Draw a route on the map
         * @param points List of LatLng classes representing the route to be drawn
         */
        void drawPolyline(List<LatLng> points);

        /**
         * Clear the polyline on the map if one has been drawn there
         */
        void clearPolyLine();

        /**
         * Set the marker on the map to indicate the pick up location
         * @param latLng LatLng for the location of the pick up marker
         */
        void setStartMarker(LatLng latLng);

        /**
         * Set the marker on the map to indicate the destination location
         * @param latLng LatLng for the location of the destination marker
         */
        void setEndMarker(LatLng latLng);

        /**
         * Lock the map so it cannot be panned
         */
        void lock();

        /**
         * Unlock the map so it can be panned
         */
        void unlock();

        /**
         * Whether the map view is initialised and ready to display data
         */
        boolean isMapReady();

        /**
         * Hide the spinner that's shown while we are resolving an address
         */
        void hideAddressWaitDialog();

        /**
         * Show the spinner to indicate we are resolving an address
         */
        void showAddressWaitDialog();

        /**
         * Notify the user that there's been a problem resolving the address of their location
         */
        void onAddressResolveError();

        /**
         * Notify the user that we've successfully resolved the address of their location
         */
        void onAddressResolveSuccess();

        /**
         * Notify the user that we have no location permission and cannot find their location
         */
        void notifyNoLocationPermission();

        /**
         * Refresh the markers showing vehicles on the map
         */
        void refreshMarkers();

        /**
         * Show the dialog prompting the user to grant the app permission to acess their location
         */
        void showPermissionPromptDialog();

        /**
         * Show the dialog warning the user that the app cannot access their location
         */
        void showPermissionWarningDialog();

        /**
         * Hide the dialog asking the user to grant the app permission to access their location
         */
        void hidePermissionDialog();

        /**
         * Enable location features on the map
         */
        void enableLocation();

        /**
         * Disable location features on the map
         */
        void disableLocation();

        /**
         * Show or hide the layout that you use to confirm a booking or confirm a pick up/destination location
         * @param visible Whether the layout should be shown
         */
        void setButtonLayoutVisible(boolean visible);

        /**
         * Sets the primary action button to show that you can book now
         */
        void setPrimaryActionBook();

        /**
         * Sets the primary action button to show that you can now confirm the route!
         */
        void setPrimaryActionSelect();

        /**
         * Draw a vehicle marker onto the map using data from the given VehicleMarker class
         * @param vehicleMarker <VehicleMarker> with info to define how to show the marker.
         */
        Marker addVehicleToMap(VehicleMarker vehicleMarker);

        /**
         * Inform the user that the route they've selected is not bookable
         */
        void notifyRouteError();

        /**
         * Inform the user that the pick up and destination locations are the same
         */
        void notifyPickupDestSame();

        /**
         * Start the date selection
         */
        void startDateSelect();


    }

    /**
     * The abstract methods are package-private, so only subclasses in this package can implement
     * them.
     */
    abstract class Presenter extends BasePresenter<MapViewModel> {

        public Presenter(MapViewModel model) {
            super(model);
        }

        /**
         * Action to perform when navigating back within the current view. This can
         * be when hitting the back arrow or pressing the back button on the toolbar.
         *
         */
        abstract boolean navigateBackAction();

        /**
         * Performs the primary action.
         */
        abstract void primaryAction();

        /**
         * Performs the secondary action.
         */
        abstract void secondaryAction();

        /**
         * Handle a click on the location button.
         */
        abstract void locationButtonClicked();

        /**
         * Request the location permission.
         *
         * @param explicitAction set this to true when permission is requested through an
         *                       action like a button press.
         */
        abstract void requestLocationPermission(boolean explicitAction);


        abstract MapParameters getMapParameters();
        
        /**
         * Vehicle markers keyed by Integer.
         */
        abstract Map<Integer, VehicleMarker> getMarkerMap();

        abstract void setMapParameters(MapParameters params);

        /**
         * Returns null if no location is set.
         * @return location or null
         */
        abstract LatLng getCurrentLocation();

        /**
         * Lock the map.
         */
        abstract void lockMap(boolean isForPickUp);


        /**
         * Test if a list of points is valid from a drawing perspective.
         * @param points List of points to test.
         * @return boolean is this set of points is valid from a drawing perspective
         */
        abstract boolean validPointsList(List<LatLng> points);


        /**
         * Used to set the map as ready, this can be called in coordination with data
         * is ready on the view layer to be drawn.
         */
        abstract void onMapReady();

        abstract void setLocationFleetId(int parseInt);

        /**
         * @return whether there are future bookings
         */
        abstract boolean hasFutureBookings();

        /**
         * When a change related to child resizing has happened.
         */
        abstract void onChildResize();
    }
}
