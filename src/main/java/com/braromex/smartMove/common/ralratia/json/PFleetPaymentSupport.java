/*
 * Holds a fleet's payment settings and converts them between JSON and this object. readObject and
 * writeObject do the conversion directly, and the string helpers toJSONString and fromJSONString
 * wrap them. JSON keys are the FieldName constant names, so renaming a constant changes the
 * format. The string helpers catch failures, log a warning and return null instead of throwing.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.payments.JSONStringable;
import com.braromex.smartMove.common.ralratia.payments.PaymentProviderName;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PFleetPaymentSupport extends PItem implements JSONStringable {

	private static final String CLASS_NAME = PFleetPaymentSupport.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	/**
	 * Field Name enumeration
	 */
	public enum FieldName {
		/**
		 * Each constant's name() is used as the JSON key, so its spelling must match the incoming
		 * JSON exactly, including case.
		 */
		paymentProvider,
		test,
		processingFeePercent,
		paymentProviderPlatformCode,
		requiresValidCustomerEmail;
	}

	private PaymentProviderName paymentProvider;
	private Boolean test;
	private String processingFeePercent;
	private String paymentProviderPlatformCode;
	private Boolean requiresValidCustomerEmail;

	/**
	 * Leaves every field null; paymentProvider must be set before writeObject is called.
	 */
	public PFleetPaymentSupport()
	{
	}

	public PaymentProviderName getPaymentProvider() {
		return paymentProvider;
	}

	public void setPaymentProvider(PaymentProviderName paymentProvider) {
		this.paymentProvider = paymentProvider;
	}

	public Boolean getTest() {
		return test;
	}

	public void setTest(Boolean test) {
		this.test = test;
	}

	public String getProcessingFeePercent() {
		return processingFeePercent;
	}

	public void setProcessingFeePercent(String processingFeePercent) {
		this.processingFeePercent = processingFeePercent;
	}

	public String getPaymentProviderPlatformCode() {
		return paymentProviderPlatformCode;
	}

	public void setPaymentProviderPlatformCode(String paymentProviderPlatformCode) {
		this.paymentProviderPlatformCode = paymentProviderPlatformCode;
	}

	public Boolean getRequiresValidCustomerEmail() {
		return requiresValidCustomerEmail;
	}

	public void setRequiresValidCustomerEmail(Boolean requiresValidCustomerEmail) {
		this.requiresValidCustomerEmail = requiresValidCustomerEmail;
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "JSON Object: [" + jsonObject.toString(3) + "].");
		}
		// valueOf needs the exact constant name, including case. An unknown or empty name throws
		// IllegalArgumentException, which is logged and rethrown as JSONException, so callers only
		// have to handle one exception type.
		String paymentProviderString = jsonObject.getString(FieldName.paymentProvider.name());
		try {
			this.paymentProvider = PaymentProviderName.valueOf(paymentProviderString);
		} catch (Exception e) {
			String message = "Could not parse paymentProviderString [" + paymentProviderString + "] to " + PaymentProviderName.class.getSimpleName()
					+ " - using " + PaymentProviderName.Stripe.name();
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, message);
			}
			throw new JSONException(message);
		}

		// The four remaining keys are all required; each get call throws JSONException when its
		// key is missing.
		this.test = jsonObject.getBoolean(FieldName.test.name());
		this.processingFeePercent = jsonObject.getString(FieldName.processingFeePercent.name());
		this.paymentProviderPlatformCode = jsonObject.getString(FieldName.paymentProviderPlatformCode.name());
		this.requiresValidCustomerEmail = jsonObject.getBoolean(FieldName.requiresValidCustomerEmail.name());
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// paymentProvider must be non-null here, or name() throws NullPointerException. The other
		// fields go through put(String, Object), which leaves a key out of the object when its
		// value is null.
		jsonObject.put(FieldName.paymentProvider.name(), this.paymentProvider.name());
		jsonObject.put(FieldName.test.name(), this.test);
		jsonObject.put(FieldName.processingFeePercent.name(), this.processingFeePercent);
		jsonObject.put(FieldName.paymentProviderPlatformCode.name(), this.paymentProviderPlatformCode);
		jsonObject.put(FieldName.requiresValidCustomerEmail.name(), this.requiresValidCustomerEmail);
	}

	@Override
	public String toJSONString() {
		// Compact form with no indentation.
		return this.toJSONString(false);
	}

	@Override
	public String toJSONString(boolean format) {
		// Stays null when writeObject fails, for example when no payment provider is set. The
		// failure is logged at WARNING and not rethrown.
		String returnString = null;
		try {
			JSONObject jsonObject = new JSONObject();
			this.writeObject(jsonObject);
			if (format) {
				// A true format gives 3-space indented output, the same width used in the FINEST
				// log of readObject.
				returnString = jsonObject.toString(3);
			} else {
				returnString = jsonObject.toString();
			}
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to write [" + this.toString() + "] as JSON String", e);
			}
		}
		return returnString;
	}

	/**
	 * Parses the text and fills a new object. Any failure, such as malformed JSON, a missing key
	 * or an unknown provider name, is logged and returns null rather than a partly filled object.
	 */
	public static PFleetPaymentSupport fromJSONString(String jsonString) {
		PFleetPaymentSupport pFleetPaymentSupport = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			pFleetPaymentSupport = new PFleetPaymentSupport();
			pFleetPaymentSupport.readObject(jsonObject);
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to read JSON String [" + jsonString + "] as " + PFleetPaymentSupport.class.getSimpleName(), e);
			}
			pFleetPaymentSupport = null;
		}
		return pFleetPaymentSupport;
	}

	@Override
	public String toString() {
		return "PFleetPaymentSupport{" + "paymentProvider=" + paymentProvider + ", test=" + test + ", processingFeePercent=" + processingFeePercent
				+ ", paymentProviderPlatformCode=" + paymentProviderPlatformCode + ", requiresValidCustomerEmail=" + requiresValidCustomerEmail + '}';
	}
}
