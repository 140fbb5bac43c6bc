/*
 * Wraps a PVehicleLocation in a response whose header, handled by PResponse, is read or written
 * first. The location's keys sit beside the header keys in the same JSON object and are read or
 * written only when the header reports ok.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PVehicleLocationResponse extends PResponse {

	public PVehicleLocationResponse() {
		super();
        vehicleLocation = new PVehicleLocation();
        header.setResponseType("vehicleLocation");
	}

	private PVehicleLocation vehicleLocation;
	
    @Override
	protected String getMessageDataType() { return "vehicleLocation"; }

    @Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject); //This reads the headers
		// A fresh location is made on every read, so a response that is not ok holds a default
		// location with zero ids rather than data from an earlier read.
		vehicleLocation = new PVehicleLocation();

		if (header.isOk()) {
            vehicleLocation.readObject(jsonObject);
		}
	}

    @Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);
		
		if (header.isOk()) {
            vehicleLocation.writeObject(jsonObject);
		}
	}

	public void setVehicleLocation(PVehicleLocation vehicleLocation) {
        this.vehicleLocation = vehicleLocation;
	}

    public PVehicleLocation getVehicleLocation() {
        return vehicleLocation;
    }

    @Override
	public String toString() {
		return "Vehicle Location [" + vehicleLocation + "].";
	}	

}
