/*
 * Carries one PNotification as a response typed NOTIFICATION_MESSAGE. The notification's keys
 * share the top-level JSON object with the header instead of sitting under their own key. This
 * happens because the same object is handed first to PResponse and then to the notification.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PNotificationResponse extends PResponse
{
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	// ///////////////////////////////////////////////////////////////////////////////////////
	private PNotification notification;
	
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Construction
	// ///////////////////////////////////////////////////////////////////////////////////////
	public PNotificationResponse()
	{
		super();
		header.setResponseType(NOTIFICATION_MESSAGE);
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Bean Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	public PNotification getNotification()
	{
		return notification;
	}

	public void setNotification(PNotification notification)
	{
		this.notification = notification;
	}
	
	
	
	


	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - Json Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void readObject(JSONObject jo) throws JSONException
	{
		super.readObject(jo);
		// A fresh notification is made on every read, so a non-OK reply leaves an empty one
		// instead of null.
		notification = new PNotification();

		if (this.header.isOk())
		{
			notification.readObject(jo);
		}

	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException
	{
		super.writeObject(jo);

		// When the header is OK, notification must already have been set through setNotification
		// or readObject, since it is dereferenced here; the field starts as null.
		if (this.header.isOk())
		{
			notification.writeObject(jo);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	
	

	@Override
	protected String getMessageDataType() {

		return PMessage.NOTIFICATION_MESSAGE;
	}

}
