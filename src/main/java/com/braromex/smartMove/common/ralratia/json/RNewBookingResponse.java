/*
 * Converts a response holding a bookingId to and from JSON, keeping the messageCodeText value in
 * the inherited error message.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RNewBookingResponse extends RResponse
{
    private static final String KEY_BOOKING_ID = "bookingId";
    public static final String KEY_MESSAGE_CODE_TEXT = "messageCodeText";

    private int bookingId;

    public RNewBookingResponse()
    {
        super();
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
        this.bookingId = jsonObject.getInt(KEY_BOOKING_ID);

        // The message code text is stored in the error message field
        setErrorMessage(jsonObject.optString(KEY_MESSAGE_CODE_TEXT));
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);
        jsonObject.put(KEY_BOOKING_ID, bookingId);
        // The same text also goes out as errorMessage through super.writeObject when it is
        // non-null.
        jsonObject.put(KEY_MESSAGE_CODE_TEXT, getErrorMessage());
    }
}
