/*
 * Builds the address completion query: search text, a center point, a radius, a result limit, and
 * fleet and server ids. The constructor tags the header with the request type, and the base class
 * handles the header on read and write. This class then adds its seven fields at the root of the
 * same JSON object.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PAddressCompletionRequest extends PRequest {
    /**
     * Evaluates to 50000.0, and is also the fallback when radius is absent on read.
     */
    private final static double DEFAULT_RADIUS = 50.0 * 1000.0;
    private final static int DEFAULT_MAX_COUNT = 5;

    private int fleetId = 0;
    private int serverId = 0;
    private int maxCount = DEFAULT_MAX_COUNT;
    private String searchText = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double radius = DEFAULT_RADIUS;

    public PAddressCompletionRequest() {
        header.setRequestType("addressCompletion");
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        super.readObject(value);

        // Each missing key falls back to the value a new instance starts with, so a sparse message
        // reads like a default request.
        fleetId = value.optInt("fleetId", 0);
        serverId = value.optInt("serverId", 0);
        maxCount = value.optInt("maxCount", DEFAULT_MAX_COUNT);
        searchText = value.optString("searchText", "");
        latitude = value.optDouble("latitude", 0.0);
        longitude = value.optDouble("longitude", 0.0);
        radius = value.optDouble("radius", DEFAULT_RADIUS);
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);


        // Every field is written, defaults included, so reading the result back restores the same
        // values. org.json rejects a NaN or infinite latitude, longitude or radius with
        // JSONException.
        value.put("fleetId", fleetId);
        value.put("serverId", serverId);
        value.put("maxCount", maxCount);
        value.put("searchText", searchText);
        value.put("latitude", latitude);
        value.put("longitude", longitude);
        value.put("radius", radius);
    }

    @Override
    public String toString() {
        return "PAddressCompletionRequest [fleetId=" + fleetId + ", serverId=" + serverId
                + ", maxCount=" + maxCount + ", searchText=" + searchText + ", latitude="
                + latitude + ", longitude=" + longitude + ", radius=" + radius + ", header="
                + header + "]";
    }

    public void setFleetId(int fleetId) {
        this.fleetId = fleetId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * No bound is enforced here; a zero or negative count is sent as given.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Matches the request type set in the constructor.
     */
    @Override
    protected String getMessageDataType() {
        return "addressCompletion";
    }
}
