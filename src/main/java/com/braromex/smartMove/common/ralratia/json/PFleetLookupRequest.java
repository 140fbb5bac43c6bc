/*
 * Request that carries one latitude/longitude point and sets its header to the fleetLookup request
 * type. readObject and writeObject handle the two coordinates after PRequest handles its own
 * fields.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PFleetLookupRequest extends PRequest {

	private double latitude;
	private double longitude;

	public PFleetLookupRequest()
	{
		this.latitude = 0.0;
		this.longitude = 0.0;
		header.setRequestType("fleetLookup");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);

		// Both coordinates are required on read; getDouble throws JSONException when either one is
		// missing or not numeric.
		this.latitude = jsonObject.getDouble("latitude");
		this.longitude = jsonObject.getDouble("longitude");

	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);

		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	protected String getMessageDataType() {
		return "fleetLookup";
	}
}
