/*
 * Carries optional credit card details on top of the PRequest fields, reading or writing them
 * under the creditCardDetails key after the superclass has handled its own part.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PSetCreditCardDetailsRequest
extends PRequest {

	// Instance fields
	
	private PCreditCardDetails creditCardDetails = null;
	
	
	// Constructor

	public PSetCreditCardDetailsRequest() {
		// Tags the header with the same request type that getMessageDataType returns.
		header.setRequestType("setCreditCardDetails");
	}

	
	// JSON methods
	
	@Override
	public void readObject(JSONObject jsonObject)
	throws JSONException {
		// First read super
		super.readObject(jsonObject);
		// Read credit card details
		JSONObject creditCardDetailsJSON = jsonObject.optJSONObject("creditCardDetails");
		// When the key is absent the field is not reset, so a reused instance keeps its earlier
		// card details.
		if (creditCardDetailsJSON != null) {
			creditCardDetails = new PCreditCardDetails();
			creditCardDetails.readObject(creditCardDetailsJSON);
		}
	}

	
	@Override
	public void writeObject(JSONObject jsonObject)
	throws JSONException {
		// Write the super class
		super.writeObject(jsonObject);
		// Write the credit card details
		if (creditCardDetails != null) {
			// Null card details leave the key out entirely, which mirrors the optional read.
			JSONObject creditCardDetailsJSON = new JSONObject();
			creditCardDetails.writeObject(creditCardDetailsJSON);
			jsonObject.put("creditCardDetails", creditCardDetailsJSON);
		}
	}

	
	// Object methods

	@Override
	public String toString() {
		return "PSetCreditCardDetailsRequest{" +
				"creditCardDetails=" + creditCardDetails +
				'}';
	}

	
	// Getters/Setters

	public PCreditCardDetails getCreditCardDetails() {
		return creditCardDetails;
	}

	
	public void setCreditCardDetails(PCreditCardDetails creditCardDetails) {
		this.creditCardDetails = creditCardDetails;
	}


	// Abstract methods implementation
	
	@Override
	protected String getMessageDataType() {
		return "setCreditCardDetails";
	}

}
