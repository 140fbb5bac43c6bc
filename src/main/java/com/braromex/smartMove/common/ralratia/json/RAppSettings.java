/*
 * Holds app settings: current version, store, logging and payment URLs, environment, phone type, a
 * minimum protocol version, RServerData entries and fleet ids, with conversion to and from JSON.
 * The constructor fills in empty strings, PROD, IOS and empty lists. readObject builds both lists
 * anew, so a read never merges with earlier contents. Each RServerData entry is parsed and written
 * by its own readObject and writeObject.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.model.PhoneType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RAppSettings {

	public static final String KEY_CURRENT_VERSION = "currentVersion";
	public static final String KEY_APPSTORE_URL = "appstoreURL";
	public static final String KEY_LOGGING_SERVLET_URL = "loggingServletURL";
	public static final String KEY_PAYMENT_URL = "paymentServletURL";
	public static final String KEY_ENVIRONMENT = "environment";
	public static final String KEY_PHONETYPE = "phoneType";
	public static final String KEY_MINIMUM_PROTOCOL_VERSION = "minimumProtocolVersion";
	public static final String KEY_SERVER_DATA = "serverData";
	/**
	 * The value under this key is an array of integers, read into fleetIds.
	 */
	public static final String KEY_FLEET_ID = "fleetId";

	private String currentVersion = null;
	private String appstoreURL = null;
	private String loggingServletURL = null;
	private String paymentServletURL = null;
	private Environment environment = null;

	private PhoneType phoneType;
	private int minimumProtocolVersion;
	/**
	 * Both lists are replaced wholesale by readObject and by their setters. The getters return the
	 * stored lists themselves, so changes made through them alter this object.
	 */
	private List<Integer> fleetIds;
	private List<RServerData> serverData;

	public RAppSettings() {
		super();
		this.currentVersion = "";
		this.appstoreURL = "";
		this.loggingServletURL = "";
		this.paymentServletURL = "";
		this.environment = Environment.PROD;
		this.phoneType = PhoneType.IOS;
		this.minimumProtocolVersion = 0;
		this.fleetIds = new ArrayList<Integer>();
		this.serverData = new ArrayList<RServerData>();
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getAppstoreURL() {
		return appstoreURL;
	}

	public void setAppstoreURL(String appstoreURL) {
		this.appstoreURL = appstoreURL;
	}

	public String getLoggingServletURL() {
		return loggingServletURL;
	}

	public void setLoggingServletURL(String loggingServletURL) {
		this.loggingServletURL = loggingServletURL;
	}

	public String getPaymentServletURL() {
		return paymentServletURL;
	}

	public void setPaymentServletURL(String paymentServletURL) {
		this.paymentServletURL = paymentServletURL;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(PhoneType phoneType) {
		this.phoneType = phoneType;
	}

	public int getMinimumProtocolVersion() {
		return minimumProtocolVersion;
	}

	public void setMinimumProtocolVersion(int minimumProtocolVersion) {
		this.minimumProtocolVersion = minimumProtocolVersion;
	}

	public List<Integer> getFleetIds() {
		return fleetIds;
	}

	public void setFleetIds(List<Integer> fleetIds) {
		this.fleetIds = fleetIds;
	}

	public List<RServerData> getServerData() {
		return serverData;
	}

	public void setServerData(List<RServerData> serverData) {
		this.serverData = serverData;
	}

	public void readObject(JSONObject jsonObject) throws JSONException {
		// These four strings and minimumProtocolVersion are required. getString or getInt throws
		// JSONException when one is missing, and earlier fields may already have been replaced by
		// then.
		currentVersion = jsonObject.getString(KEY_CURRENT_VERSION);
		appstoreURL = jsonObject.getString(KEY_APPSTORE_URL);
		loggingServletURL = jsonObject.getString(KEY_LOGGING_SERVLET_URL);
		paymentServletURL = jsonObject.getString(KEY_PAYMENT_URL);
		// Environment and phone type fall back to PROD and IOS when absent. A value that is
		// present must be exactly a constant name, or valueOf throws IllegalArgumentException.
		environment = Environment.valueOf(jsonObject.optString(KEY_ENVIRONMENT,Environment.PROD.name()));
		phoneType = PhoneType.valueOf(jsonObject.optString(KEY_PHONETYPE, PhoneType.IOS.name()));
		minimumProtocolVersion = jsonObject.getInt(KEY_MINIMUM_PROTOCOL_VERSION);

		serverData = new ArrayList<RServerData>();
		// serverData is mandatory: getJSONArray throws when the key is missing or not an array,
		// while an empty array yields an empty list.
		JSONArray serverDataArray = jsonObject.getJSONArray(KEY_SERVER_DATA);
		for (int j = 0; j < serverDataArray.length(); j++) {
			JSONObject serverDataObject = serverDataArray.getJSONObject(j);
			RServerData rServerData = new RServerData();
			rServerData.readObject(serverDataObject);
			serverData.add(rServerData);
		}

		fleetIds = new ArrayList<Integer>();
		// fleetIds is optional, so without the key the list stays empty. getInt throws if an
		// element cannot be read as an integer.
		JSONArray fleetIdArray = jsonObject.optJSONArray(KEY_FLEET_ID);
		if (fleetIdArray != null) {
			for (int j = 0; j < fleetIdArray.length(); j++) {
				Integer fleetId = fleetIdArray.getInt(j);
				fleetIds.add(fleetId);
			}
		}
	}

	public void writeObject(JSONObject jsonObject) throws JSONException {
		jsonObject.put(KEY_CURRENT_VERSION, currentVersion);
		jsonObject.put(KEY_APPSTORE_URL, appstoreURL);
		jsonObject.put(KEY_LOGGING_SERVLET_URL, loggingServletURL);
		jsonObject.put(KEY_PAYMENT_URL,	paymentServletURL);
		jsonObject.put(KEY_ENVIRONMENT, environment);
		jsonObject.put(KEY_PHONETYPE, phoneType);
		jsonObject.put(KEY_MINIMUM_PROTOCOL_VERSION, minimumProtocolVersion);

		// The server data array is always written, even when empty, because readObject requires
		// the key.
		JSONArray serverDataArray = new JSONArray();
		for (RServerData rServerData : serverData) {
			JSONObject serverDataObject = new JSONObject();
			rServerData.writeObject(serverDataObject);
			serverDataArray.put(serverDataObject);
		}
		jsonObject.put(KEY_SERVER_DATA, serverDataArray);

		// Fleet ids are left out when the list is null or empty, which readObject reads back as an
		// empty list.
		if (fleetIds != null && !fleetIds.isEmpty()) {
			JSONArray fleetIdArray = new JSONArray();
			for (Integer fleetId : fleetIds) {
				fleetIdArray.put(fleetId);
			}
			jsonObject.put(KEY_FLEET_ID, fleetIdArray);
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("RAppSettings{");
		sb.append("currentVersion='").append(currentVersion).append('\'');
		sb.append(", appstoreURL='").append(appstoreURL).append('\'');
		sb.append(", loggingServletURL='").append(loggingServletURL).append('\'');
		sb.append(", paymentServletURL='").append(paymentServletURL).append('\'');
		sb.append(", environment=").append(environment);
		sb.append(", minimumProtocolVersion=").append(minimumProtocolVersion);
		sb.append(", fleetIds=").append(fleetIds);
		sb.append(", serverData=[");
		// Server entries are joined with commas using their own toString. phoneType does not
		// appear in this text.
		for (Iterator<RServerData> iterator = serverData.iterator(); iterator.hasNext(); ) {
			sb.append(iterator.next());
			if(iterator.hasNext()){
				sb.append(",");
			}
		}
		sb.append('}');
		return sb.toString();
	}
}
