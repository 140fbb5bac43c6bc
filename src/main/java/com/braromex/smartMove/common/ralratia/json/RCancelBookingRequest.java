/*
 * Carries a request to cancel one booking, identified by fleet id, booking id and a phone number,
 * alongside the appId, token and phoneId that RRequest reads and writes. Both readObject and
 * writeObject run the base step first, so all six keys sit in the same flat JSON object.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RCancelBookingRequest extends RRequest
{
    private static final String KEY_FLEET_ID = "fleetId";
    private static final String KEY_BOOKING_ID = "bookingId";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";

    private int fleetId;
    private int bookingId;
    private String phoneNumber;

    public RCancelBookingRequest()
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

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // All three keys are required: getInt and getString throw JSONException when a key is
        // missing, and any field read before it stays updated.
        fleetId = jsonObject.getInt(KEY_FLEET_ID);
        bookingId = jsonObject.getInt(KEY_BOOKING_ID);
        phoneNumber = jsonObject.getString(KEY_PHONE_NUMBER);
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);

        jsonObject.put(KEY_FLEET_ID, fleetId);
        jsonObject.put(KEY_BOOKING_ID, bookingId);
        // A null phoneNumber is left out of the output, since put with a null value stores no key;
        // readObject would then fail on that output.
        jsonObject.put(KEY_PHONE_NUMBER, phoneNumber);
    }
}
