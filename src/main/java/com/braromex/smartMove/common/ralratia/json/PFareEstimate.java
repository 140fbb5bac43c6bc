package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an fare estimate element.
 */
public class PFareEstimate extends PItem {

	private int fareEstimate = 0;

	private boolean fixedPrice = false;

	/*
	 * Constructor
	 */
	public PFareEstimate() {
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		// Both keys are optional; a missing or unparseable value reads as 0 or false instead of
		// throwing.
		this.fareEstimate = source.optInt("fareEstimate", 0);
		this.fixedPrice = source.optBoolean("fixedPrice", false);
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		// Both keys are always written, so an unset estimate goes out as 0 and cannot be told
		// apart from a real zero fare.
		target.put("fareEstimate", this.fareEstimate);
		target.put("fixedPrice", this.fixedPrice);
	}

	@Override
	public String toString() {
		return "PFareEstimate " + "[fareEstimate=" + fareEstimate + ", fixedPrice=" + fixedPrice + "]";
	}

	/**
	 * @return the fareEstimate
	 */
	public int getFareEstimate() {
		return fareEstimate;
	}

	/**
	 * @param fareEstimate
	 *            the fareEstimate to set
	 */
	public void setFareEstimate(int fareEstimate) {
		this.fareEstimate = fareEstimate;
	}

	/**
	 * @return the fixedPrice
	 */
	public boolean isFixedPrice() {
		return fixedPrice;
	}

	/**
	 * @param fixedPrice
	 *            the fixedPrice to set
	 */
	public void setFixedPrice(boolean fixedPrice) {
		this.fixedPrice = fixedPrice;
	}

}
