/*
 * Asks for a new booking and carries a fleet id, a server id and a nested PBooking. The
 * constructor types the header as NEW_BOOKING. readObject and writeObject handle the header
 * through PRequest first, then the two integer keys and then the optional "booking" object.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PNewBookingRequest extends PRequest
{
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// ///////////////////////////////////////////////////////////////////////////////////////
	private int fleetId;
	private int serverId;
	
	private PBooking booking;
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Bean Methods - Construction
	// ///////////////////////////////////////////////////////////////////////////////////////
	public PNewBookingRequest()
	{
		super();
		fleetId=0;
		serverId=0;
		booking = new PBooking();
		header.setRequestType(NEW_BOOKING);
	}
	
	


	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - Json Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void readObject(JSONObject jo) throws JSONException
	{
		super.readObject(jo);
		// Both ids are mandatory on read; getInt throws JSONException if either key is missing.
		fleetId = jo.getInt("fleetId");
		serverId = jo.getInt("serverId");
		// A fresh booking is made before the optional lookup, so a message without a booking
		// object gives an empty PBooking, never null and never one left from an earlier read.
		booking = new PBooking();
		JSONObject bk = jo.optJSONObject("booking");

		if (bk != null)
		{
			booking.readObject(bk);
		}

	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException
	{
		super.writeObject(jo);

		jo.put("fleetId", fleetId);
		jo.put("serverId", serverId);
		
		// setBooking accepts null, and in that case the key is left out; reading that JSON back
		// then yields an empty PBooking rather than null.
		if(booking!=null)
		{
			JSONObject bk = new JSONObject();
			booking.writeObject(bk);
			jo.put("booking",bk);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	
	
	
	public void setFleetId(int fleetId)
	{
		this.fleetId = fleetId;
	}
	public int getFleetId()
	{
		return fleetId;
	}
	public int getServerId()
	{
		return serverId;
	}
	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}

	public PBooking getBooking()
	{
		return booking;
	}

	public void setBooking(PBooking booking)
	{
		this.booking = booking;
	}
	
	
	
	@Override
	public String toString()
	{
		
		return String.format("%s[super=[%s], fleetId=%d, serverId=%d, booking=[%s]]", PNewBookingRequest.class.getName(), super.toString(), fleetId, serverId, booking);
	}

	@Override
	protected String getMessageDataType() {

		return PMessage.NEW_BOOKING;
	}

}
