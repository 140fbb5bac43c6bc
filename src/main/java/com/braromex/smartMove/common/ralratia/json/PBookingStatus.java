/*
 * Records a status string for a booking on a given fleet and server, mapped to flat JSON keys.
 * readObject needs "bookingId", "fleetId" and "status" and throws JSONException when any of them
 * is missing. "serverId" is optional and defaults to 0. writeObject always writes all four keys,
 * so its output can always be read back.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking status
 *
 */
public class PBookingStatus extends PItem {
    private int fleetId = 0;
    private int serverId = 0;
    private int bookingId = 0;
    /**
     * Empty until set, or until it is read from the required "status" key.
     */
    private String status = "";
    
    public PBookingStatus() {
    }
    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }
    public void setFleetId(int fleetId) {
        this.fleetId = fleetId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public int getBookingId() {
        return bookingId;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


    @Override
    public void readObject(JSONObject jsonObject) throws JSONException {
        bookingId = jsonObject.getInt("bookingId");
        // The only optional key: a status without "serverId" reads as server 0, the same value a
        // new instance starts with.
        serverId = jsonObject.optInt("serverId",0);
        fleetId = jsonObject.getInt("fleetId");
        status = jsonObject.getString("status");
    }


    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException {
        jsonObject.put("bookingId", bookingId);
        jsonObject.put("serverId", serverId);
        jsonObject.put("fleetId", fleetId);
        jsonObject.put("status", status);
    }


    @Override
    public String toString() {
        return "PBookingStatus ["  +
                 "fleetId=" + fleetId +
                ", serverId=" + serverId +
                ", bookingId=" + bookingId +
                ", status=" + status +
                    "]";
    }
    
    


}
