/*
 * Converts a request carrying optional credit card details to and from JSON, nested under
 * creditCardDetails next to the common request keys from RRequest.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RSetCreditCardDetailsRequest extends RRequest
{
    private static final String FIELD_NAME_creditCardDetails = "creditCardDetails";

    private PCreditCardDetails creditCardDetails = null;

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // When the key is absent or not an object, creditCardDetails keeps its current value, null
        // on a fresh instance; otherwise a new instance replaces it.
        JSONObject creditCardDetailsJsonObject = jsonObject.optJSONObject(FIELD_NAME_creditCardDetails);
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

        // With no details set, the key is left out entirely rather than written as an empty
        // object.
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
        return "RSetCreditCardDetailsRequest{" +
                "creditCardDetails=" + creditCardDetails +
                '}';
    }

    public PCreditCardDetails getCreditCardDetails()
    {
        return creditCardDetails;
    }

    public void setCreditCardDetails(PCreditCardDetails creditCardDetails)
    {
        this.creditCardDetails = creditCardDetails;
    }

}
