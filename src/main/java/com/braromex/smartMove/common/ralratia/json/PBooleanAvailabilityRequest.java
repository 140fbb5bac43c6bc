/*
 * Builds and parses a vehicle availability query: a search point (lat, lon), a radius, and
 * optional fleet, passenger count and attribute filters, layered on the common request header via
 * super.readObject and super.writeObject. Reading requires the position and radius but falls back
 * to 0 or an empty list for the optional fields, while writing puts every key into the target.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle availability query message
 */
public class PBooleanAvailabilityRequest extends PRequest {

    public static final String FIELD_NAME_VEHICLE_LATITUDE      =   "lat";
    public static final String FIELD_NAME_VEHICLE_LONGITUDE     =   "lon";
    public static final String FIELD_NAME_RADIUS                =   "radius";
    public static final String FIELD_NAME_FLEET_ID              =   "fleetId";
    public static final String FIELD_NAME_PASSENGERS            =   "pass";
    public static final String FIELD_NAME_ATTRIBUTES            =   "attributes";

    private double lat;
    private double lon;
    private int radius;
    private int fleetId         = 0;                    // supply optional and mandatory fields with defaults
    private int passengers      = 0;
    /**
     * Null until readObject or setAttributes runs; readObject always replaces it with a new list.
     */
    private List<Integer> attributes;

    @Override
    public void readObject(JSONObject source) throws JSONException {
        super.readObject(source);
        lat             =       source.getDouble(FIELD_NAME_VEHICLE_LATITUDE);
        lon             =       source.getDouble(FIELD_NAME_VEHICLE_LONGITUDE);
        // getDouble and getInt throw JSONException when lat, lon or radius is absent, so these
        // three are mandatory.
        radius          =       source.getInt(FIELD_NAME_RADIUS);

        // An absent fleetId or pass yields 0, e.g. {"lat":1,"lon":2,"radius":500} gives fleetId 0
        // and passengers 0.
        fleetId         =       source.optInt(FIELD_NAME_FLEET_ID, 0);
        passengers      =       source.optInt(FIELD_NAME_PASSENGERS, 0);

        // Attributes is optional, so return an empty list when nothing present.
        attributes = new ArrayList<>();
        JSONArray array = source.optJSONArray(FIELD_NAME_ATTRIBUTES);
        // optJSONArray returns null for a missing key or a non-array value, and then the list
        // stays empty; each element present must read as an int, or getInt throws.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                attributes.add(array.getInt(i));
            }
        }
    }

    @Override
    public void writeObject(JSONObject target) throws JSONException {
        super.writeObject(target);
        target.put(FIELD_NAME_VEHICLE_LATITUDE, this.lat);
        target.put(FIELD_NAME_VEHICLE_LONGITUDE, this.lon);
        target.put(FIELD_NAME_RADIUS, this.radius);
        target.put(FIELD_NAME_FLEET_ID, this.fleetId);
        target.put(FIELD_NAME_PASSENGERS, this.passengers);
        target.put(FIELD_NAME_ATTRIBUTES, this.attributes);
    }

    @Override
    public String toString() {
        return "PBooleanAvailabilityRequest{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", radius=" + radius +
                ", fleetId=" + fleetId +
                ", passengers=" + passengers +
                ", attributes=" + attributes +
                '}';
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Returned boxed from the int field, so never null; setFleetId unboxes its argument, so
     * passing null throws NullPointerException.
     */
    public Integer getFleetId() {
        return fleetId;
    }

    public void setFleetId(Integer fleetId) {
        this.fleetId = fleetId;
    }

    public Integer getPassengers() {
        return passengers;
    }

    public void setPassengers(Integer passengers) {
        this.passengers = passengers;
    }

    /**
     * Returns the live list, not a copy; changes made through it appear in the next writeObject.
     */
    public List<Integer> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Integer> attributes) {
        this.attributes = attributes;
    }

    @Override
    protected String getMessageDataType() {
        return "availableVehicles";
    }
}
