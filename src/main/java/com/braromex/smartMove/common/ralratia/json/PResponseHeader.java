/*
 * Holds the common fields of every server response and maps them to and from a flat JSON object
 * under the field-name constants. Reading requires responseType, returnValue and message and fills
 * the other fields from defaults when they are absent, while writing emits all nine mapped fields.
 * isOk turns the textual return value into the success test that response subclasses use to decide
 * whether to handle their payload. The environment field is not mapped to JSON at all.
 */
package com.braromex.smartMove.common.ralratia.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header data contained in the Response message from the server.
 */
public class PResponseHeader extends PItem {

	public static final String FIELD_NAME_MESSAGE_TIME = "messageTime";
	public static final String FIELD_NAME_RESPONSE_TYPE = "responseType";
	public static final String FIELD_NAME_MESSAGE_ID = "messageId";
	public static final String FIELD_NAME_RETURN_VALUE = "returnValue";
	public static final String FIELD_NAME_MESSAGE = "message";
	public static final String FIELD_NAME_MESSAGE_CODE = "messageCode";
	public static final String FIELD_NAME_SERVER_ID = "serverId";
	public static final String FIELD_NAME_ACK_REQUIRED = "acknowledgementRequired";
	public static final String FIELD_NAME_SERVER_MESSAGE_ID = "serverMessageId";
	
	public static final String OK_RESPONSE = "OK";
	public static final String ERROR_RESPONSE = "ERROR";

	private long messageTime = 0;
	private String responseType = "";
	private long messageId = 0;
	/**
	 * Starts as an empty string, so a header that was never read or set reports isOk as false.
	 */
	private String returnValue = "";
	private String message = "";
	private int messageCode = 0;
	private int serverID = 0;
	private boolean acknowledgementRequired = false;
	private long serverMessageId = 0;
    /**
     * Null by default; readObject consults it before parsing, so a caller must set it beforehand
     * for it to have any effect.
     */
    private String environment = null;

	public PResponseHeader() {
	}

	public void setResponseType(final String responseType) {
		this.responseType = responseType;
	}

	public String getResponseType() {
		return responseType;
	}
	
	public void setMessageId(final long messageId) {
		this.messageId = messageId;
	}

	public long getMessageId() {
		return messageId;
	}

	public boolean isAcknowledgementRequired() {
		return acknowledgementRequired;
	}

	public void setAcknowledgementRequired(boolean acknowledgementRequired) {
		this.acknowledgementRequired = acknowledgementRequired;
	}

	public long getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(long serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public int getServerID() {
		return serverID;
	}

	public void setServerID(int serverID) {
		this.serverID = serverID;
	}
	
	public void setReturnValue(final String returnValue) {
		this.returnValue = returnValue;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public boolean isOk() {
		// The null check covers setReturnValue(null), and the case-insensitive compare means a
		// value such as "ok" also counts as success.
		return ((returnValue != null) && (returnValue.equalsIgnoreCase(OK_RESPONSE) == true));
	}
	
	public void setMessage(final String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
	
	
	public int getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(final int messageCode) {
		this.messageCode = messageCode;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(final long messageTime) {
		this.messageTime = messageTime;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(final String environment) {
		this.environment = environment;
	}
	
	@Override
	public void readObject(final JSONObject mainObject) throws JSONException {
        if (environment != null) {
            if (environment.equals("PROD")) {
                Log.i("Response", mainObject.toString(3));
            }
        }

		// optLong without a fallback yields 0 when messageTime is missing.
		messageTime = mainObject.optLong(FIELD_NAME_MESSAGE_TIME);
		// getString throws JSONException when responseType, returnValue or message is missing, so
		// these three are mandatory while the rest default to 0 or false.
		responseType = mainObject.getString(FIELD_NAME_RESPONSE_TYPE);
		messageId = mainObject.optLong(FIELD_NAME_MESSAGE_ID, 0);
		returnValue = mainObject.getString(FIELD_NAME_RETURN_VALUE);
		message = mainObject.getString(FIELD_NAME_MESSAGE);
		messageCode = mainObject.optInt(FIELD_NAME_MESSAGE_CODE, 0);
		// The JSON key serverId fills the serverID field.
		serverID = mainObject.optInt(FIELD_NAME_SERVER_ID, 0);
		acknowledgementRequired = mainObject.optBoolean(FIELD_NAME_ACK_REQUIRED, false);
		serverMessageId = mainObject.optLong(FIELD_NAME_SERVER_MESSAGE_ID, 0);
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		// Every field is written, defaults included, so reading this output back finds the three
		// mandatory keys as long as none of the string fields was set to null, which would make
		// put drop the key.
		mainObject.put(FIELD_NAME_MESSAGE_TIME, messageTime);
		mainObject.put(FIELD_NAME_RESPONSE_TYPE, responseType);
		mainObject.put(FIELD_NAME_MESSAGE_ID, messageId);
		mainObject.put(FIELD_NAME_RETURN_VALUE, returnValue);
		mainObject.put(FIELD_NAME_MESSAGE, message);
		mainObject.put(FIELD_NAME_MESSAGE_CODE, messageCode);
		mainObject.put(FIELD_NAME_SERVER_ID, serverID);
		mainObject.put(FIELD_NAME_ACK_REQUIRED, acknowledgementRequired);
		mainObject.put(FIELD_NAME_SERVER_MESSAGE_ID, serverMessageId);
	}

	@Override
	public String toString() {
		return "PResponseHeader{" +
				"messageTime=" + messageTime +
				", responseType=" + responseType +
				", messageId=" + messageId +
				", returnValue=" + returnValue +
				", message=" + message +
				", messageCode=" + messageCode +
				", serverID=" + serverID +
				", acknowledgementRequired=" + acknowledgementRequired +
				", serverMessageId=" + serverMessageId +
				'}';
	}
}
