/*
 * Wraps a DirectionsInterface to fetch fine-resolution route points between two coordinates and
 * delivers the built Route, or an error, to a Listener. The route field records the request in
 * flight so that routeCalculating can report whether a given start and end pair is already being
 * computed. determineRoute turns two addresses' GPS coordinates into LatLng values and delegates
 * to getRoute.
 */
package com.ralratia.lib.core.directions;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.maps.model.LatLng;

public class RouteCalculator {

	public static interface Listener {

		public void routeFound(Route route);

		public void routeError();
	}

	private final DirectionsInterface directions;
	private Route route;

	public RouteCalculator(final DirectionsInterface directions) {
		this.directions = directions;
	}

	/**
	 * True only while the latest getRoute request has equal start and end points and its callback
	 * has not yet cleared it; null arguments give false.
	 */
	public boolean routeCalculating(final LatLng start, final LatLng end) {
		return (start != null && end != null && this.route != null && this.route.getStart() != null
				&& this.route.getEnd() != null && this.route.getStart().equals(start) && this.route
					.getEnd().equals(end));
	}

	public void determineRoute(final PPhoneAddress pickup, final PPhoneAddress destination,
			final Listener listener) {
		if (pickup == null || destination == null || pickup.getGpsCoordinates() == null
				|| destination.getGpsCoordinates() == null) {
			listener.routeError();
		}
		else {
			final LatLng startLatLng = new LatLng(pickup.getGpsCoordinates().getLatitude(), pickup
					.getGpsCoordinates().getLongitude());
			final LatLng endLatLng = new LatLng(destination.getGpsCoordinates().getLatitude(),
					destination.getGpsCoordinates().getLongitude());

			getRoute(startLatLng, endLatLng, listener);
		}
	}

	public void getRoute(final LatLng start, final LatLng end, final Listener listener) {
		// remember the route being calculated
		final Route requested = new Route(start, end);
		this.route = requested;

		if (start == null || end == null) {
			listener.routeError();
		}
		else {
			directions.getRoutePoints(start, end, DirectionsInterface.Resolution.FINE, routePoints -> {
				// create a route between actual points returned
				final Route route = new Route(start, end);
				route.setRoutePoints(routePoints);

				// tell the listener
				listener.routeFound(route);

				// calculation finished
				if (this.route == requested) {
					this.route = null;
				}
			});
		}
	}
}
