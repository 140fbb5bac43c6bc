/*
 * Holds the appId, token and phoneId shared by request classes, and reads and writes them as flat
 * keys of one JSON object. Subclasses such as RNewBookingRequest call super.readObject and
 * super.writeObject first and then add their own keys to the same object.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RRequest
{
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE_ID = "phoneId";

    private String appId;
    private String token;
    private String phoneId;

    public RRequest()
    {
        super();
    }

    /**
     * @return the appId
     */
    public String getAppId()
    {
        return appId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    /**
     * @return the token
     */
    public String getToken()
    {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token)
    {
        this.token = token;
    }

    /**
     * @return the phoneId
     */
    public String getPhoneId()
    {
        return phoneId;
    }

    /**
     * @param phoneId the phoneId to set
     */
    public void setPhoneId(String phoneId)
    {
        this.phoneId = phoneId;
    }

    public void readObject(JSONObject jsonObject) throws JSONException
    {
        // All three keys are required; getString throws JSONException on the first missing one.
        this.appId = jsonObject.getString(KEY_APP_ID);
        this.token = jsonObject.getString(KEY_TOKEN);
        this.phoneId = jsonObject.getString(KEY_PHONE_ID);
    }

    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        // A null field is left out, as put with a null value stores no key, so readObject on that
        // output throws.
        jsonObject.put(KEY_APP_ID, appId);
        jsonObject.put(KEY_TOKEN, token);
        jsonObject.put(KEY_PHONE_ID, phoneId);
    }

    public static boolean equals(Object object1, Object object2)
    {
        // Equality that tolerates nulls: true for the same reference or two nulls, false when only
        // one side is null, otherwise object1.equals(object2); equals(null, "a") is false.
        return (object1 == object2) ? true :
                (object1 == null || object2 == null) ? false :
                        object1.equals(object2);
    }
}
