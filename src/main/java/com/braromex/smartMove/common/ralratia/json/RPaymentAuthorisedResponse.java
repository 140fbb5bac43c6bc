/*
 * Converts a response that may carry payment details to and from JSON, beyond the message code and
 * error message from RResponse. On read it looks up the provider name inside the nested
 * paymentDetails object and picks a Stripe or an eWay details class to parse that object, so
 * callers get a PaymentDetails whose runtime type follows the provider. The choice mirrors the one
 * in RPaymentAuthorisedRequest.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.payments.EWayPaymentDetails;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetails;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetailsInterface;
import com.braromex.smartMove.common.ralratia.payments.PaymentProviderName;
import com.braromex.smartMove.common.ralratia.payments.StripePaymentDetails;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RPaymentAuthorisedResponse  extends RResponse
{
    private static final String CLASS_NAME = RPaymentAuthorisedResponse.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    public static final String FIELD_NAME_paymentDetails = "paymentDetails";

    /**
     * Null until a paymentDetails object is read or set; a response without one writes no
     * paymentDetails key.
     */
    private PaymentDetails paymentDetails = null;

    public PaymentDetails getPaymentDetails()
    {
        return paymentDetails;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails)
    {
        this.paymentDetails = paymentDetails;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // optJSONObject yields null for a missing or non-object value, and then paymentDetails
        // keeps its current value.
        JSONObject paymentJSONObject = jsonObject.optJSONObject(FIELD_NAME_paymentDetails);

        if (paymentJSONObject != null)
        {
            PaymentProviderName activePaymentProvider;
            // The provider name comes from inside paymentDetails. A missing or empty value means
            // Stripe.
            String paymentProviderString = paymentJSONObject.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());

            if (paymentProviderString != null && !paymentProviderString.isEmpty())
            {
                try
                {
                    // valueOf is exact and case-sensitive: "eWay" selects eWay, while "EWAY"
                    // throws IllegalArgumentException, is logged as a warning, and becomes Stripe.
                    activePaymentProvider = PaymentProviderName.valueOf(paymentProviderString);
                }
                catch (Exception ex)
                {
                    if (LOGGER.isLoggable(Level.WARNING))
                    {
                        LOGGER.log(Level.WARNING, "Could not parse paymentProviderString ["
                                + paymentProviderString + "] to PaymentProviderName - " +
                                "using " + PaymentProviderName.Stripe.name());
                    }
                    activePaymentProvider = PaymentProviderName.Stripe;
                }
            }
            else
            {
                // No provider name given, so default to Stripe
                activePaymentProvider = PaymentProviderName.Stripe;
            }

            // Stripe and eWay are the only providers handled; any other constant leaves
            // paymentDetails as it was.
            if (activePaymentProvider == PaymentProviderName.Stripe)
            {
                paymentDetails = new StripePaymentDetails();
                paymentDetails.readObject(paymentJSONObject);
            }
            else if (activePaymentProvider == PaymentProviderName.eWay)
            {
                paymentDetails = new EWayPaymentDetails();
                paymentDetails.readObject(paymentJSONObject);
            }
        }
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);

        // The provider name is written by the details themselves, inside paymentDetails.
        if (paymentDetails != null)
        {
            JSONObject paymentJSONObject = new JSONObject();
            // The nested object is built separately and added whole, so the details' keys do not
            // mix with messageCode and errorMessage at the top level.
            paymentDetails.writeObject(paymentJSONObject);
            jsonObject.put(FIELD_NAME_paymentDetails, paymentJSONObject);
        }
    }

    @Override
    public String toString()
    {
        return "PPaymentAuthorisedResponse{" +
                "paymentDetails=" + paymentDetails +
                '}';
    }
}
