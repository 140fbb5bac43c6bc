/*
 * Response to a set-user-settings request that reports whether the phone number is verified and
 * returns a list of stored credit cards. As in the other responses, the header comes first, and
 * the body is read or written only when header.isOk() is true. The card list is written as a JSON
 * array of nested objects under creditCardDetailsArray and read back one element at a time.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSetUserSettingsResponse
extends PResponse {
	
	// Static final fields
	
	public static final String FIELD_NAME_PHONE_NUMBER_VERIFIED = "phoneNumberVerified";
	public static final String FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY = "creditCardDetailsArray";
	
	
	// Instance fields
	
	private Boolean phoneNumberVerified = null;
	/**
	 * Starts empty rather than null; addCreditCardDetails and readObject both recreate it if a
	 * caller has set it to null.
	 */
	private ArrayList<PCreditCardDetails> creditCardDetailsArray = new ArrayList<PCreditCardDetails>();
	

	// Constructor
	
	public PSetUserSettingsResponse() {
		header.setResponseType("setUserSettings");
	}


	// Getters/Setters

	public Boolean getPhoneNumberVerified() {
		return phoneNumberVerified;
	}


	public void setPhoneNumberVerified(Boolean phoneNumberVerified) {
		this.phoneNumberVerified = phoneNumberVerified;
	}


	/**
	 * Returns the live list, so changes made through it appear in the next writeObject.
	 */
	public ArrayList<PCreditCardDetails> getCreditCardDetailsArray() {
		return creditCardDetailsArray;
	}


	public void setCreditCardDetailsArray(ArrayList<PCreditCardDetails> creditCardDetailsArray) {
		this.creditCardDetailsArray = creditCardDetailsArray;
	}

	
	public void addCreditCardDetails(PCreditCardDetails paramCreditCardDetails) {
		// Null entries are ignored, so this method never adds a null to the list.
		if (paramCreditCardDetails != null) {
			if (creditCardDetailsArray == null) {
				creditCardDetailsArray = new ArrayList<PCreditCardDetails>();
			}
			creditCardDetailsArray.add(paramCreditCardDetails);
		}
	}


	// JSON methods

	
	@Override
	public void readObject(JSONObject jsonObject)
	throws JSONException {
		// First read the header
		header.readObject(jsonObject);
		if (header.isOk()) {
			phoneNumberVerified = jsonObject.optBoolean(FIELD_NAME_PHONE_NUMBER_VERIFIED);
			// Read the credit card details array
			JSONArray creditCardDetailsArrayJSON = jsonObject.optJSONArray(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY);
			// Parsed cards are appended to the existing list rather than replacing it: an instance
			// that already holds one card and reads a two-card array ends up with three.
			if (creditCardDetailsArrayJSON != null) {
				if (creditCardDetailsArray == null) {
					creditCardDetailsArray = new ArrayList<PCreditCardDetails>();
				}
				for (int i=0; i < creditCardDetailsArrayJSON.length(); i++) {
					// getJSONObject throws JSONException if an element is not an object, which
					// ends the read with the cards parsed so far already added.
					JSONObject creditCardDetailsJSON = creditCardDetailsArrayJSON.getJSONObject(i);
					PCreditCardDetails creditCardDetails = new PCreditCardDetails();
					creditCardDetails.readObject(creditCardDetailsJSON);
					creditCardDetailsArray.add(creditCardDetails);
				}
			}
		}
	}

	
	@Override
	public void writeObject(JSONObject jsonObject)
	throws JSONException {
		// First write the header
		header.writeObject(jsonObject);
		if (header.isOk()) {
			jsonObject.putOpt(FIELD_NAME_PHONE_NUMBER_VERIFIED, phoneNumberVerified);
			// Write the credit card details array
			if ((creditCardDetailsArray != null) && !creditCardDetailsArray.isEmpty()) {
				JSONArray creditCardDetailsArrayJSON = new JSONArray();
				for (PCreditCardDetails creditCardDetails : creditCardDetailsArray) {
					JSONObject creditCardDetailsJSON = new JSONObject();
					creditCardDetails.writeObject(creditCardDetailsJSON);
					creditCardDetailsArrayJSON.put(creditCardDetailsJSON);
				}
				jsonObject.put(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY, creditCardDetailsArrayJSON);
			}
		}
	}


	// Object methods

	
	@Override
	public String toString() {
		return "PSetUserSettingsResponse{" +
				"phoneNumberVerified=" + phoneNumberVerified +
				", creditCardDetailsArray=" + creditCardDetailsArray +
				'}';
	}


	// Abstract methods implementation
	
	@Override
	protected String getMessageDataType() {
		return "setUserSettings";
	}

}
