/*
 * Carries a paymentChargeStatus response: request and expiry timestamps, optional
 * provider-specific payment details, and booking, fleet, pickup, vehicle and driver text.
 * readObject parses the parent header first, then reads fields in order and throws on the first
 * missing or non-positive timestamp, leaving the fields before it already assigned. writeObject
 * emits the same keys. toJSONString and fromJSONString wrap the two for text, turning any failure
 * into a logged warning and a null result.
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

public class PPaymentChargeStatusResponse extends PResponse {
	
    public static final String FIELD_NAME_requestTime = "requestTime";
    public static final String FIELD_NAME_expiryTime = "expiryTime";
    public static final String FIELD_NAME_paymentDetails = "paymentDetails";
    public static final String FIELD_NAME_fleetName = "fleetName";
    public static final String FIELD_NAME_fleetCompanyNumber = "fleetCompanyNumber";
    public static final String FIELD_NAME_bookingRequestedTime = "bookingRequestedTime";
    public static final String FIELD_NAME_pickupStreet = "pickupStreet";
    public static final String FIELD_NAME_pickupSuburb = "pickupSuburb";
    public static final String FIELD_NAME_vehicleRego = "vehicleRego";
    public static final String FIELD_NAME_driverName = "driverName";

    private static final String CLASS_NAME = PPaymentChargeStatusResponse.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Timestamps are boxed, so an instance that has not been read or set holds null rather than 0.
     */
    private Long requestTime = null;
    private Long expiryTime = null;
    private PaymentDetails paymentDetails = null;
    private String fleetName = null;
    private String fleetCompanyNumber = null;
    private Long bookingRequestedTime = null;
    private String pickupStreet = null;
    private String pickupSuburb = null;
    private String vehicleRego = null;
    private String driverName = null;

	public PPaymentChargeStatusResponse() {
        super();      
        // The response type matches getMessageDataType, so the header and the data type agree.
        header.setResponseType("paymentChargeStatus");
    }

	public Long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Long requestTime) {
		this.requestTime = requestTime;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	public void setPaymentDetails(PaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
	}

	public String getFleetName() {
		return fleetName;
	}

	public void setFleetName(String fleetName) {
		this.fleetName = fleetName;
	}

	public String getFleetCompanyNumber() {
		return fleetCompanyNumber;
	}

	public void setFleetCompanyNumber(String fleetCompanyNumber) {
		this.fleetCompanyNumber = fleetCompanyNumber;
	}

	public Long getBookingRequestedTime() {
		return bookingRequestedTime;
	}

	public void setBookingRequestedTime(Long bookingRequestedTime) {
		this.bookingRequestedTime = bookingRequestedTime;
	}

	public String getPickupStreet() {
		return pickupStreet;
	}

	public void setPickupStreet(String pickupStreet) {
		this.pickupStreet = pickupStreet;
	}

	public String getPickupSuburb() {
		return pickupSuburb;
	}

	public void setPickupSuburb(String pickupSuburb) {
		this.pickupSuburb = pickupSuburb;
	}

	public String getVehicleRego() {
		return vehicleRego;
	}

	public void setVehicleRego(String vehicleRego) {
		this.vehicleRego = vehicleRego;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);
		// Unlike the tip in payment requests, zero is rejected here as well as negatives:
		// requestTime 0 throws IllegalStateException, while a missing key makes getLong throw
		// JSONException first.
		requestTime = jo.getLong(FIELD_NAME_requestTime);
		if (requestTime == null || requestTime <= 0) {
			throw new IllegalStateException("RequestTime [" + requestTime + "] is not valid.");
		}
		// expiryTime gets the same required, positive check; no ordering against requestTime is
		// enforced.
		expiryTime = jo.getLong(FIELD_NAME_expiryTime);
		if (expiryTime == null || expiryTime <= 0) {
			throw new IllegalStateException("ExpiryTime [" + expiryTime + "] is not valid.");
		}
		// Provider selection matches the other payment messages: blank or unknown names become
		// Stripe, only Stripe and eWay produce details, and a missing object leaves the field
		// unchanged.
		JSONObject paymentDetailsObj = jo.optJSONObject(FIELD_NAME_paymentDetails);
		if (paymentDetailsObj != null) {
			String providerNameString = paymentDetailsObj.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
			PaymentProviderName providerName;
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
			if (providerName == PaymentProviderName.Stripe) {
				paymentDetails = new StripePaymentDetails();
				paymentDetails.readObject(paymentDetailsObj);
			} else if (providerName == PaymentProviderName.eWay) {
				paymentDetails = new EWayPaymentDetails();
				paymentDetails.readObject(paymentDetailsObj);
			}
		}		
		// optString turns a missing key into an empty string rather than null, so these text
		// fields are never null after a read.
		fleetName = jo.optString(FIELD_NAME_fleetName);
		fleetCompanyNumber = jo.optString(FIELD_NAME_fleetCompanyNumber);
		// bookingRequestedTime is required and must be positive even though it comes after
		// optional fields, so a message lacking it fails only after the earlier fields have been
		// stored.
		bookingRequestedTime = jo.getLong(FIELD_NAME_bookingRequestedTime);
		if (bookingRequestedTime == null || bookingRequestedTime <= 0) {
			throw new IllegalStateException("bookingRequestedTime [" + bookingRequestedTime + "] is not valid.");
		}
		pickupStreet = jo.optString(FIELD_NAME_pickupStreet);
		pickupSuburb = jo.optString(FIELD_NAME_pickupSuburb);
		vehicleRego = jo.optString(FIELD_NAME_vehicleRego);
		driverName = jo.optString(FIELD_NAME_driverName);
	}

	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		super.writeObject(jo);
		// put drops null values, so a null string field is written as absent and read back as an
		// empty string; a null timestamp is also dropped and would make readObject throw.
		jo.put(FIELD_NAME_requestTime, requestTime);
		jo.put(FIELD_NAME_expiryTime, expiryTime);
		if (paymentDetails != null) {
			JSONObject paymentDetailsObj = new JSONObject();
			paymentDetails.writeObject(paymentDetailsObj);
			jo.put(FIELD_NAME_paymentDetails, paymentDetailsObj);
		}
		// Text fields are written after paymentDetails, in the same order readObject reads them.
		jo.put(FIELD_NAME_fleetName, fleetName);
		jo.put(FIELD_NAME_fleetCompanyNumber, fleetCompanyNumber);
		jo.put(FIELD_NAME_bookingRequestedTime, bookingRequestedTime);
		jo.put(FIELD_NAME_pickupStreet, pickupStreet);
		jo.put(FIELD_NAME_pickupSuburb, pickupSuburb);
		jo.put(FIELD_NAME_vehicleRego, vehicleRego);
		jo.put(FIELD_NAME_driverName, driverName);
	}

	@Override
	public String toString() {
		return "PPaymentChargeStatusResponse{" + "requestTime=" + requestTime + ", expiryTime=" + expiryTime
				+ ", paymentDetails=" + paymentDetails + ", fleetName=" + fleetName
				+ ", fleetCompanyNumber=" + fleetCompanyNumber + ", bookingRequestedTime=" + bookingRequestedTime
				+ ", pickupStreet=" + pickupStreet + ", pickupSuburb=" + pickupSuburb + ", vehicleRego=" + vehicleRego
				+ ", driverName=" + driverName + ", header=" + header + "}";
	}
	
	public String toJSONString() {
		return toJSONString(false);
	}
	
	/**
	 * Writes through writeObject into a fresh JSONObject; prettyPrint indents each nested level by
	 * three spaces.
	 */
	public String toJSONString(boolean prettyPrint) {
		try {
			JSONObject jsonObj = new JSONObject();
			writeObject(jsonObj);
			if (prettyPrint) {
				return jsonObj.toString(3);
			} else {
				return jsonObj.toString();
			}
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to write [" + this.toString() + "] as JSON String", e);
			}
			return null;
		}
	}

	/**
	 * Builds a fresh instance and fills it with readObject; a malformed string or any failed
	 * check, for example expiryTime 0, is logged and yields null instead of a half-read object.
	 */
	public static PPaymentChargeStatusResponse fromJSONString(String jsonString) {
		PPaymentChargeStatusResponse result = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			result = new PPaymentChargeStatusResponse();
			result.readObject(jsonObj);
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to read JSON String [" + jsonString + "] as PPaymentChargeStatusResponse", e);
			}
			return null;
		}
		return result;
	}
	
	@Override
	protected String getMessageDataType() {
		return "paymentChargeStatus";
	}

}
