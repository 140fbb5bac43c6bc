/*
 * Converts a request with a tip, an authorised flag and optional payment details to and from JSON,
 * on top of the common request keys. On read, the provider name found inside the paymentDetails
 * object decides whether a Stripe or an eWay details class parses it, with Stripe used when the
 * name is absent, empty or not a known constant. On write, the details object fills its own nested
 * object.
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

public class RPaymentAuthorisedRequest extends RRequest
{
    private static final String CLASS_NAME = RPaymentAuthorisedRequest.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    public static final String FIELD_NAME_paymentDetails = "paymentDetails";
    public static final String FIELD_NAME_tip = "tip";
    public static final String FIELD_NAME_authorised = "authorised";

    /**
     * All three start as null. A successful readObject leaves tip and authorised non-null, while
     * paymentDetails keeps its value unless a paymentDetails object is present.
     */
    private PaymentDetails paymentDetails = null;
    private Long tip = null;
    private Boolean authorised = null;

    public PaymentDetails getPaymentDetails()
    {
        return paymentDetails;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails)
    {
        this.paymentDetails = paymentDetails;
    }

    public Long getTip()
    {
        return tip;
    }

    public void setTip(Long tip)
    {
        this.tip = tip;
    }

    public Boolean getAuthorised()
    {
        return authorised;
    }

    public void setAuthorised(Boolean authorised)
    {
        this.authorised = authorised;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);

        // tip is required: getLong throws JSONException when it is missing or not a number. A
        // negative value such as -50 is stored and then rejected with IllegalStateException, so
        // zero is the lowest accepted tip.
        tip = jsonObject.getLong(FIELD_NAME_tip);

        if (tip == null || tip < 0)
        {
            throw new IllegalStateException("tip [" + tip + "] is not valid.");
        }

        // authorised is required too; getBoolean throws JSONException when it is missing or not
        // readable as a boolean.
        authorised = jsonObject.getBoolean(FIELD_NAME_authorised);

        if (authorised == null)
        {
            throw new IllegalStateException("authorised [" + authorised + "] is not valid.");
        }

        JSONObject paymentJSONObject = jsonObject.optJSONObject(FIELD_NAME_paymentDetails);

        if (paymentJSONObject != null)
        {
            PaymentProviderName activePaymentProvider;
            // The provider name is read from inside paymentDetails.
            String paymentProviderString = paymentJSONObject.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());

            if (paymentProviderString != null && !paymentProviderString.isEmpty())
            {
                try
                {
                    // valueOf matches the constant name exactly, case included, so "stripe" throws
                    // IllegalArgumentException and falls back to Stripe with a warning, while
                    // "eWay" selects eWay.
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

            // Each details class parses the same nested object. A provider that is neither Stripe
            // nor eWay leaves paymentDetails unchanged.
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

        // A null tip or authorised is left out of the output, because put with a null value stores
        // no key.
        jsonObject.put(FIELD_NAME_tip, tip);
        jsonObject.put(FIELD_NAME_authorised, authorised);

        if (paymentDetails != null)
        {
            JSONObject paymentJSONObject = new JSONObject();
            paymentDetails.writeObject(paymentJSONObject);
            jsonObject.put(FIELD_NAME_paymentDetails, paymentJSONObject);
        }
    }

    @Override
    public String toString()
    {
        return "RPaymentAuthorisedRequest{" +
                "paymentDetails=" + paymentDetails +
                ", tip=" + tip +
                ", authorised=" + authorised +
                '}';
    }
}
