/*
 * Groups vehicle locations and maps them to a "locations" JSON array, one nested object per
 * PVehicleLocation, in list order.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAvailableVehicles extends PItem
{
	public final static String FIELD_NAME_LOCATIONS = "locations";

	private List<PVehicleLocation> vehicleLocations = new ArrayList<PVehicleLocation>();

	@Override
	public void readObject( JSONObject jObj ) throws JSONException {
		// Starts a new list on each read, so repeated reads do not append to earlier results.
		this.vehicleLocations = new ArrayList<PVehicleLocation>();

		// The key is required: getJSONArray throws JSONException when "locations" is absent, so no
		// locations must be sent as an empty array.
		JSONArray jLocationsList= jObj.getJSONArray( FIELD_NAME_LOCATIONS);
		if(jLocationsList != null)
		{
			for(int i = 0; i < jLocationsList.length(); i++)
			{
				JSONObject jVehicleLoc= jLocationsList.getJSONObject(i);
				PVehicleLocation vehicleLoc = new PVehicleLocation();
				vehicleLoc.readObject(jVehicleLoc);
				this.vehicleLocations.add(vehicleLoc);
			}
		}
	}

	@Override
	public void writeObject( JSONObject jObj ) throws JSONException {
		// Always writes the key, as an empty array when there are no locations, which keeps the
		// output readable by readObject.
		JSONArray jLocationsList = new JSONArray();
		for(PVehicleLocation loc : this.vehicleLocations)
		{
			JSONObject jVehicleLoc = new JSONObject();
			loc.writeObject( jVehicleLoc );
			jLocationsList.put(jVehicleLoc);
		}
		jObj.put(FIELD_NAME_LOCATIONS, jLocationsList);
	}

	public List<PVehicleLocation> getVehicleLocations() {
		return vehicleLocations;
	}

	public void setVehicleLocations( List<PVehicleLocation> vehicleLocations ) {
		this.vehicleLocations = vehicleLocations;
	}

	@Override
	public String toString() {
		return "PAvailableVehicles{" +
		"vehicleLocations=" + vehicleLocations +
		'}';
	}
}
