/*
 * Carries one vehicle's position, heading, speed and labels for a booking on a given fleet and
 * server. It maps them to and from a flat JSON object using the same keys in both directions.
 * Equality and hashing use only vehicleId, so instances for the same vehicle count as equal in
 * sets and as map keys whatever their position.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PVehicleLocation extends PItem {

	public static final String FIELD_NAME_FLEET_ID = "fleetId";
	public static final String FIELD_NAME_SERVER_ID = "serverId";
	public static final String FIELD_NAME_BOOKING_ID = "bookingId";
	public static final String FIELD_NAME_VEHICLE_ID = "vehicleId";
	public static final String FIELD_NAME_VEHICLE_LATITUDE = "vehicleLatitude";
	public static final String FIELD_NAME_VEHICLE_LONGITUDE = "vehicleLongitude";
	public static final String FIELD_NAME_VEHICLE_DESCRIPTION = "vehicleDescription";
	public static final String FIELD_NAME_VEHICLE_IDENTIFIER = "vehicleIdentifier";
	public static final String FIELD_NAME_VEHICLE_BEARING = "vehicleBearing";
	public static final String FIELD_NAME_VEHICLE_SPEED_KMH = "vehicleSpeedKmh";
	
	// Server details
	private int fleetId = 0;
	private int serverId = 0;
	
	// Booking details
	private int bookingId = 0;

	// Vehicle details
	private int vehicleId = 0;
	/**
	 * Coordinates, bearing and speed are kept as float, so doubles read from JSON lose precision
	 * through the casts in readObject.
	 */
	private float vehicleLatitude = 0;
	private float vehicleLongitude = 0;
	private String vehicleDescription = "";
	private String vehicleIdentifier = "";
	private float vehicleBearing = 0;
	/**
	 * Stored under the JSON key named by FIELD_NAME_VEHICLE_SPEED_KMH, while the field and its
	 * accessors use Kph for the same value.
	 */
	private float vehicleSpeedKph = 0;

    @Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// Ids default to 0 when absent. Latitude and longitude use optDouble without a default, so
		// an absent or non-numeric value becomes NaN after the float cast, whereas bearing and
		// speed fall back to 0.
		bookingId = jsonObject.optInt(FIELD_NAME_BOOKING_ID);
		fleetId = jsonObject.optInt(FIELD_NAME_FLEET_ID);
		serverId = jsonObject.optInt(FIELD_NAME_SERVER_ID);
		vehicleId = jsonObject.optInt(FIELD_NAME_VEHICLE_ID);
		vehicleLatitude = (float)jsonObject.optDouble(FIELD_NAME_VEHICLE_LATITUDE);
		vehicleLongitude = (float)jsonObject.optDouble(FIELD_NAME_VEHICLE_LONGITUDE);
        // Description and identifier are required: getString throws JSONException if either is
        // missing, after the ids and coordinates above have already been assigned.
        vehicleDescription = jsonObject.getString(FIELD_NAME_VEHICLE_DESCRIPTION);
        vehicleIdentifier = jsonObject.getString(FIELD_NAME_VEHICLE_IDENTIFIER);
        vehicleBearing = (float)jsonObject.optDouble(FIELD_NAME_VEHICLE_BEARING, 0);
		vehicleSpeedKph = (float)jsonObject.optDouble(FIELD_NAME_VEHICLE_SPEED_KMH, 0);
	}

    @Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// Every field is written unconditionally, so each key that readObject requires is present
		// after a write.
		jsonObject.put(FIELD_NAME_BOOKING_ID, bookingId);
		jsonObject.put(FIELD_NAME_FLEET_ID, fleetId);
		jsonObject.put(FIELD_NAME_SERVER_ID, serverId);
		jsonObject.put(FIELD_NAME_VEHICLE_ID, vehicleId);
		jsonObject.put(FIELD_NAME_VEHICLE_LATITUDE, vehicleLatitude);
		jsonObject.put(FIELD_NAME_VEHICLE_LONGITUDE, vehicleLongitude);
		jsonObject.put(FIELD_NAME_VEHICLE_DESCRIPTION, vehicleDescription);
		jsonObject.put(FIELD_NAME_VEHICLE_IDENTIFIER, vehicleIdentifier);
        jsonObject.put(FIELD_NAME_VEHICLE_BEARING, vehicleBearing);
        jsonObject.put(FIELD_NAME_VEHICLE_SPEED_KMH, vehicleSpeedKph);
	}

	public PVehicleLocation() {
		super();
	}

	public int getFleetId() {
		return fleetId;
	}

	@Override
	public String toString() {
		return "PVehicleLocation [fleetId=" + fleetId + ", serverId="
				+ serverId + ", bookingId=" + bookingId + ", vehicleId="
				+ vehicleId + ", vehicleLatitude=" + vehicleLatitude
				+ ", vehicleLongitude=" + vehicleLongitude
				+ ", vehicleDescription=" + vehicleDescription
				+ ", vehicleIdentifier=" + vehicleIdentifier
                + ", bearing=" + vehicleBearing
                + ", speedKmh=" + vehicleSpeedKph
				+ "]";
	}

	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getBookingId() {
		return bookingId;
	}

	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}

	public int getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public float getVehicleLatitude() {
		return vehicleLatitude;
	}

	public void setVehicleLatitude(float vehicleLatitude) {
		this.vehicleLatitude = vehicleLatitude;
	}

	public float getVehicleLongitude() {
		return vehicleLongitude;
	}

    public void setVehicleLongitude(float vehicleLongitude) {
        this.vehicleLongitude = vehicleLongitude;
    }

    public float getVehicleBearing() {
        return vehicleBearing;
    }

    public void setVehicleBearing(float vehicleBearing) {
        this.vehicleBearing = vehicleBearing;
    }

    public float getVehicleSpeedKph() {
		return vehicleSpeedKph;
	}

	public void setVehicleSpeedKph(float vehicleSpeedKph) {
		this.vehicleSpeedKph = vehicleSpeedKph;
	}

	public String getVehicleDescription() {
		return vehicleDescription;
	}

	public void setVehicleDescription(String vehicleDescription) {
		this.vehicleDescription = vehicleDescription;
	}

	public String getVehicleIdentifier() {
		return vehicleIdentifier;
	}

	public void setVehicleIdentifier(String vehicleIdentifier) {
		this.vehicleIdentifier = vehicleIdentifier;
	}

	@Override
	public boolean equals(Object other) {

		// Only vehicleId is compared. Two updates for vehicle 7 at different coordinates are
		// equal, so adding the second to a HashSet that already holds the first leaves the first
		// in place.
		return other instanceof PVehicleLocation
				&& ((PVehicleLocation) other).getVehicleId() == this.getVehicleId();
	}

	@Override
	public int hashCode() {

		// Returns vehicleId itself, which matches equals, so equal objects always share a hash
		// code.
		return getVehicleId();
	}
}
