/*
 * Base for incoming responses. readObject parses the response header first and then rejects data
 * whose response type differs, ignoring case, from getMessageDataType, and writeObject applies the
 * same check before writing the header. Subclasses preset the type in their constructors and
 * append their own fields after calling these methods.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class PResponse extends PMessage {

	protected PResponseHeader header = new PResponseHeader();
	
	@Override
	public void readObject(final JSONObject mainObject) throws JSONException {
		header.readObject(mainObject);
		
		if (header.getResponseType().equalsIgnoreCase(getMessageDataType()) == false) {
			throw new IllegalStateException("Data is not of the expected type ["
					+ getMessageDataType() + "].");
		}
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		if (header.getResponseType().equalsIgnoreCase(getMessageDataType()) == false) {
			throw new IllegalStateException("Data is not of the expected type ["
					+ getMessageDataType() + "].");
		}
		
		header.writeObject(mainObject);
	}

	@Override
	public String toString() {
		return "PResponse [header=" + header + "]";
	}
	
	/**
	 * Each subclass returns the type name its header must carry, compared ignoring case.
	 */
	abstract protected String getMessageDataType();

	public void setHeader(PResponseHeader header) {
		this.header = header;
	}

	public PResponseHeader getHeader() {
		return header;
	}
}
