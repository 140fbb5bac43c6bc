/*
 * Acknowledges a server message by its numeric id, sent as a request whose header is typed
 * MESSAGE_ACK. readObject and writeObject let PRequest handle the header first and then read or
 * write the single serverMessageId key.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PMessageAcknowledgement extends PRequest
{
	public static final String FIELD_NAME_SERVER_MESSAGE_ID = "serverMessageId";
	
	
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// ///////////////////////////////////////////////////////////////////////////////////////
	private long serverMessageId; 
	


	// ///////////////////////////////////////////////////////////////////////////////////////
	// Bean Methods - Construction
	// ///////////////////////////////////////////////////////////////////////////////////////
	public PMessageAcknowledgement()
	{
		super();
		header.setRequestType(MESSAGE_ACK);
		// Stays 0 until it is set or read from JSON.
		serverMessageId=0;
	}
	
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - Json Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void readObject(JSONObject jo) throws JSONException
	{
		super.readObject(jo);
		// The key is mandatory: getLong throws JSONException when it is missing or cannot be
		// converted to a number.
		serverMessageId = jo.getLong(FIELD_NAME_SERVER_MESSAGE_ID);

	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException
	{
		super.writeObject(jo);
		// Always written, so an acknowledgement that was never given an id sends 0.
		jo.put(FIELD_NAME_SERVER_MESSAGE_ID, serverMessageId);
	}


	

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	public long getServerMessageId()
	{
		return serverMessageId;
	}

	public void setServerMessageId(long serverMessageId)
	{
		this.serverMessageId = serverMessageId;
	}

	@Override
	public String toString()
	{
		return "PMessageAcknowledgement [serverMessageId=" + serverMessageId
				+ ", toString()=" + super.toString() + ", getHeader()="
				+ getHeader() + "]";
	}


	@Override
	protected String getMessageDataType() {
		return MESSAGE_ACK;
	}


	
}
