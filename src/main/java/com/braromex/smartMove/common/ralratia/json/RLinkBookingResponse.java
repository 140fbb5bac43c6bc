/*
 * Converts a response that carries a nested booking together with fleet and server details to and
 * from JSON, after the base message code and error message. readObject fills the booking instance
 * the response already holds instead of creating one, so an object passed to setBooking is changed
 * in place. writeObject mirrors the read with the same keys.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RLinkBookingResponse extends RResponse
{
    private static final String KEY_FLEET_ID = "fleetId";
    private static final String KEY_SERVER_ID = "serverId";
    private static final String KEY_BOOKING_ID = "bookingId";
    private static final String KEY_FLEET_NAME = "fleetName";
    private static final String KEY_FLEET_NUMBER = "fleetPhoneNumber";
    private static final String KEY_FLEET_TZ = "fleetTimezone";
    private static final String KEY_BOOKING = "booking";

    /**
     * The ids default to 0 and the strings to null until set or read.
     */
    private int fleetId = 0;
    private int bookingId = 0;
    private int serverId = 0;
    private String fleetName;
    private String fleetPhoneNumber;
    private String fleetTimezone;
    private PBooking booking = new PBooking();

    public RLinkBookingResponse()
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
     * @return the serverId
     */
    public int getServerId()
    {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(int serverId)
    {
        this.serverId = serverId;
    }

    public String getFleetName()
    {
        return fleetName;
    }

    public void setFleetName(String fleetName)
    {
        this.fleetName = fleetName;
    }

    /**
     * @return the fleetPhoneNumber
     */
    public String getFleetPhoneNumber()
    {
        return fleetPhoneNumber;
    }

    /**
     * @param fleetPhoneNumber the fleetPhoneNumber to set
     */
    public void setFleetPhoneNumber(String fleetPhoneNumber)
    {
        this.fleetPhoneNumber = fleetPhoneNumber;
    }

    /**
     * @return the fleetTimezone
     */
    public String getFleetTimezone()
    {
        return fleetTimezone;
    }

    /**
     * @param fleetTimezone the fleetTimezone to set
     */
    public void setFleetTimezone(String fleetTimezone)
    {
        this.fleetTimezone = fleetTimezone;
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

    /**
     * @return the bookingId
     */
    public int getBookingId()
    {
        return bookingId;
    }

    /**
     * @param bookingId the bookingId to set
     */
    public void setBookingId(int bookingId)
    {
        this.bookingId = bookingId;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // The booking is read first; if its key is missing, getJSONObject throws JSONException and
        // none of the fleet fields below are touched, though the base fields are already set.
        JSONObject bookingObject = jsonObject.getJSONObject(KEY_BOOKING);

        // This uses the two-argument readObject of PBooking, unlike RNewBookingRequest, which
        // calls the one-argument form.
        booking.readObject(bookingObject, true);

        // All six keys are required; the first missing one throws JSONException, leaving earlier
        // fields updated and later ones unchanged. The phone number comes from the
        // fleetPhoneNumber key.
        fleetId = jsonObject.getInt(KEY_FLEET_ID);
        bookingId = jsonObject.getInt(KEY_BOOKING_ID);
        serverId = jsonObject.getInt(KEY_SERVER_ID);
        fleetName = jsonObject.getString(KEY_FLEET_NAME);
        fleetPhoneNumber = jsonObject.getString(KEY_FLEET_NUMBER);
        fleetTimezone = jsonObject.getString(KEY_FLEET_TZ);
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);

        JSONObject bookingObject = new JSONObject();
        // booking must be non-null here, as it is used without a check.
        booking.writeObject(bookingObject);
        jsonObject.put(KEY_BOOKING, bookingObject);

        jsonObject.put(KEY_FLEET_ID, fleetId);
        jsonObject.put(KEY_BOOKING_ID, bookingId);
        jsonObject.put(KEY_SERVER_ID, serverId);
        // Null strings are left out, because put with a null value stores no key, so output
        // written before these are set cannot be read back by readObject.
        jsonObject.put(KEY_FLEET_NAME, fleetName);
        jsonObject.put(KEY_FLEET_NUMBER, fleetPhoneNumber);
        jsonObject.put(KEY_FLEET_TZ, fleetTimezone);
    }
}
