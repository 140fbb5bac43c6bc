/*
 * Carries a paymentAuthorised request: a non-negative tip, a required authorised flag and optional
 * provider-specific payment details, converted to and from a JSONObject. readObject runs the
 * parent's parsing first, then checks tip and authorised. It then picks a PaymentDetails subclass
 * from the nested paymentProvider name and lets that object read the nested JSON. writeObject
 * mirrors this and nests the payment details under their own key only when they are present.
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

public class PPaymentAuthorisedRequest extends PRequest {
	
    public static final String FIELD_NAME_paymentDetails = "paymentDetails";
    public static final String FIELD_NAME_tip = "tip";
    public static final String FIELD_NAME_authorised = "authorised";

    private static final String CLASS_NAME = PPaymentAuthorisedRequest.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    private PaymentDetails paymentDetails = null;
    private Long tip = null;
    private Boolean authorised = null;
 
   public PPaymentAuthorisedRequest() {
       super();       
       // Tags the header with the same type string that getMessageDataType returns.
       header.setRequestType("paymentAuthorised");

   }

	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	public void setPaymentDetails(PaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
	}

	public Long getTip() {
		return tip;
	}

	public void setTip(Long tip) {
		this.tip = tip;
	}

	public Boolean getAuthorised() {
		return authorised;
	}

	public void setAuthorised(Boolean authorised) {
		this.authorised = authorised;
	}

	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);
		// getLong throws JSONException when the key is missing or not numeric, so the tip is
		// required; zero is accepted and only a negative value such as -5 is rejected below.
		tip = jo.getLong(FIELD_NAME_tip);
		if (tip == null || tip < 0) {
			throw new IllegalStateException("tip [" + tip + "] is not valid.");
		}
		authorised = jo.getBoolean(FIELD_NAME_authorised);
		if (authorised == null) {
			throw new IllegalStateException("authorised [" + authorised + "] is not valid.");
		}
		// Payment details are optional: optJSONObject yields null for a missing or non-object
		// value, and paymentDetails then keeps whatever it held before.
		JSONObject paymentDetailsObj = jo.optJSONObject(FIELD_NAME_paymentDetails);
		if (paymentDetailsObj != null) {
			String providerNameString = paymentDetailsObj.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
			PaymentProviderName providerName;
			// A blank or unknown provider name falls back to Stripe, so
			// {"paymentProvider":"Bogus"} logs a warning and is read as Stripe details.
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
			// Only Stripe and eWay build details; a name matching any other constant leaves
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
		// JSONObject.put with a null value drops the key, so an unset tip or authorised is left
		// out of the output and that output would then fail this class's own readObject.
		jo.put(FIELD_NAME_tip, tip);
		jo.put(FIELD_NAME_authorised, authorised);
		if (paymentDetails != null) {
			JSONObject paymentDetailsObj = new JSONObject();
			paymentDetails.writeObject(paymentDetailsObj);
			jo.put(FIELD_NAME_paymentDetails, paymentDetailsObj);
		}
	}

	@Override
	public String toString() {
		return "PPaymentAuthorisedRequest{" + "paymentDetails=" + paymentDetails + ", tip=" + tip
				+ ", authorised=" + authorised + ", header=" + header + "}";
	}

	@Override
	protected String getMessageDataType() {
		return "paymentAuthorised";
	}
 
}
