/*
 * Models the reply to a settings update: a phone verification flag and a list of credit card
 * details. The RResponse base handles its own fields first, and this class then works on the same
 * JSON object. Reading fills the flag and appends parsed card entries. Writing emits the flag only
 * when it is set, and the card array only when it holds entries, so an empty list produces no
 * array key.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSetUserSettingsResponse extends RResponse {
    public static final String FIELD_NAME_PHONE_NUMBER_VERIFIED = "phoneNumberVerified";
    public static final String FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY = "creditCardDetailsArray";

    /**
     * Stays null until it is read or set; once read it is true or false, since optBoolean yields
     * false for a missing key.
     */
    private Boolean phoneNumberVerified = null;
    private ArrayList<PCreditCardDetails> creditCardDetailsArray = new ArrayList<>();

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public void setPhoneNumberVerified(Boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public ArrayList<PCreditCardDetails> getCreditCardDetailsArray() {
        return creditCardDetailsArray;
    }

    public void setCreditCardDetailsArray(ArrayList<PCreditCardDetails> creditCardDetailsArray) {
        this.creditCardDetailsArray = creditCardDetailsArray;
    }

    public void addCreditCardDetails(PCreditCardDetails creditCardDetails) {
        if (creditCardDetails != null) {
            // Recreates the list when setCreditCardDetailsArray was given null; a null item is
            // ignored.
            if (creditCardDetailsArray == null) {
                creditCardDetailsArray = new ArrayList<>();
            }
            creditCardDetailsArray.add(creditCardDetails);
        }
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        JSONArray creditCardDetails = null;
        super.readObject(value);
        phoneNumberVerified = value.optBoolean(FIELD_NAME_PHONE_NUMBER_VERIFIED);
        creditCardDetails = value.optJSONArray(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY);
        // optJSONArray gives null for a missing or non-array value, which leaves the list
        // unchanged.
        if (creditCardDetails != null) {
            if (creditCardDetailsArray == null) {
                creditCardDetailsArray = new ArrayList<>();
            }
            // Entries are appended after any already held, and getJSONObject throws JSONException
            // if an element is not an object.
            for (int i = 0; i < creditCardDetails.length(); i++) {
                JSONObject creditCardDetailsObject = creditCardDetails.getJSONObject(i);
                PCreditCardDetails creditCardDetailsItem = new PCreditCardDetails();
                creditCardDetailsItem.readObject(creditCardDetailsObject);
                creditCardDetailsArray.add(creditCardDetailsItem);
            }
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);
        // putOpt skips a null flag, so an unset value leaves the key out.
        value.putOpt(FIELD_NAME_PHONE_NUMBER_VERIFIED, phoneNumberVerified);
        if (creditCardDetailsArray != null && !creditCardDetailsArray.isEmpty()) {
            JSONArray creditCardDetails = new JSONArray();
            JSONObject creditCardDetailsObject = null;
            for (PCreditCardDetails creditCardDetailsItem : creditCardDetailsArray) {
                creditCardDetailsObject = new JSONObject();
                creditCardDetailsItem.writeObject(creditCardDetailsObject);
                creditCardDetails.put(creditCardDetailsObject);
            }

            value.put(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY, creditCardDetails);
        }
    }


    @Override
    public String toString() {
        return "RSetUserSettingsResponse{" +
                "phoneNumberVerified=" + phoneNumberVerified +
                ", creditCardDetailsArray=" + creditCardDetailsArray +
                '}';
    }
}
