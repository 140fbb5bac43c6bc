package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a fare estimate response message.
 */
public class PFareEstimateResponse extends PResponse {

	private int fleetId = 0;
	private int serverId = 0;
	private int estimate = 0;
	private boolean fixedPrice = false;

	/*
	 * Constructor
	 */
	public PFareEstimateResponse() {
		super();
		this.header.setResponseType("fareEstimate");
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		// Reads the header directly instead of through super.readObject.
		this.header.readObject(source);
		// Body fields are read only for an OK header; otherwise they keep the values they held
		// before the call.
		if (this.header.isOk()) {
			// On an OK header all four fields are mandatory and each getter throws JSONException
			// when its key is missing.
			this.fleetId = source.getInt("fleetId");
			this.serverId = source.getInt("serverId");
			this.estimate = source.getInt("estimate");
			this.fixedPrice = source.getBoolean("fixedPrice");
		}
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		this.header.writeObject(target);
		// Body fields are written only for an OK header, so an error response carries the header
		// alone.
		if (this.header.isOk()) {
			target.put("fleetId", this.fleetId);
			target.put("serverId", this.serverId);
			target.put("estimate", this.estimate);
			target.put("fixedPrice", this.fixedPrice);
		}
	}

	@Override
	public String toString() {
		return "PFareEstimateResponse "
				+ "[fleetId=" + fleetId
				+ ", serverId=" + serverId
				+ ", estimate=" + estimate
				+ ", fixedPrice=" + fixedPrice
				+ "]";
	}

	/**
	 * @return the fleetId
	 */
	public int getFleetId() {
		return fleetId;
	}

	/**
	 * @param fleetId
	 *            the fleetId to set
	 */
	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}

	/**
	 * @return the serverId
	 */
	public int getServerId() {
		return serverId;
	}

	/**
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return the estimate
	 */
	public int getEstimate() {
		return estimate;
	}

	/**
	 * @param estimate
	 *            the estimate to set
	 */
	public void setEstimate(int estimate) {
		this.estimate = estimate;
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

	@Override
	protected String getMessageDataType() {
		return "fareEstimate";
	}

}
