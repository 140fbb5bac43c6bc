/*
 * Reverse-geocode request that carries a point and a maxCount value, sets its header to the
 * reverseGeocode request type and adds its three fields after the ones PRequest handles. The
 * coordinates are required on read, while maxCount falls back to 5.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PGPSLookupRequest extends PRequest {

	/**
	 * Used both as the constructor default and as the fallback when maxCount is missing from JSON,
	 * so the two always agree.
	 */
	private static final int DEFAULT_MAX_COUNT = 5;

	private int maxCount;
	private double latitude;
	private double longitude;

	public PGPSLookupRequest()
	{
		this.maxCount = DEFAULT_MAX_COUNT;
		this.latitude = 0.0;
		this.longitude = 0.0;
		header.setRequestType("reverseGeocode");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);

		// optInt also returns 5 when the value cannot be read as a number, while getDouble throws
		// for a missing or non-numeric latitude or longitude.
		this.maxCount = jsonObject.optInt("maxCount", DEFAULT_MAX_COUNT);
		this.latitude = jsonObject.getDouble("latitude");
		this.longitude = jsonObject.getDouble("longitude");
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);

		// All three fields are always written, so reading back a written object never falls back
		// to the default maxCount.
		jsonObject.put("maxCount", maxCount);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
	}

	@Override
	public String toString() {
		return "PGPSLookupRequest{" + "maxCount=" + maxCount + ", latitude=" + latitude + ", longitude=" + longitude + '}';
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getMaxCount() {
		return maxCount;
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
		return "reverseGeocode";
	}
}
