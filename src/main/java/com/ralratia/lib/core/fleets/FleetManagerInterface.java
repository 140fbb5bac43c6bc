package com.ralratia.lib.core.fleets;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FleetManagerInterface {

	/**
	 * invalidPickup is a separate callback from onError, so callers can tell a rejected pickup
	 * apart from a failed lookup.
	 */
	public static interface ServiceableFleetsListener {

		public void invalidPickup();

		/**
		 * fromCache tells whether the set came from cached data rather than a fresh lookup.
		 */
		public void onSuccess(final Set<PFleetCandidate> fleets, final boolean fromCache);

		public void onError();
	}

	public static interface AllFleetsListener {

		/**
		 * fromCache tells whether the collection came from cached data rather than a fresh lookup.
		 */
		public void onSuccess(final Collection<PFleet> fleets, final boolean fromCache);

		public void onError();
	}

	public static interface AttributeListener {

		public void onSuccess(final List<PAttribute> feature);

		public void onError();
	}

	/**
	 * Returns a set of fleets that can service the booking. Good for determining if a booking can be made in principle, but it has no idea if drivers in those fleets are even on the road right now or if those fleets are accepting bookings
	 * at the current time.
	 */
	public void getServiceableFleets(
			PBooking booking,
			ServiceableFleetsListener listener);

	/**
	 * The coordinates decide which fleets are returned. Use getAllFleets for the full list.
	 */
	public void getAllFleetsAtLocation(PGPSCoordinates coordinates,
			AllFleetsListener listener);

	public void getAllFleets(final AllFleetsListener listener);

	public void requestAttributes(final AttributeListener listener);

}
