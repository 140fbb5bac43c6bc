/*
 * Carries a paymentAuthorised response whose only payload beyond the header is optional
 * provider-specific payment details. readObject lets the parent parse first, then resolves the
 * provider from the nested paymentProvider field, defaulting to Stripe, and hands off to the
 * matching PaymentDetails subclass. writeObject nests those details under paymentDetails only when
 * they are set.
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

public class PPaymentAuthorisedResponse extends PResponse {
	
    public static final String FIELD_NAME_paymentDetails = "paymentDetails";

    private static final String CLASS_NAME = PPaymentAuthorisedResponse.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    private PaymentDetails paymentDetails = null;

    public PPaymentAuthorisedResponse() {
        super();      
        // Sets the same type string that getMessageDataType returns.
        header.setResponseType("paymentAuthorised");
    }

	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	public void setPaymentDetails(PaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
	}

	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);
		// A missing or non-object paymentDetails is not an error; the field then keeps its
		// previous value, which is null for a new instance.
		JSONObject paymentDetailsObj = jo.optJSONObject(FIELD_NAME_paymentDetails);
		if (paymentDetailsObj != null) {
			String providerNameString = paymentDetailsObj.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
			PaymentProviderName providerName;
			// optString gives an empty string for a missing key, which selects Stripe; an
			// unparseable name is logged and also selects Stripe.
			if (providerNameString == null || providerNameString.isEmpty()) {
				providerName = PaymentProviderName.Stripe;
			} else {
				try {
					providerName = PaymentProviderName.valueOf(providerNameString);
				} catch (Exception e) {
					if (LOGGER.isLoggable(Level.WARNING)) {
						LOGGER.log(Level.WARNING,
								"Could not parse paymentProviderString [" + providerNameString
								+ "] to PaymentProviderName - using " + PaymentProviderName.Stripe.name());
					}
					providerName = PaymentProviderName.Stripe;  // Default if not known.
				}
			}
			// Only Stripe and eWay build details; any other valid provider name leaves
			// paymentDetails unassigned.
			if (providerName == PaymentProviderName.Stripe) {
				paymentDetails = new StripePaymentDetails();
				paymentDetails.readObject(paymentDetailsObj);
			} else if (providerName == PaymentProviderName.eWay) {
				paymentDetails = new EWayPaymentDetails();
				paymentDetails.readObject(paymentDetailsObj);
			}
		}
	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		super.writeObject(jo);
		// With no details set, the key is left out entirely, which readObject treats as absent.
		if (paymentDetails != null) {
			JSONObject paymentDetailsObj = new JSONObject();
			paymentDetails.writeObject(paymentDetailsObj);
			jo.put(FIELD_NAME_paymentDetails, paymentDetailsObj);
		}
	}

	@Override
	public String toString() {
		return "PPaymentAuthorisedResponse{" + "paymentDetails=" + paymentDetails
				+ ", header=" + header + "}";
	}

	@Override
	protected String getMessageDataType() {
		return "paymentAuthorised";
	}
	
}
