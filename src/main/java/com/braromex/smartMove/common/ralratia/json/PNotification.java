/*
 * Maps a fleet's notification to and from JSON through the PItem readObject and writeObject pair.
 * Reading requires the fleet id and text. The fleet name and code fall back to empty strings,
 * which writeObject still emits.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fleet's notification to the customer. Its fields sit beside the response header's, so the
 * text and code keys avoid the header's "message" and "messageCode".
 */
public class PNotification extends PItem
{
    public static final String FIELD_NAME_FLEET_ID = "fleetId";
    public static final String FIELD_NAME_FLEET_NAME = "fleetName";
    public static final String FIELD_NAME_MESSAGE = "notificationText";
    public static final String FIELD_NAME_CODE = "notificationCode";

    private int fleetId = 0;
    /**
     * Text fields start as empty strings rather than null, so a freshly built notification writes
     * all four keys.
     */
    private String fleetName = "";
    private String message = "";
    private String code = "";

    public PNotification()
    {
    }

    /**
     * The fleet id and text are required; the fleet name and code are optional.
     */
    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        // getInt and getString throw JSONException when the key is missing or has the wrong type,
        // which fails the whole read.
        fleetId = jsonObject.getInt(FIELD_NAME_FLEET_ID);
        message = jsonObject.getString(FIELD_NAME_MESSAGE);
        // An absent name or code reads as "".
        fleetName = jsonObject.optString(FIELD_NAME_FLEET_NAME, "");
        code = jsonObject.optString(FIELD_NAME_CODE, "");
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        // All four keys are always written, so a notification written here can be read back by
        // readObject.
        jsonObject.put(FIELD_NAME_FLEET_ID, fleetId);
        jsonObject.put(FIELD_NAME_MESSAGE, message);
        jsonObject.put(FIELD_NAME_FLEET_NAME, fleetName);
        jsonObject.put(FIELD_NAME_CODE, code);
    }

    @Override
    public String toString()
    {
        return "PNotification [fleetId=" + fleetId + ", fleetName=" + fleetName
                + ", message=" + message + ", code=" + code + "]";
    }

    public int getFleetId()
    {
        return fleetId;
    }

    public void setFleetId(int fleetId)
    {
        this.fleetId = fleetId;
    }

    public String getFleetName()
    {
        return fleetName;
    }

    public void setFleetName(String fleetName)
    {
        this.fleetName = fleetName;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
