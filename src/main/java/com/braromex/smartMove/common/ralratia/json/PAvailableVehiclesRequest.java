/*
 * Query for vehicles near a point. It holds latitude, longitude and radius, plus an optional fleet
 * id, passenger count and attribute ids, written as flat keys next to the common request header.
 * readObject and writeObject use the same short keys ("lat", "lon", "pass"), so a written request
 * reads back with the same values.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Gets a list of available vehicles near to a given location.
 *
 */
public class PAvailableVehiclesRequest extends PRequest
{
    public final static String FIELD_NAME_VEHICLE_LATITUDE = "lat";
    public final static String FIELD_NAME_VEHICLE_LONGITUDE = "lon";
    public final static String FIELD_NAME_RADIUS = "radius";
    public final static String FIELD_NAME_FLEET_ID = "fleetId";
    public final static String FIELD_NAME_PASSENGERS = "pass";
    public final static String FIELD_NAME_ATTRIBUTES = "attributes";

    private double lat;
    private double lon;
    private int radius;
    /**
     * Zero is what readObject stores for fleetId and passengers when either key is absent.
     */
    private int fleetId;
    private int passengers;
    /**
     * Holds attribute ids as plain integers. readObject always replaces this list with a new one,
     * which is empty when the key is absent.
     */
    private List<Integer> attributes;


    @Override
    public void readObject(JSONObject jObj) throws JSONException {
        super.readObject(jObj);
        // lat, lon and radius are required: getDouble and getInt throw JSONException when a key is
        // missing or cannot be read as a number.
        this.lat = jObj.getDouble(FIELD_NAME_VEHICLE_LATITUDE);
        this.lon = jObj.getDouble(FIELD_NAME_VEHICLE_LONGITUDE);
        this.radius = jObj.getInt(FIELD_NAME_RADIUS);
        this.fleetId = jObj.optInt(FIELD_NAME_FLEET_ID, 0);
        this.passengers = jObj.optInt(FIELD_NAME_PASSENGERS, 0);
        this.attributes = new ArrayList<>();
        JSONArray jAttrArray = jObj.optJSONArray( FIELD_NAME_ATTRIBUTES );
        if (jAttrArray != null) {
            for (int i = 0; i < jAttrArray.length(); i++) {
                // Each array element must read as an integer; for example, [3, 7] gives ids 3 and
                // 7. Anything else throws and stops the read.
                this.attributes.add(jAttrArray.getInt(i));
            }
        }
    }

    @Override
    public void writeObject(JSONObject jObj) throws JSONException {
        super.writeObject(jObj);
        jObj.put(FIELD_NAME_VEHICLE_LATITUDE, this.lat);
        jObj.put(FIELD_NAME_VEHICLE_LONGITUDE, this.lon);
        jObj.put(FIELD_NAME_RADIUS, this.radius);
        jObj.put(FIELD_NAME_FLEET_ID, this.fleetId);
        jObj.put(FIELD_NAME_PASSENGERS, this.passengers);
        jObj.put(FIELD_NAME_ATTRIBUTES, this.attributes);
    }

    @Override
    public String toString() {
        return "PAvailableVehiclesRequest{" +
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

    public void setLat( double lat ) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon( double lon ) {
        this.lon = lon;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius( int radius ) {
        this.radius = radius;
    }

    public Integer getFleetId() {
        return fleetId;
    }

    /**
     * The int fields fleetId and passengers are exposed as Integer, and their setters unbox the
     * argument, so passing null throws NullPointerException.
     */
    public void setFleetId( Integer fleetId )
    {
        this.fleetId = fleetId;
    }

    public Integer getPassengers() {
        return passengers;
    }

    public void setPassengers( Integer passengers ) {
        this.passengers = passengers;
    }

    public List<Integer> getAttributes() {
        return attributes;
    }

    public void setAttributes( List<Integer> attributes ) {
        this.attributes = attributes;
    }

    @Override
    protected String getMessageDataType() {
        return "availableVehicles";
    }

}
