/*
 * Represents the server's requestLogs response, which carries who asked for the logs and why. The
 * two extra fields are read and written only when the header's return value is OK. An error
 * response therefore round-trips as the header alone, and reading one leaves these fields at their
 * previous values.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PRequestLogsResponse extends PResponse {

	private String requestedBy;
	private String reason;
	
	public PRequestLogsResponse() {
		super();
		header.setResponseType("requestLogs");
	}

	@Override
	public void readObject(JSONObject mainObject) throws JSONException {
		super.readObject(mainObject);
		
		if (header.isOk() == true) {
			// optString yields an empty string, not null, when either key is missing.
			requestedBy = mainObject.optString("requestedBy");
			reason = mainObject.optString("reason");
		}
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		super.writeObject(mainObject);

		if (header.isOk() == true) {
			mainObject.put("requestedBy", requestedBy);
			mainObject.put("reason", reason);
		}
	}

	// --- Getters/Setters -----------------------------------------------------------------------

	public String getRequestedBy() {
		return requestedBy;
	}

	public void setRequestedBy(String requestedBy) {
		this.requestedBy = requestedBy;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "PRequestLogsResponse [requestedBy=" + requestedBy + ", reason=" + reason + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "requestLogs";
	}

}
