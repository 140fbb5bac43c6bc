/*
 * Holds a server payment charge status request and converts it to and from a flat JSON object,
 * with a nested object for the payment details. readObject checks the method tag first, then reads
 * and validates the fields in a fixed order. It throws IllegalStateException at the first invalid
 * field, so a failed read can leave earlier fields set and later ones unchanged. The payment
 * details become a Stripe or eWay subtype depending on a provider name, with Stripe as the
 * fallback. writeObject emits the same keys without any validation.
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

public class PServerPaymentChargeStatusRequest
extends PMessage {
	
	// Static fields
	
	private static final String CLASS_NAME = PServerPaymentChargeStatusRequest.class.getName();
	/**
	 * Used only to warn when the provider name cannot be mapped to a PaymentProviderName constant.
	 */
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	/**
	 * JSON keys shared by readObject and writeObject, so renaming one changes the wire format in
	 * both directions.
	 */
	public static final String FIELD_NAME_requestTime = "requestTime";
	public static final String FIELD_NAME_expiryTime = "expiryTime";
	public static final String FIELD_NAME_token = "token";
	public static final String FIELD_NAME_phoneId = "phoneId";
	public static final String FIELD_NAME_paymentDetails = "paymentDetails";
	public static final String FIELD_NAME_fleetName = "fleetName";
	public static final String FIELD_NAME_fleetCompanyNumber = "fleetCompanyNumber";
	public static final String FIELD_NAME_bookingRequestedTime = "bookingRequestedTime";
	public static final String FIELD_NAME_pickupStreet = "pickupStreet";
	public static final String FIELD_NAME_pickupSuburb = "pickupSuburb";
	public static final String FIELD_NAME_vehicleRego = "vehicleRego";
	public static final String FIELD_NAME_driverName = "driverName";

	/**
	 * Key for the method tag, whose value must equal getMessageDataType() for readObject to accept
	 * a message.
	 */
	public static final String FIELD_NAME_method = "method";

	
	// Instance fields
	
	private final String method = "paymentChargeStatus";
	/**
	 * readObject requires both times to be present and greater than zero, but no check compares
	 * one time with the other.
	 */
	private Long requestTime = null;
	private Long expiryTime = null;
	private String token = null;
	private String phoneId = null;
	/**
	 * readObject sets this to a StripePaymentDetails or EWayPaymentDetails instance, or leaves it
	 * as it was when the message has no paymentDetails object.
	 */
	private PaymentDetails paymentDetails = null;
	private String fleetName = null;
	private String fleetCompanyNumber = null;
	/**
	 * Must be positive on read, unlike the other fleet and trip fields, which are optional
	 * strings.
	 */
	private Long bookingRequestedTime = null;
	private String pickupStreet = null;
	private String pickupSuburb = null;
	private String vehicleRego = null;
	private String driverName = null;

	
	// Constructor
	
	public PServerPaymentChargeStatusRequest() {
	}


	// Getters / setters
	
	public String getToken() {
		return this.token;
	}


	public void setToken(String paramToken) {
		this.token = paramToken;
	}

	
	public String getPhoneId() {
		return phoneId;
	}


	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}


	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}


	public void setPaymentDetails(PaymentDetails paramPaymentDetails) {
		paymentDetails = paramPaymentDetails;
	}


	public Long getRequestTime() {
		return requestTime;
	}


	public void setRequestTime(Long paramRequestTime) {
		this.requestTime = paramRequestTime;
	}


	public Long getExpiryTime() {
		return expiryTime;
	}


	public void setExpiryTime(Long paramExpiryTime) {
		this.expiryTime = paramExpiryTime;
	}

	
	public String getFleetName() {
		return fleetName;
	}

	
	public void setFleetName(String paramFleetName) {
		this.fleetName = paramFleetName;
	}

	
	public String getFleetCompanyNumber() {
		return fleetCompanyNumber;
	}

	
	public void setFleetCompanyNumber(String paramFleetCompanyNumber) {
		this.fleetCompanyNumber = paramFleetCompanyNumber;
	}

	
	public Long getBookingRequestedTime() {
		return bookingRequestedTime;
	}

	
	public void setBookingRequestedTime(Long paramBookingRequestedTime) {
		this.bookingRequestedTime = paramBookingRequestedTime;
	}

	
	public String getPickupStreet() {
		return pickupStreet;
	}

	
	public void setPickupStreet(String paramPickupStreet) {
		this.pickupStreet = paramPickupStreet;
	}

	
	public String getPickupSuburb() {
		return pickupSuburb;
	}

	
	public void setPickupSuburb(String paramPickupSuburb) {
		this.pickupSuburb = paramPickupSuburb;
	}

	
	public String getVehicleRego() {
		return vehicleRego;
	}

	
	public void setVehicleRego(String paramVehicleRego) {
		this.vehicleRego = paramVehicleRego;
	}

	
	public String getDriverName() {
		return driverName;
	}

	
	public void setDriverName(String paramDriverName) {
		this.driverName = paramDriverName;
	}

	
	// Public methods

	@Override
	public void readObject(org.json.JSONObject jsonObject)
	throws JSONException {
		// Validate the 'method' field
		String lMethod = jsonObject.optString(FIELD_NAME_method);
		// optString yields an empty string for a missing key, so a message without a method tag
		// fails here; the match ignores case, so "PaymentChargeStatus" is accepted.
		if ((lMethod == null) || !lMethod.equalsIgnoreCase(getMessageDataType())) {
			throw new IllegalStateException("Method [" + lMethod + "] is not of the expected type ["
							+ getMessageDataType() + "].");
		}
		// Read requestTime
		requestTime = jsonObject.getLong(FIELD_NAME_requestTime);
		// getLong already throws JSONException when the key is absent or not numeric, so this
		// check rejects zero and negative values such as 0 or -5.
		if ((requestTime == null) || (requestTime <= 0)) {
			throw new IllegalStateException("RequestTime [" + requestTime + "] is not valid.");
		}
		// Read expiryTime
		expiryTime = jsonObject.getLong(FIELD_NAME_expiryTime);
		if ((expiryTime == null) || (expiryTime <= 0)) {
			throw new IllegalStateException("ExpiryTime [" + expiryTime + "] is not valid.");
		}
		// Read the token
		token = jsonObject.optString(FIELD_NAME_token);
		// A missing or empty token arrives as an empty string and is rejected; phoneId below
		// follows the same rule.
		if ((token == null) || token.isEmpty()) {
			throw new IllegalStateException("Token [" + token + "] is not valid.");
		}
		// Read phoneId
		phoneId = jsonObject.optString(FIELD_NAME_phoneId);
		if ((phoneId == null) || phoneId.isEmpty()) {
			throw new IllegalStateException("Phone ID [" + phoneId + "] is not valid.");
		}
		// Read the payment details
		JSONObject lPaymentDetails = jsonObject.optJSONObject(FIELD_NAME_paymentDetails);
		// Payment details are optional; when they are absent, paymentDetails keeps whatever value
		// it held before this call.
		if (lPaymentDetails != null) {
			PaymentProviderName lPaymentProviderName = null;
			// The provider name is looked up on the outer message object, not inside the nested
			// paymentDetails object.
			String lPaymentProviderString = jsonObject.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
			if ((lPaymentProviderString != null) && !lPaymentProviderString.isEmpty()) {
				try {
					// valueOf needs the exact constant name, so "Stripe" maps directly, while
					// "stripe" throws and falls back to Stripe after a warning.
					lPaymentProviderName = PaymentProviderName.valueOf(lPaymentProviderString);
				}
				catch (Exception e) {
					if (LOGGER.isLoggable(Level.WARNING)) {
						LOGGER.log(Level.WARNING, "Could not parse paymentProviderString ["
										+ lPaymentProviderString + "] to PaymentProviderName - using "
										+ PaymentProviderName.Stripe.name());
					}
					// Default to stripe
					lPaymentProviderName = PaymentProviderName.Stripe;
				}
			}
			else {
				// Default to stripe
				lPaymentProviderName = PaymentProviderName.Stripe;
			}
			// The chosen subtype parses the nested object itself; any provider other than Stripe
			// or eWay leaves paymentDetails unchanged.
			if (lPaymentProviderName == PaymentProviderName.Stripe) {
				paymentDetails = new StripePaymentDetails();
				paymentDetails.readObject(lPaymentDetails);
			}
			else if (lPaymentProviderName == PaymentProviderName.eWay) {
				paymentDetails = new EWayPaymentDetails();
				paymentDetails.readObject(lPaymentDetails);
			}
		}
		// Read the fleet details
		fleetName = jsonObject.optString(FIELD_NAME_fleetName);
		// Like fleetName, this and the pickup, vehicle and driver strings are optional and become
		// empty strings when missing.
		fleetCompanyNumber = jsonObject.optString(FIELD_NAME_fleetCompanyNumber);
		// Unlike the strings around it, this field is mandatory: getLong throws if it is missing,
		// and the check below rejects values of zero or less.
		bookingRequestedTime = jsonObject.getLong(FIELD_NAME_bookingRequestedTime);
		if ((bookingRequestedTime == null) || (bookingRequestedTime <= 0)) {
			throw new IllegalStateException("bookingRequestedTime [" + bookingRequestedTime + "] is not valid.");
		}
		pickupStreet = jsonObject.optString(FIELD_NAME_pickupStreet);
		pickupSuburb = jsonObject.optString(FIELD_NAME_pickupSuburb);
		vehicleRego = jsonObject.optString(FIELD_NAME_vehicleRego);
		driverName = jsonObject.optString(FIELD_NAME_driverName);
	}

	
	/**
	 * Writes fields as they stand, with no validation; org.json's put removes the key for a null
	 * value, so unset fields are left out rather than written as null.
	 */
	@Override
	public void writeObject(JSONObject jsonObject)
	throws JSONException {
		// Write the method field
		jsonObject.put(FIELD_NAME_method, method);
		// Write requestTime
		jsonObject.put(FIELD_NAME_requestTime, requestTime);
		// Write expiryTime
		jsonObject.put(FIELD_NAME_expiryTime, expiryTime);
		// Write token
		jsonObject.put(FIELD_NAME_token, token);
		// Write the phoneID
		jsonObject.put(FIELD_NAME_phoneId, phoneId);
		// Write the payment details
		if (paymentDetails != null) {
			// The details are written into their own object and nested under paymentDetails, the
			// shape readObject expects.
			JSONObject lPaymentDetails = new JSONObject();
			paymentDetails.writeObject(lPaymentDetails);
			jsonObject.put(FIELD_NAME_paymentDetails, lPaymentDetails);
		}
		// Write the fleet details
		jsonObject.put(FIELD_NAME_fleetName, fleetName);
		jsonObject.put(FIELD_NAME_fleetCompanyNumber, fleetCompanyNumber);
		jsonObject.put(FIELD_NAME_bookingRequestedTime, bookingRequestedTime);
		jsonObject.put(FIELD_NAME_pickupStreet, pickupStreet);
		jsonObject.put(FIELD_NAME_pickupSuburb, pickupSuburb);
		jsonObject.put(FIELD_NAME_vehicleRego, vehicleRego);
		jsonObject.put(FIELD_NAME_driverName, driverName);
	}

	
	@Override
	public String toString() {
		// Includes paymentDetails through its own toString.
		return "PServerPaymentChargeStatusRequest" + "{" + "method=" + method
				+ ", requestTime=" + requestTime + ", expiryTime=" + expiryTime
				+ ", token=" + token + ", phoneId=" + phoneId
				+ ", paymentDetails=" + paymentDetails
				+ ", fleetName=" + fleetName
				+ ", fleetCompanyNumber=" + fleetCompanyNumber
				+ ", bookingRequestedTime=" + bookingRequestedTime
				+ ", pickupStreet=" + pickupStreet
				+ ", pickupSuburb=" + pickupSuburb
				+ ", vehicleRego=" + vehicleRego
				+ ", driverName=" + driverName
				+ "}";
	}

	
	// Abstract method implementation
	
	@Override
	protected String getMessageDataType() {
		// Must equal the method field's value so that a message built by writeObject passes the
		// method check in readObject.
		return "paymentChargeStatus";
	}

}
