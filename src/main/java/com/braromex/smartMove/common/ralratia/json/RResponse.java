/*
 * Holds the message code and error message common to server responses and maps them to the
 * messageCode and errorMessage keys; subclasses call these methods before adding their own fields.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RResponse
{
    protected static final String KEY_MESSAGE_CODE = "messageCode";
    protected static final String KEY_ERROR_MESSAGE = "errorMessage";

    public static final int CODE_OK = 0;

    /**
     * -1 until set or read, so a fresh response does not report CODE_OK (0).
     */
    private int messageCode = -1;
    private String errorMessage;

    public RResponse()
    {
        super();
    }

    /**
     * @return the messageCode
     */
    public int getMessageCode()
    {
        return messageCode;
    }

    /**
     * @param messageCode the messageCode to set
     */
    public void setMessageCode(int messageCode)
    {
        this.messageCode = messageCode;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public void readObject(JSONObject jsonObject) throws JSONException
    {
        this.messageCode = jsonObject.getInt(KEY_MESSAGE_CODE);
        // optString turns a missing errorMessage into an empty string, so after a read this field
        // is never null and writeObject then emits errorMessage as "".
        this.errorMessage = jsonObject.optString(KEY_ERROR_MESSAGE);
    }

    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        jsonObject.put(KEY_MESSAGE_CODE, messageCode);
        if (errorMessage != null)
        {
            jsonObject.put(KEY_ERROR_MESSAGE, errorMessage);
        }
    }

    /**
     * Same null-tolerant helper as RRequest.equals.
     */
    public static boolean equals(Object object1, Object object2)
    {
        return (object1 == object2) ? true :
                (object1 == null || object2 == null) ? false :
                        object1.equals(object2);
    }
}
