/*
 * Models a payment authorisation request that arrives as a flat JSON object with no shared header:
 * times, a token, the phone id, optional provider-specific payment details and booking context
 * such as fleet, pickup, vehicle and driver. readObject validates as it goes. The method must
 * match paymentAuthorisation, ignoring case, and the request time, expiry time, token, phone id
 * and booking request time must be present and either positive or non-empty. A failed check
 * throws, but the fields read before it have already been replaced. Payment details are parsed by
 * a class chosen from the provider name inside the nested object, and writeObject emits the same
 * keys, nesting the details' own output.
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

/**
 * Payment authorisation request JSON from server.
 */
public class PServerPaymentAuthorisationRequest extends PMessage {

    public static final String FIELD_NAME_token="token"; // String
    public static final String FIELD_NAME_phoneId="phoneId"; // String
    public static final String FIELD_NAME_paymentDetails="paymentDetails"; // JSON object

    public static final String FIELD_NAME_expiryTime="expiryTime"; // Long
    public static final String FIELD_NAME_requestTime="requestTime"; // Long
    public static final String FIELD_NAME_method="method"; // String

    public static final String FIELD_NAME_fleetName="fleetName"; // String
    public static final String FIELD_NAME_fleetCompanyNumber="fleetCompanyNumber"; // String
    public static final String FIELD_NAME_bookingRequestedTime="bookingRequestedTime"; // Long
    public static final String FIELD_NAME_pickupStreet="pickupStreet"; // String
    public static final String FIELD_NAME_pickupSuburb="pickupSuburb"; // String
    public static final String FIELD_NAME_vehicleRego="vehicleRego"; // String
    public static final String FIELD_NAME_driverName="driverName"; // String

    /**
     * A logger named after the class, used only to warn about a provider name that cannot be
     * parsed.
     */
    private static final String CLASS_NAME = PServerPaymentAuthorisationRequest.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Fixed method name written by writeObject; readObject instead compares the incoming method
     * against getMessageDataType, which returns the same text.
     */
    private final String method = "paymentAuthorisation";

    /**
     * Boxed types let null stand for a value not yet read or set.
     */
    private Long requestTime = null;
    private Long expiryTime = null;
    private String token = null;
    private String phoneId = null;
    /**
     * Holds a provider-specific subclass chosen in readObject, which leaves it unchanged when the
     * JSON has no paymentDetails object or names a provider matched by neither branch.
     */
    private PaymentDetails paymentDetails = null;

    private String fleetName = null;
    private String fleetCompanyNumber = null;
    private Long bookingRequestedTime = null;
    private String pickupStreet = null;
    private String pickupSuburb = null;
    private String vehicleRego = null;
    private String driverName = null;

    public PServerPaymentAuthorisationRequest() {
        super();
    }

    // -- Getters/Setters ---------------------------------------------------------------------------

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        this.paymentDetails = paymentDetails;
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

    // -- Read/Write Object -------------------------------------------------------------------------

    @Override
    public void readObject(final JSONObject mainObject)
            throws JSONException {

        // optString gives an empty string for a missing method, which fails the comparison just as
        // a wrong name does, so both cases throw IllegalStateException.
        String readMethod = mainObject.optString(FIELD_NAME_method);
        if ((readMethod == null) || (readMethod.equalsIgnoreCase(getMessageDataType()) == false)) {
            throw new IllegalStateException("Method [" + readMethod + "] is not of the expected type ["
                    + getMessageDataType() + "].");
        }

        // getLong throws JSONException when the key is missing or not numeric, and a value of 0 or
        // below is then rejected. For example, requestTime 0 fails while 1 passes.
        requestTime = mainObject.getLong(FIELD_NAME_requestTime);
        if ((requestTime == null) || (requestTime <= 0L)) {
            throw new IllegalStateException("RequestTime [" + requestTime + "] is not valid.");
        }

        expiryTime = mainObject.getLong(FIELD_NAME_expiryTime);
        if ((expiryTime == null) || (expiryTime <= 0L)) {
            throw new IllegalStateException("ExpiryTime [" + expiryTime + "] is not valid.");
        }

        // A missing token reads as an empty string and is rejected, exactly as a present but empty
        // one is.
        token = mainObject.optString(FIELD_NAME_token);
        if ((token == null) || (token.isEmpty() == true)) {
            throw new IllegalStateException("Token [" + token + "] is not valid.");
        }

        phoneId = mainObject.optString(FIELD_NAME_phoneId);
        if ((phoneId == null) || (phoneId.isEmpty() == true)) {
            throw new IllegalStateException("Phone ID [" + phoneId + "] is not valid.");
        }

        // optJSONObject returns null when the key is missing or holds something other than an
        // object, in which case the details are skipped without any error.
        JSONObject jsonPaymentDetails = mainObject.optJSONObject(FIELD_NAME_paymentDetails);
        if (jsonPaymentDetails != null) {

            // Determine which payment provider the details belong to, defaulting to Stripe
            String paymentProviderNameString = jsonPaymentDetails.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
            // The provider name is looked up inside paymentDetails, where the details write it,
            // under the key named by the paymentProvider enum constant.
            PaymentProviderName paymentProviderName = null;
            // An absent or empty provider name selects the default provider.
            if ((paymentProviderNameString == null) || (paymentProviderNameString.isEmpty() == true)) {
                paymentProviderName = PaymentProviderName.Stripe;
            } else {
                try {
                    // valueOf is case-sensitive and throws IllegalArgumentException for unknown
                    // text. A name that differs from a constant only in case therefore also falls
                    // back to the default, after a warning.
                    paymentProviderName = PaymentProviderName.valueOf(paymentProviderNameString);
                } catch (Exception e) {
                    // The level check avoids building the message when warnings are not being
                    // logged.
                    if (LOGGER.isLoggable(Level.WARNING) == true) {
                        LOGGER.log(Level.WARNING, "Could not parse paymentProviderString [" + paymentProviderNameString
                                + "] to PaymentProviderName - using " + PaymentProviderName.Stripe.name());
                    }
                    paymentProviderName = PaymentProviderName.Stripe;
                }
            }

            // Each provider branch creates a fresh details object and lets it parse the nested
            // JSON itself. Any other enum value matches neither branch and leaves paymentDetails
            // as it was.
            if (paymentProviderName == PaymentProviderName.Stripe) {
                paymentDetails = new StripePaymentDetails();
                paymentDetails.readObject(jsonPaymentDetails);
            } else if (paymentProviderName == PaymentProviderName.eWay) {
                paymentDetails = new EWayPaymentDetails();
                paymentDetails.readObject(jsonPaymentDetails);
            }
        }

        // Fleet name and company number are optional and read as empty strings when missing.
        fleetName = mainObject.optString(FIELD_NAME_fleetName);
        fleetCompanyNumber = mainObject.optString(FIELD_NAME_fleetCompanyNumber);
        // This check runs after the payment details have been parsed, so a bad value here throws
        // with the times, token, phone id and details already replaced.
        bookingRequestedTime = mainObject.getLong(FIELD_NAME_bookingRequestedTime);
        if ((bookingRequestedTime == null) || (bookingRequestedTime <= 0L)) {
            throw new IllegalStateException("bookingRequestedTime [" + bookingRequestedTime + "] is not valid.");
        }

        // These four are optional; a missing key becomes an empty string, so none of them is null
        // after a successful read.
        pickupStreet = mainObject.optString(FIELD_NAME_pickupStreet);
        pickupSuburb = mainObject.optString(FIELD_NAME_pickupSuburb);
        vehicleRego = mainObject.optString(FIELD_NAME_vehicleRego);
        driverName = mainObject.optString(FIELD_NAME_driverName);
    }

    @Override
    public void writeObject(JSONObject mainObject) throws JSONException {

        // The method key is always written from the constant, so written output always passes the
        // method check in readObject.
        mainObject.put(FIELD_NAME_method, method);
        // A null time is dropped by put, and readObject would then reject the output because of
        // the missing key.
        mainObject.put(FIELD_NAME_requestTime, requestTime);
        mainObject.put(FIELD_NAME_expiryTime, expiryTime);
        mainObject.put(FIELD_NAME_token, token);
        mainObject.put(FIELD_NAME_phoneId, phoneId);

        // The details write their own provider name, which readObject reads back.
        if (paymentDetails != null) {
            // A fresh object keeps the details' keys nested under paymentDetails rather than mixed
            // into the top level.
            final JSONObject jsonPaymentDetails = new JSONObject();
            paymentDetails.writeObject(jsonPaymentDetails);
            mainObject.put(FIELD_NAME_paymentDetails, jsonPaymentDetails);
        }

        mainObject.put(FIELD_NAME_fleetName, fleetName);
        mainObject.put(FIELD_NAME_fleetCompanyNumber, fleetCompanyNumber);
        mainObject.put(FIELD_NAME_bookingRequestedTime, bookingRequestedTime);
        mainObject.put(FIELD_NAME_pickupStreet, pickupStreet);
        mainObject.put(FIELD_NAME_pickupSuburb, pickupSuburb);
        mainObject.put(FIELD_NAME_vehicleRego, vehicleRego);
        mainObject.put(FIELD_NAME_driverName, driverName);
    }

    @Override
    public String toString() {
        return "PServerPaymentAuthorisationRequest{" +
                "method=" + method +
                ", requestTime=" + requestTime +
                ", expiryTime=" + expiryTime +
                ", token=" + token +
                ", phoneId=" + phoneId +
                ", paymentDetails=" + paymentDetails +
                ", fleetName=" + fleetName +
                ", fleetCompanyNumber=" + fleetCompanyNumber +
                ", bookingRequestedTime=" + bookingRequestedTime +
                ", pickupStreet=" + pickupStreet +
                ", pickupSuburb=" + pickupSuburb +
                ", vehicleRego=" + vehicleRego +
                ", driverName=" + driverName +
                '}';
    }

    /**
     * Returns the same text as the method field; readObject compares the incoming method against
     * this value.
     */
    @Override
    protected String getMessageDataType() {
        return "paymentAuthorisation";
    }
}
