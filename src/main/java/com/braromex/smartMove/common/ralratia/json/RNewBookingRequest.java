/*
 * Converts a request holding a fleet id and an optional nested booking to and from JSON, on top of
 * the common request keys. toString reuses writeObject, so the logged text matches what would be
 * sent.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RNewBookingRequest extends RRequest
{
    private static final String KEY_FLEET_ID = "fleetId";
    private static final String KEY_BOOKING = "booking";

    private int fleetId;
    private PBooking booking = new PBooking();

    public RNewBookingRequest()
    {
        super();
    }

    /**
     * @return the fleetId
     */
    public int getFleetId()
    {
        return fleetId;
    }

    /**
     * @param fleetId the fleetId to set
     */
    public void setFleetId(int fleetId)
    {
        this.fleetId = fleetId;
    }

    /**
     * @return the booking
     */
    public PBooking getBooking()
    {
        return booking;
    }

    /**
     * @param booking the booking to set
     */
    public void setBooking(PBooking booking)
    {
        this.booking = booking;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        fleetId = jsonObject.getInt(KEY_FLEET_ID);
        // A fresh PBooking replaces the old one on every read, so a missing or non-object booking
        // key leaves an empty booking, never null or a previous one.
        booking = new PBooking();
        final JSONObject bookingObject = jsonObject.optJSONObject(KEY_BOOKING);
        if (bookingObject != null) {
            booking.readObject(bookingObject);
        }
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);

        jsonObject.put(KEY_FLEET_ID, fleetId);
        // booking can only be null here after setBooking(null); then the key is left out.
        if (booking != null) {
            final JSONObject bookingObject = new JSONObject();
            booking.writeObject(bookingObject);
            jsonObject.put(KEY_BOOKING, bookingObject);
        }
    }

    @Override
    public String toString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            writeObject(jsonObject);
        } catch (JSONException ex) {
            // On failure the error is logged and the partly filled object is still returned, so
            // toString does not pass on the JSONException.
            Timber.e(ex, "Error writing object");
        }
        return jsonObject.toString();
    }
}
