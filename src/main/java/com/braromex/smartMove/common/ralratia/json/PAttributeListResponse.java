/*
 * Reply holding the attribute list. Header fields and an "attributes" array of attribute objects
 * share one top-level JSON object, and the array is read or written only when the header reports
 * success.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  Returns the list of vehicle attributes.
 *
 */
public class PAttributeListResponse extends PResponse
{
	public final static String FIELD_NAME_ATTRIBUTES = "attributes";

	private ArrayList<PAttribute> attributes = new ArrayList<PAttribute>();

	public PAttributeListResponse()
	{
		super();
		header.setResponseType("attributeList");
	}

	@Override
	public void readObject(JSONObject jObj) throws JSONException {

		header.readObject( jObj );
		// The list is replaced before the header check, so a failed response or a missing array
		// yields an empty list rather than entries left from an earlier read.
		attributes = new ArrayList<PAttribute>();

		if (header.isOk())
		{
			JSONArray jAttributes = jObj.optJSONArray(FIELD_NAME_ATTRIBUTES);
			if (jAttributes != null)
			{
				for (int i = 0; i < jAttributes.length(); ++i)
				{
					// Each element must be a JSON object; any other value makes getJSONObject
					// throw JSONException and aborts the whole read.
					JSONObject jAttr = jAttributes.getJSONObject(i);
					PAttribute attr = new PAttribute();
					attr.readObject( jAttr );
					attributes.add( attr );
				}
			}
		}
	}

	@Override
	public void writeObject(JSONObject jObj) throws JSONException {

		header.writeObject( jObj );
		// A null list is skipped, while an empty list still writes an empty array.
		if (header.isOk() && attributes != null)
		{
			JSONArray jAttributes = new JSONArray();
			for ( PAttribute attr : attributes )
			{
				JSONObject jAttr = new JSONObject();
				attr.writeObject( jAttr );
				jAttributes.put( jAttr );
			}
			jObj.put(FIELD_NAME_ATTRIBUTES, jAttributes );
		}
	}

	@Override
	public String toString() {
		return "PFleetResponse ["
		+ "header=" + header
		+ ", attributes=" + attributes
		+ "]";
	}

	public ArrayList<PAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes( ArrayList<PAttribute> attributes ) {
		this.attributes = attributes;
	}

	@Override
	protected String getMessageDataType() {
		return "attributeList";
	}

}
