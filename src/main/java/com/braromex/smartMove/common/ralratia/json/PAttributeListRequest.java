/*
 * Request for the attribute list that carries no fields of its own beyond the common header. It is
 * tagged "attributeList" as both its request type and its message data type.
 */
package com.braromex.smartMove.common.ralratia.json;

/**
 *
 * Requests the list of vehicle attributes.
 *
 */
public class PAttributeListRequest extends PRequest
{
	public PAttributeListRequest()
	{
		super();
		header.setRequestType("attributeList");
	}


	@Override
	public String toString() {
		return "PFleetRequest ["
				+ "header=" + header
				+ "]";
	}

	@Override
	protected String getMessageDataType() {
		return "attributeList";
	}
}
