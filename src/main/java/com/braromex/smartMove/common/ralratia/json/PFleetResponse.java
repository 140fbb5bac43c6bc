/*
 * Response to the availableFleets request that carries a list of PFleetCandidate objects, each
 * parsed and written by the candidate itself. The list is read and written only when the header
 * reports success. An error response therefore has an empty list after reading and no
 * fleetCandidates key when written.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFleetResponse extends PResponse {

	public final static String FIELD_NAME_FLEET_CANDIDATES = "fleetCandidates";

	private ArrayList<PFleetCandidate> fleetCandidates;

	public PFleetResponse()
	{
		this.fleetCandidates = new ArrayList<PFleetCandidate>();
		this.header.setResponseType("availableFleets");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);

		// Cleared before the status check, so candidates from an earlier read never survive.
		this.fleetCandidates = new ArrayList<PFleetCandidate>();
		if (header.isOk()) {
			// Required for an ok response: getJSONArray throws JSONException when the key is
			// absent, and getJSONObject throws for any element that is not an object. The loop
			// reuses jsonObject for each element, and nothing after the loop reads the outer
			// object.
			JSONArray jsonArray = jsonObject.getJSONArray(FIELD_NAME_FLEET_CANDIDATES);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					PFleetCandidate fleetCandidate = new PFleetCandidate();
					fleetCandidate.readObject(jsonObject);
					fleetCandidates.add(fleetCandidate);
				}
			}
		}
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);

		// A null list writes no key even when the header is ok.
		if (header.isOk() && this.fleetCandidates != null) {
			JSONArray jsonArray = new JSONArray();
			for (PFleetCandidate fleet : fleetCandidates) {
				JSONObject jsonValue = new JSONObject();
				fleet.writeObject(jsonValue);
				jsonArray.put(jsonValue);
			}
			jsonObject.put(FIELD_NAME_FLEET_CANDIDATES, jsonArray);
		}
	}

	@Override
	public String toString() {
		return "PFleetResponse [header=" + header + ", fleetCandidates=" + fleetCandidates + "]";
	}

	public ArrayList<PFleetCandidate> getFleetCandidates() {
		return fleetCandidates;
	}

	public void setFleetCandidates(ArrayList<PFleetCandidate> fleetCandidates) {
		this.fleetCandidates = fleetCandidates;
	}

	@Override
	protected String getMessageDataType() {
		return "availableFleets";
	}
}
