/*
 * Response that carries a list of PFleet objects under the fleets key, but only when the header
 * reports success. For any other status the list is neither read nor written. Each fleet parses
 * and writes itself through PFleet.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFleetLookupResponse extends PResponse {

	private ArrayList<PFleet> fleets;

	public PFleetLookupResponse()
	{
		this.fleets = new ArrayList<PFleet>();
		this.header.setResponseType("fleetLookup");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);

		// The list is reset before the status check, so a failed response leaves it empty rather
		// than holding fleets from an earlier read.
		this.fleets = new ArrayList<PFleet>();
		if (header.isOk()) {
			// When the header is ok, the fleets key is required: getJSONArray throws JSONException
			// if it is absent or not an array.
			JSONArray jsonArray = jsonObject.getJSONArray("fleets");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					PFleet fleet = new PFleet();
					fleet.readObject(jsonObject);
					fleets.add(fleet);
				}
			}
		}
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);

		// A null list is skipped, so no fleets key is written even for an ok response.
		if (header.isOk() && this.fleets != null) {
			JSONArray jsonArray = new JSONArray();
			for (PFleet fleet : fleets) {
				JSONObject jsonValue = new JSONObject();
				fleet.writeObject(jsonValue);
				jsonArray.put(jsonValue);
			}
			jsonObject.put("fleets", jsonArray);
		}
	}

	@Override
	public String toString() {
		return "PFleetResponse [header=" + header + ", fleets=" + fleets + "]";
	}

	public ArrayList<PFleet> getFleets() {
		return fleets;
	}

	public void setFleets(ArrayList<PFleet> fleets) {
		this.fleets = fleets;
	}

	@Override
	protected String getMessageDataType() {
		return "fleetLookup";
	}
}
