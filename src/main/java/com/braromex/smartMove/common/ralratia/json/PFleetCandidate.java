/*
 * Pairs a fleet with its fare estimate, optional payment support and booking eligibility code, and
 * converts them to and from JSON by passing each nested object to its own readObject and
 * writeObject. fleetServerData travels with the candidate in memory but never appears in JSON, so
 * a JSON round trip loses it.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PFleetCandidate extends PItem {

	public final static String FIELD_NAME_FLEET = "fleet";
	public final static String FIELD_NAME_FARE_ESTIMATE = "fareEstimate";
	public final static String FIELD_NAME_PAYMENT_SUPPORT = "paymentSupport";
	public final static String FIELD_NAME_BOOKING_ELIGIBILITY_CODE = "bookingEligibilityCode";

	private PFleet fleet;
	private PFleetPaymentSupport paymentSupport;

	/**
	 * Server data associated with this candidate's fleet; not serialized.
	 */
	private RServerData fleetServerData;

	private int bookingEligibilityCode;
	private PFareEstimate fareEstimate;

	public PFleetCandidate()
	{
		// Starts with no fleet and a blank fare estimate. paymentSupport and fleetServerData stay
		// null until they are set or read, and -1 marks the eligibility code as unset.
		this.fleet = null;
		this.bookingEligibilityCode = -1;
		this.fareEstimate = new PFareEstimate();
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// A new PFleet is created even when the fleet key is absent, so after a read getFleet is
		// never null and holds defaults in that case. The fare estimate below is handled the same
		// way.
		fleet = new PFleet();
		JSONObject jsonValue = jsonObject.optJSONObject(FIELD_NAME_FLEET);
		if (jsonValue != null) {
			fleet.readObject(jsonValue);
		}
		fareEstimate = new PFareEstimate();
		jsonValue = jsonObject.optJSONObject(FIELD_NAME_FARE_ESTIMATE);
		if (jsonValue != null) {
			fareEstimate.readObject(jsonValue);
		}

		// Payment Support is optional.
		jsonValue = jsonObject.optJSONObject(FIELD_NAME_PAYMENT_SUPPORT);
		// Unlike fleet and fare estimate, paymentSupport is replaced only when the key is present;
		// otherwise any earlier value stays.
		if (jsonValue != null) {
			paymentSupport = new PFleetPaymentSupport();
			paymentSupport.readObject(jsonValue);
		}
		// Read last and required: a missing code throws JSONException after the nested objects
		// have already been replaced.
		bookingEligibilityCode = jsonObject.getInt(FIELD_NAME_BOOKING_ELIGIBILITY_CODE);
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// Null parts are left out of the JSON, so a candidate built by the no-argument constructor
		// writes no fleet key.
		if (fleet != null) {
			JSONObject jsonValue = new JSONObject();
			fleet.writeObject(jsonValue);
			jsonObject.put(FIELD_NAME_FLEET, jsonValue);

		}
		if (fareEstimate != null) {
			JSONObject jsonValue = new JSONObject();
			fareEstimate.writeObject(jsonValue);
			jsonObject.put(FIELD_NAME_FARE_ESTIMATE, jsonValue);
		}
		// Payment Support is optional.
		if (paymentSupport != null) {
			JSONObject jsonValue = new JSONObject();
			paymentSupport.writeObject(jsonValue);
			jsonObject.put(FIELD_NAME_PAYMENT_SUPPORT, jsonValue);
		}
		jsonObject.put(FIELD_NAME_BOOKING_ELIGIBILITY_CODE, bookingEligibilityCode);
	}

	public PFleet getFleet() {
		return fleet;
	}

	public void setFleet(PFleet fleet) {
		this.fleet = fleet;
	}

	public int getBookingEligibilityCode() {
		return bookingEligibilityCode;
	}

	public void setBookingEligibilityCode(int bookingEligibilityCode) {
		this.bookingEligibilityCode = bookingEligibilityCode;
	}

	public PFareEstimate getFareEstimate() {
		return fareEstimate;
	}

	public void setFareEstimate(PFareEstimate fareEstimate) {
		this.fareEstimate = fareEstimate;
	}

	public PFleetPaymentSupport getPaymentSupport() {
		return paymentSupport;
	}

	public void setPaymentSupport(PFleetPaymentSupport paymentSupport) {
		this.paymentSupport = paymentSupport;
	}

	public RServerData getFleetServerData() {
		return fleetServerData;
	}

	public void setFleetServerData(RServerData fleetServerData) {
		this.fleetServerData = fleetServerData;
	}

	@Override
	public String toString() {
		return "PFleetCandidate{" + "fleet=" + fleet + ", bookingEligibilityCode=" + bookingEligibilityCode + ", fareEstimate=" + fareEstimate
		    + ", paymentSupport=" + paymentSupport + '}';
	}

}
