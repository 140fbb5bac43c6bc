/*
 * Server reply to a new-booking request, reporting the fleet, server and booking ids plus an
 * optional copy of the booking. After PResponse handles the header, the ids and the booking are
 * read or written only when header.isOk() is true, so an error reply carries the header alone.
 * Unlike in the request, the booking starts as null here.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PNewBookingResponse extends PResponse
{
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// ///////////////////////////////////////////////////////////////////////////////////////
	private int fleetId;
	private int serverId;
	private int bookingId;
	private PBooking booking;
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Construction
	// ///////////////////////////////////////////////////////////////////////////////////////
	public PNewBookingResponse()
	{
		super();
		fleetId=0;
		serverId=0;
		bookingId=0;
		booking = null;
		header.setResponseType(NEW_BOOKING);
	}
	



	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - Json Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void readObject(JSONObject jo) throws JSONException
	{
		super.readObject(jo);
		// The ids are zeroed before the status check, so a failed reply reports 0 for each rather
		// than values from an earlier read.
		fleetId = 0;
		serverId = 0;
		bookingId = 0;

		if (this.header.isOk())
		{
			// On an OK reply the three ids are mandatory; getInt throws JSONException if any of
			// them is missing.
			fleetId = jo.getInt("fleetId");
			serverId = jo.getInt("serverId");
			bookingId = jo.getInt("bookingId");
			
			// The booking is optional: optJSONObject gives null when the key is absent or not an
			// object, and then no PBooking is created.
			JSONObject bk = jo.optJSONObject("booking");

			if (bk != null)
			{
				booking = new PBooking();
				booking.readObject(bk);
			}
		}

	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException
	{
		super.writeObject(jo);

		if (this.header.isOk())
		{
			jo.put("fleetId", fleetId);
			jo.put("serverId", serverId);
			jo.put("bookingId",bookingId);

			if (booking != null)
			{
				JSONObject bk = new JSONObject();
				booking.writeObject(bk);
				jo.put("booking", bk);
			}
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

	public void setBookingId(int bookingId)
	{
		this.bookingId = bookingId;
	}

	public int getBookingId()
	{
		return bookingId;
	}

	public void setBooking(PBooking booking)
	{
		this.booking = booking;
	}
	
	public PBooking getBooking()
	{
		return this.booking;
	}
	@Override
	public String toString()
	{
		
		// String.valueOf turns a null booking into the text null.
		return String.format("%s[super=[%s], fleetId=%d, serverId=%d, bookingId=%d, booking=[%s]]", PNewBookingResponse.class.getName(), super.toString(), fleetId, serverId,bookingId, String.valueOf(booking));
	}

	@Override
	protected String getMessageDataType() {

		return PMessage.NEW_BOOKING;
	}

}
