/*
 * Holds one fleet's settings and converts them to and from a JSON object through readObject and
 * writeObject. Only these fields take part in JSON: fleet id, logo id, server id, name, time zone,
 * phone number, passenger limit, the custom-app vehicle attributes and the global attribute
 * mapping. Hostname, port, booking server ids, vehicle attributes and the two boolean flags can be
 * set only through the constructors and setters. Nested PAttribute objects are read and written by
 * their own readObject and writeObject. getGlobalAttributeIdFromFleetAttributeId searches the
 * global attribute mapping in reverse, from value to key.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFleet extends PItem {

	private static final Logger log = Logger.getLogger(PFleet.class.getName());

	/**
	 * JSON keys shared by readObject and writeObject; changing one changes the format in both
	 * directions.
	 */
	public final static String FIELD_NAME_FLEET_ID = "fleetId";
	public final static String FIELD_NAME_FLEET_LOGO_ID = "fleetLogoId";
	public final static String FIELD_NAME_SERVER_ID = "serverId";
	public final static String FIELD_NAME_FLEET_NAME = "name";
	public final static String FIELD_NAME_TIMEZONE = "timeZone";
	public final static String FIELD_NAME_GLOBAL_ATTRIBUTES_MAPPING = "globalAttributeMapping";
	public final static String FIELD_NAME_VEHICLEL_ATTRIBUTES_CUSTOM_APP = "vehicleAttributesCustomApp";
	public final static String FIELD_NAME_PASSENGER_LIMIT = "passengerLimit";
	public final static String FIELD_NAME_PHONENUMBER = "phoneNumber";

	private int fleetId;
	private int serverId;

	/**
	 * The list of booking servers that are associated to the fleet.
	 */
	private ArrayList<Integer> bookingServerIds;

	private String name;
	private String hostname;
	private int port;
	private String timeZone;
	/**
	 * Keyed by the ids that getGlobalAttributeIdFromFleetAttributeId returns, with the ids it
	 * searches for as values; in JSON the keys are written as decimal strings.
	 */
	private HashMap<Integer, Integer> globalAttributeMapping;

	/**
	 * Vehicle attribute values keyed by attribute id.
	 */
	private HashMap<Integer, String> vehicleAttributes;

	/**
	 * The vehicle attributes used by the custom app.
	 */
	private ArrayList<PAttribute> vehicleAttributesCustomApp;

	/**
	 * The maximum number of passengers to allow in this fleet
	 */
	private int passengerLimit;

	/**
	 * Whether this fleet is enabled for bookings version 131008.
	 */
	private boolean isBookings131008Enabled;

	/**
	 * Whether this is a test fleet.
	 */
	private boolean isTestFleet;

	/**
	 * Phone number of the fleet.
	 */
	private String phoneNumber;

	/**
	 * Unique identifier for the fleet logo if one exists.
	 */
	private int fleetLogoId = -1;

	/**
	 * Construct using all defaults.
	 */
	public PFleet()
	{
		// -1 marks the ids and the passenger limit as unset, the same values readObject uses as
		// defaults for the optional logo id and passenger limit. Collections start empty rather
		// than null, so callers can add to them without a null check.
		this.fleetId = -1;
		this.serverId = -1;
		this.bookingServerIds = new ArrayList<Integer>();
		this.name = "";
		this.hostname = "";
		this.port = 0;
		this.timeZone = "";
		this.globalAttributeMapping = new HashMap<Integer, Integer>();
		this.vehicleAttributes = new HashMap<Integer, String>();
		this.vehicleAttributesCustomApp = new ArrayList<PAttribute>();
		this.passengerLimit = -1;
		this.isBookings131008Enabled = false;
		this.isTestFleet = false;
		this.phoneNumber = "";
		this.fleetLogoId = -1;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up in this
	 * fleet.
	 */
	public HashMap<Integer, String> getVehicleAttributes() {
		return vehicleAttributes;
	}

	public void setVehicleAttributes(HashMap<Integer, String> vehicleAttributes) {
		this.vehicleAttributes = vehicleAttributes;
	}

	/**
	 * Construct with the given settings.
	 * 
	 * @param _fleetId
	 *            Fleet Id to be configured
	 * @param _serverId
	 *            server id to be configured
	 * @param _name
	 *            name to be configured
	 * @param _passengerLimit
	 *            passenger limit to be configured
	 * @param _hostname
	 *            hostname to be configured
	 * @param _port
	 *            port to be configured
	 * @param _timeZone
	 *            time zone string to be configured
	 */
	public PFleet(int _fleetId, int _serverId, String _name, int _passengerLimit, String _hostname, int _port, String _timeZone)
	{

		// Runs the default constructor first so that phoneNumber and fleetLogoId, which are not
		// parameters here, get "" and -1. The collections and flags below are then set again to
		// the same fresh values.
		this();
		this.fleetId = _fleetId;
		this.serverId = _serverId;
		this.bookingServerIds = new ArrayList<Integer>();
		this.name = _name;
		this.hostname = _hostname;
		this.port = _port;
		this.timeZone = _timeZone;
		this.globalAttributeMapping = new HashMap<Integer, Integer>();
		this.vehicleAttributes = new HashMap<Integer, String>();
		this.vehicleAttributesCustomApp = new ArrayList<PAttribute>();
		this.passengerLimit = _passengerLimit;
		this.isBookings131008Enabled = false;
		this.isTestFleet = false;
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// The level check avoids building the 3-space indented JSON text when FINEST logging is
		// off.
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "JSON Object: [" + jsonObject.toString(3) + "].");
		}

		// getInt and getString throw JSONException when fleetId, serverId, name or timeZone is
		// missing, so these four keys are required. The opt calls fall back to -1 or an empty
		// string instead.
		fleetId = jsonObject.getInt(PFleet.FIELD_NAME_FLEET_ID);
		fleetLogoId = jsonObject.optInt(PFleet.FIELD_NAME_FLEET_LOGO_ID, -1);

		serverId = jsonObject.getInt(PFleet.FIELD_NAME_SERVER_ID);
		name = jsonObject.getString(PFleet.FIELD_NAME_FLEET_NAME);
		timeZone = jsonObject.getString(PFleet.FIELD_NAME_TIMEZONE);
		phoneNumber = jsonObject.optString(PFleet.FIELD_NAME_PHONENUMBER);
		this.passengerLimit = jsonObject.optInt(FIELD_NAME_PASSENGER_LIMIT, -1);

		// The custom-app list is replaced on every read, which drops attributes from an earlier
		// read; a missing key leaves the list empty. getJSONObject throws if any element is not an
		// object.
		vehicleAttributesCustomApp = new ArrayList<PAttribute>();
		JSONArray jsonArray = jsonObject.optJSONArray(FIELD_NAME_VEHICLEL_ATTRIBUTES_CUSTOM_APP);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonValue = jsonArray.getJSONObject(i);
				PAttribute attribute = new PAttribute();
				attribute.readObject(jsonValue);
				vehicleAttributesCustomApp.add(attribute);
			}
		}

		// jsonObject is reused here to hold the nested mapping object. When the key is absent the
		// current map is kept as it was; when present, a new map replaces it. For example, {"12":
		// 7} gives key 12 mapped to 7. A key that is not a decimal integer makes Integer.parseInt
		// throw NumberFormatException.
		jsonObject = jsonObject.optJSONObject(FIELD_NAME_GLOBAL_ATTRIBUTES_MAPPING);
		if (jsonObject != null) {
			globalAttributeMapping = new HashMap<Integer, Integer>();
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				int keyInt = Integer.parseInt(key);
				int value = jsonObject.getInt(key);
				globalAttributeMapping.put(keyInt, value);
			}
		}
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// Writes every key that readObject reads, including fleetLogoId and passengerLimit even
		// when they hold -1.
		jsonObject.put(PFleet.FIELD_NAME_FLEET_ID, fleetId);
		jsonObject.put(PFleet.FIELD_NAME_FLEET_LOGO_ID, fleetLogoId);
		jsonObject.put(PFleet.FIELD_NAME_SERVER_ID, serverId);
		jsonObject.put(PFleet.FIELD_NAME_FLEET_NAME, name);
		jsonObject.put(PFleet.FIELD_NAME_TIMEZONE, timeZone);
		jsonObject.put(PFleet.FIELD_NAME_PHONENUMBER, phoneNumber);
		jsonObject.put(PFleet.FIELD_NAME_PASSENGER_LIMIT, passengerLimit);

		// The null checks let a list or map set to null by a caller produce JSON without that key.
		// An empty list still writes an empty array.
		if (vehicleAttributesCustomApp != null) {
			JSONArray jsonArray = new JSONArray();
			for (PAttribute attribute : vehicleAttributesCustomApp) {
				JSONObject jsonValue = new JSONObject();
				attribute.writeObject(jsonValue);
				jsonArray.put(jsonValue);
			}
			jsonObject.put(FIELD_NAME_VEHICLEL_ATTRIBUTES_CUSTOM_APP, jsonArray);
		}

		if (globalAttributeMapping != null) {
			JSONObject attrsObject = new JSONObject();

			Iterator<Map.Entry<Integer, Integer>> it = globalAttributeMapping.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Integer> pairs = it.next();
				// JSON object keys are strings, so each Integer key is written as its decimal
				// text, which readObject parses back.
				attrsObject.put(Integer.toString(pairs.getKey()), pairs.getValue());
			}

			jsonObject.put(PFleet.FIELD_NAME_GLOBAL_ATTRIBUTES_MAPPING, attrsObject);
		}
	}

	@Override
	public String toString() {
		return "PFleet [fleetId=" + fleetId + ", serverId=" + serverId + ", name=" + name + ", hostname=" + hostname + ", port=" + port
		    + ", timeZone=" + timeZone + ", globalAttributeMapping=" + globalAttributeMapping + ", vehicleAttributes=" + vehicleAttributes
		    + ", vehicleAttributesCustomApp=" + vehicleAttributesCustomApp + ", passengerLimit=" + passengerLimit + ", fleetLogoId="
		    + fleetLogoId + ", isBookings131008Enabled=" + isBookings131008Enabled + ", isTestFleet=" + isTestFleet + ", " + "phoneNumber="
		    + phoneNumber + ", bookingServerIds=" + bookingServerIds + "]";
	}

	public int getFleetId() {
		return fleetId;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public HashMap<Integer, Integer> getGlobalAttributeMapping() {
		return globalAttributeMapping;
	}

	public void setGlobalAttributeMapping(HashMap<Integer, Integer> globalAttributeMapping) {
		this.globalAttributeMapping = globalAttributeMapping;
	}

	public ArrayList<PAttribute> getVehicleAttributesCustomApp() {
		return vehicleAttributesCustomApp;
	}

	public void setVehicleAttributesCustomApp(ArrayList<PAttribute> vehicleAttributesCustomApp) {
		this.vehicleAttributesCustomApp = vehicleAttributesCustomApp;
	}

	public int getPassengerLimit() {
		return passengerLimit;
	}

	public void setPassengerLimit(int passengerLimit) {
		this.passengerLimit = passengerLimit;
	}

	public boolean isBookings131008Enabled() {
		return isBookings131008Enabled;
	}

	public void setBookings131008Enabled(boolean isBookings131008Enabled) {
		this.isBookings131008Enabled = isBookings131008Enabled;
	}

	public boolean isTestFleet() {
		return isTestFleet;
	}

	public void setTestFleet(boolean isTestFleet) {
		this.isTestFleet = isTestFleet;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public ArrayList<Integer> getBookingServerIds() {
		return bookingServerIds;
	}

	public void setBookingServerIds(ArrayList<Integer> bookingServerIds) {
		this.bookingServerIds = bookingServerIds;
	}

	public int getFleetLogoId() {
		return fleetLogoId;
	}

	public void setFleetLogoId(int fleetLogoId) {
		this.fleetLogoId = fleetLogoId;
	}

	/**
	 * Scans the mapping for an entry whose value equals fleetAttributeId and returns that entry's
	 * key. The value is unboxed before comparison, so equal ints match even outside the Integer
	 * cache. With {12=7}, an argument of 7 returns 12, and a value with no match returns 0. When
	 * several keys share the value, HashMap iteration order decides which key is returned. If the
	 * map was set to null, this throws NullPointerException.
	 */
	public int getGlobalAttributeIdFromFleetAttributeId(int fleetAttributeId) {
		for (Map.Entry<Integer, Integer> entry : globalAttributeMapping.entrySet()) {
			if (entry.getValue() == fleetAttributeId) {
				return entry.getKey();
			}
		}
		return 0;
	}
}
