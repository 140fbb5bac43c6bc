/*
 * Base type for every JSON-mapped part of the protocol: subclasses fill themselves from a
 * JSONObject in readObject and add their fields to a caller-supplied JSONObject in writeObject.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PItem
{
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Static Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	public static boolean equals(Object localItem,Object remoteItem)
	{
		if(localItem==remoteItem)
		{
			return true;
		}
		
		// Two nulls were already matched by the identity check above, so a single null here means
		// unequal.
		if(localItem==null || remoteItem==null)
		{
			return false;
		}
		
		
		return localItem.equals(remoteItem);
		
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods - JSON Support
	// ///////////////////////////////////////////////////////////////////////////////////////
	public abstract void readObject(JSONObject jo) throws JSONException ;
	public abstract void writeObject(JSONObject jo) throws JSONException ;
	
}
