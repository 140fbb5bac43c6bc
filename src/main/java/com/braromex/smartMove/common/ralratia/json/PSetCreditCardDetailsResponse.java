/*
 * Response to a set-credit-card-details request. The header is read or written first, and the body
 * fields are handled only when header.isOk() reports success, so an error response carries just
 * the header. Reading an OK response always replaces the two flags and the error message, while
 * the card details are replaced only when present.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PSetCreditCardDetailsResponse
extends PResponse {
	
	// Instance fields
	
	private Boolean phoneNumberVerified = null;
	private Boolean cardUpdated = null;
	private String cardUpdatedErrorMessage = null;
	private PCreditCardDetails creditCardDetails = null;
	

	// Constructor
	
	public PSetCreditCardDetailsResponse() {
		// Uses the same response type that getMessageDataType returns, so both sides agree on the
		// message kind.
		header.setResponseType("setCreditCardDetails");
	}


	// Getters/Setters

	public Boolean getPhoneNumberVerified() {
		return phoneNumberVerified;
	}


	public void setPhoneNumberVerified(Boolean phoneNumberVerified) {
		this.phoneNumberVerified = phoneNumberVerified;
	}


	public PCreditCardDetails getCreditCardDetails() {
		return creditCardDetails;
	}


	public void setCreditCardDetails(PCreditCardDetails creditCardDetails) {
		this.creditCardDetails = creditCardDetails;
	}


	public Boolean getCardUpdated() {
		return cardUpdated;
	}


	public void setCardUpdated(Boolean cardUpdated) {
		this.cardUpdated = cardUpdated;
	}


	public String getCardUpdatedErrorMessage() {
		return cardUpdatedErrorMessage;
	}


	public void setCardUpdatedErrorMessage(String cardUpdatedErrorMessage) {
		this.cardUpdatedErrorMessage = cardUpdatedErrorMessage;
	}


// JSON methods

	@Override
	public void readObject(JSONObject jsonObject)
	throws JSONException {
		// First read the header
		header.readObject(jsonObject);
		// optBoolean returns false for a missing key, so after a read the flags are false rather
		// than null, and a missing error message becomes an empty string.
		if (header.isOk()) {
			phoneNumberVerified = jsonObject.optBoolean("phoneNumberVerified");
			cardUpdated = jsonObject.optBoolean("cardUpdated");
			cardUpdatedErrorMessage = jsonObject.optString("cardUpdatedErrorMessage");
			JSONObject creditCardDetailsJSON = jsonObject.optJSONObject("creditCardDetails");
			// Without a creditCardDetails object the field keeps its previous value.
			if (creditCardDetailsJSON != null) {
				creditCardDetails = new PCreditCardDetails();
				creditCardDetails.readObject(creditCardDetailsJSON);
			}
		}
	}

	
	@Override
	public void writeObject(JSONObject jsonObject)
	throws JSONException {
		// First write the header
		header.writeObject(jsonObject);
		if (header.isOk()) {
			// putOpt skips null values, so unset flags and an unset message are absent from the
			// output, and readObject then reads them as false and empty.
			jsonObject.putOpt("phoneNumberVerified", phoneNumberVerified);
			jsonObject.putOpt("cardUpdated", cardUpdated);
			jsonObject.putOpt("cardUpdatedErrorMessage", cardUpdatedErrorMessage);
			if (creditCardDetails != null) {
				JSONObject creditCardDetailsJSON = new JSONObject();
				creditCardDetails.writeObject(creditCardDetailsJSON);
				jsonObject.put("creditCardDetails", creditCardDetailsJSON);
			}
		}
	}


	// Object methods

	@Override
	public String toString() {
		return "PSetCreditCardDetailsResponse{" +
				"phoneNumberVerified=" + phoneNumberVerified +
				", cardUpdated=" + cardUpdated +
				", cardUpdatedErrorMessage=" + cardUpdatedErrorMessage +
				", creditCardDetails=" + creditCardDetails +
				'}';
	}


	// Abstract methods implementation
	
	@Override
	protected String getMessageDataType() {
		return "setCreditCardDetails";
	}

}
