package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the information that is required for a fare estimate
 * request.
 */
public class PFareEstimateRequest extends PRequest {

	/** Tag for use in JSON key/value pairs in sent and received JSON structures. */
	public static final String FIELD_NAME_ATTRIBUTES            =   "attributes";

	private int fleetId = 0;
	private int serverId = 0;
	private String pickup = "";
	private String destination = "";
	private long pickupTime = 0;
    private ArrayList<Integer> attributes = new ArrayList<>();
    /**
     * Holds -1 only on locally built requests; readObject always overwrites it.
     */
    private int accountID = -1;

	/*
	 * Constructor
	 */
	public PFareEstimateRequest() {
		super();
		this.header.setRequestType("fareEstimate");
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		super.readObject(source);
		// fleetId, serverId, pickup, destination and pickupTime are mandatory; each getter throws
		// JSONException when its key is missing or has the wrong type.
		this.fleetId = source.getInt("fleetId");
		this.serverId = source.getInt("serverId");
		this.pickup = source.getString("pickup");
		this.destination = source.getString("destination");
		this.pickupTime = source.getLong("pickupTime");
        // Attributes are optional: the list is replaced on every read and stays empty when the key
        // is absent.
        this.attributes = new ArrayList<>();
        JSONArray array = source.optJSONArray(FIELD_NAME_ATTRIBUTES);
        if (array != null) {
           for (int i = 0; i< array.length(); i++) {
               // A non-numeric element makes getInt throw, failing the whole read.
               attributes.add(array.getInt(i));
           }
        }
		// Read last and mandatory, so a message without it fails only after the other fields have
		// already been overwritten.
		this.accountID = source.getInt("accountId");
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		super.writeObject(target);
		target.put("fleetId", this.fleetId);
		target.put("serverId", this.serverId);
		target.put("pickup", this.pickup);
		target.put("destination", this.destination);
		target.put("pickupTime", this.pickupTime);
		// Wrapping the list writes it as a JSON array.
		target.put(FIELD_NAME_ATTRIBUTES, new JSONArray(attributes));
		target.put("accountId", this.accountID);
	}

	@Override
	public String toString() {
		return "PFareEstimateRequest "
				+ "[fleetId=" + fleetId
				+ ", serverId=" + serverId
				+ ", pickup=" + pickup
				+ ", destination=" + destination
				+ ", pickupTime=" + pickupTime
				+ ", attributes=" + this.attributes
				+ ", accountID=" + this.accountID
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
	 * @return the pickup
	 */
	public String getPickup() {
		return pickup;
	}

	/**
	 * @param pickup
	 *            the pickup to set
	 */
	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	/**
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * @param destination
	 *            the destination to set
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * @return the pickupTime
	 */
	public long getPickupTime() {
		return pickupTime;
	}

	/**
	 * @param pickupTime
	 *            the pickupTime to set
	 */
	public void setPickupTime(long pickupTime) {
		this.pickupTime = pickupTime;
	}

    /**
     * @return the attributes
     */
    public ArrayList<Integer> getAttributes() {
        // Returns the live list, so changes made by the caller show up in the next writeObject.
        return attributes;
    }

    /**
     * @param attributes
     *            the attributes to set
     */
    public void setAttributes(ArrayList<Integer> attributes) {
        this.attributes = attributes;
    }

	/**
	 * @return the accountID
	 */
	public int getAccountID() {
		return this.accountID;
	}

	/**
	 * @param accountID
	 *            the accountID to set
	 */
	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	@Override
	protected String getMessageDataType() {
		return "fareEstimate";
	}

}
