/*
 * Converts a response with two flags, an error text for the card update and optional nested card
 * details to and from JSON, on top of the message code and error message from RResponse. Reading
 * fills each flag and the text with a default when its key is absent, while writing skips any
 * field still null, so a fresh instance and one that was read serialise differently.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RSetCreditCardDetailsResponse extends RResponse
{
    private static final String FIELD_NAME_creditCardDetails = "creditCardDetails";
    private static final String FIELD_NAME_phoneNumberVerified = "phoneNumberVerified";
    private static final String FIELD_NAME_cardUpdated= "cardUpdated";
    private static final String FIELD_NAME_cardUpdatedErrorMessage= "cardUpdatedErrorMessage";

    /**
     * All four fields start null, which writeObject treats as absent.
     */
    private Boolean phoneNumberVerified = null;
    private Boolean cardUpdated = null;
    private String cardUpdatedErrorMessage = null;
    private PCreditCardDetails creditCardDetails = null;

    public Boolean getPhoneNumberVerified()
    {
        return phoneNumberVerified;
    }

    public void setPhoneNumberVerified(Boolean phoneNumberVerified)
    {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public PCreditCardDetails getCreditCardDetails()
    {
        return creditCardDetails;
    }

    public void setCreditCardDetails(PCreditCardDetails creditCardDetails)
    {
        this.creditCardDetails = creditCardDetails;
    }

    public Boolean getCardUpdated()
    {
        return cardUpdated;
    }

    public void setCardUpdated(Boolean cardUpdated)
    {
        this.cardUpdated = cardUpdated;
    }

    public String getCardUpdatedErrorMessage()
    {
        return cardUpdatedErrorMessage;
    }

    public void setCardUpdatedErrorMessage(String cardUpdatedErrorMessage)
    {
        this.cardUpdatedErrorMessage = cardUpdatedErrorMessage;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // optBoolean gives false for a missing key and optString gives an empty string, so after a
        // read these three fields are never null; {"messageCode":0} reads as false, false and "",
        // and is written back with all three keys.
        phoneNumberVerified = jsonObject.optBoolean(FIELD_NAME_phoneNumberVerified);

        cardUpdated = jsonObject.optBoolean(FIELD_NAME_cardUpdated);

        cardUpdatedErrorMessage = jsonObject.optString(FIELD_NAME_cardUpdatedErrorMessage);

        JSONObject creditCardDetailsJsonObject = jsonObject.optJSONObject(FIELD_NAME_creditCardDetails);
        // Missing or non-object details leave creditCardDetails at its current value.
        if (creditCardDetailsJsonObject != null)
        {
            creditCardDetails = new PCreditCardDetails();
            creditCardDetails.readObject(creditCardDetailsJsonObject);
        }
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);

        // putOpt stores nothing when the value is null, so unset fields produce no key rather than
        // a JSON null.
        jsonObject.putOpt(FIELD_NAME_phoneNumberVerified, phoneNumberVerified);

        jsonObject.putOpt(FIELD_NAME_cardUpdated, cardUpdated);

        jsonObject.putOpt(FIELD_NAME_cardUpdatedErrorMessage, cardUpdatedErrorMessage);

        if (creditCardDetails != null)
        {
            JSONObject creditCardDetailsJsonObject = new JSONObject();
            creditCardDetails.writeObject(creditCardDetailsJsonObject);
            jsonObject.put(FIELD_NAME_creditCardDetails, creditCardDetailsJsonObject);
        }


    }

    @Override
    public String toString()
    {
        return "RSetCreditCardDetailsResponse{" +
                "phoneNumberVerified=" + phoneNumberVerified +
                ", cardUpdated=" + cardUpdated +
                ", cardUpdatedErrorMessage=" + cardUpdatedErrorMessage +
                ", creditCardDetails=" + creditCardDetails +
                '}';
    }
}
