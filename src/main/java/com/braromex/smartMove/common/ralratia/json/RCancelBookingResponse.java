package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to a cancel booking request: the message code and whether the booking was cancelled.
 */
public class RCancelBookingResponse extends RResponse
{
    private static final String KEY_IS_CANCELLED = "isCancelled";

    private boolean cancelled = false;

    public RCancelBookingResponse()
    {
        super();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);
        // An error response may leave the flag out, which reads as not cancelled.
        cancelled = jsonObject.optBoolean(KEY_IS_CANCELLED, false);
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);
        jsonObject.put(KEY_IS_CANCELLED, cancelled);
    }
}
