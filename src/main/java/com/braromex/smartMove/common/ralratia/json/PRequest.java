/*
 * Base for outgoing requests that holds a request header and requires its request type to equal
 * the subclass's type name, ignoring case, on read and on write. Subclasses set that type in their
 * constructor and call these methods before handling their own fields.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class PRequest extends PMessage {

	protected PRequestHeader header = new PRequestHeader();
	
	@Override
	public void readObject(final JSONObject mainObject) throws JSONException {
		header.readObject(mainObject);
		
		if (header.getRequestType().equalsIgnoreCase(getMessageDataType()) == false) {
			throw new IllegalStateException("Data is not of the expected type ["
					+ getMessageDataType() + "].");
		}
	}
	
	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		// The type is checked before anything is written, so a mismatch throws and leaves
		// mainObject unchanged.
		if (header.getRequestType().equalsIgnoreCase(getMessageDataType()) == false) {
			throw new IllegalStateException("Data is not of the expected type ["
					+ getMessageDataType() + "].");
		}
		
		header.writeObject(mainObject);
	}

	@Override
	public String toString() {
		return "PRequest [header=" + header + "]";
	}

	public void setHeader(final PRequestHeader header) {
		this.header = header;
	}

	public PRequestHeader getHeader() {
		return header;
	}
}
