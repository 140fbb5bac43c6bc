/*
 * Maps the reply to a payment authorisation onto JSON: request and expiry times, provider-specific
 * payment details, and fleet, pickup, vehicle and driver text for the booking. readObject reads
 * every field whatever the header status and rejects missing or non-positive requestTime,
 * expiryTime and bookingRequestedTime. It picks a PaymentDetails subclass from the top-level
 * paymentProvider key, then parses that subclass from the nested paymentDetails object.
 * writeObject lets PResponse write the header and then emits each field, with the payment details
 * nested under their own key.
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

public class PPaymentAuthorisationResponse extends PResponse {

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////////////////////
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

    /**
     * The logger is named after this class and is used only for the warning about an unparsable
     * provider name.
     */
    private static final String CLASS_NAME = PPaymentAuthorisationResponse.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * The times are boxed Longs so that null can mark a value not yet read or set.
     */
    private Long requestTime;
    private Long expiryTime;
    private PaymentDetails paymentDetails;
    private String fleetName;
    private String fleetCompanyNumber;
    private Long bookingRequestedTime;
    private String pickupStreet;
    private String pickupSuburb;
    private String vehicleRego;
    private String driverName;

   

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////////////////
    public PPaymentAuthorisationResponse() {
        super();
        this.requestTime = null;
        this.expiryTime = null;
        this.paymentDetails = null;
        this.fleetName = null;
        this.fleetCompanyNumber = null;
        this.bookingRequestedTime = null;
        this.pickupStreet = null;
        this.pickupSuburb = null;
        this.vehicleRego = null;
        this.driverName = null;
        // Tags the header so it identifies this reply as a payment authorisation.
        header.setResponseType(PAYMENT_AUTHORISATION);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Bean Methods
    // ///////////////////////////////////////////////////////////////////////////////////////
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

 




    // ///////////////////////////////////////////////////////////////////////////////////////
    // Instance Methods - Json Support
    // ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void readObject(JSONObject jo) throws JSONException {
        super.readObject(jo);

        // getLong throws JSONException when the key is missing or not numeric, and the check below
        // rejects zero or negative values, so a requestTime of 0 ends the read with an
        // IllegalStateException.
        requestTime = jo.getLong(FIELD_NAME_requestTime);
        if (requestTime == null || requestTime <= 0) {
            throw new IllegalStateException("RequestTime [" + this.requestTime + "] is not valid.");
        }

        // Expiry time follows the same rule and is checked only after requestTime has been
        // assigned.
        expiryTime = jo.getLong(FIELD_NAME_expiryTime);
        if (expiryTime == null || expiryTime <= 0) {
            throw new IllegalStateException("ExpiryTime [" + this.expiryTime + "] is not valid.");
        }

        // Payment details are optional; when the key is absent or not an object, paymentDetails
        // keeps its previous value, which is null on a new instance.
        JSONObject payDetails = jo.optJSONObject(FIELD_NAME_paymentDetails);

        if (payDetails != null) {
            
            // The provider name is read from the outer object; unknown or missing names fall back to Stripe.
            String paymentProviderString = jo.optString(PaymentDetailsInterface.FieldName.paymentProvider.name());
            // Any non-empty provider string goes through Enum.valueOf, which needs an exact,
            // case-sensitive constant name, so a value such as stripe or EWAY fails to parse and
            // takes the Stripe path after a warning.
            if (paymentProviderString != null && !paymentProviderString.isEmpty()) {
                PaymentProviderName paymentProviderName = null;
                try {
                    // Enum.valueOf reports an unknown name with IllegalArgumentException; the
                    // broad catch absorbs it and leaves paymentProviderName null.
                    paymentProviderName = Enum.valueOf(PaymentProviderName.class, paymentProviderString);
                } catch (Exception e) {
                    // The level check avoids building the warning text when WARNING is not being
                    // logged.
                    if (LOGGER.isLoggable(Level.WARNING)) {
                        LOGGER.log(Level.WARNING, "Could not parse paymentProviderString ["
                                + paymentProviderString + "] to PaymentProviderName - using "
                                + PaymentProviderName.Stripe.name());
                    }
                }
                // Stripe is chosen both for a failed parse (null) and for an explicit Stripe; a
                // provider that parses but is neither Stripe nor eWay matches no branch and leaves
                // paymentDetails unchanged.
                if (paymentProviderName == null || paymentProviderName.equals(PaymentProviderName.Stripe)) {
                    PaymentDetails pdets = new StripePaymentDetails();
                    // Each details object parses the nested paymentDetails object, not the outer
                    // one that held the provider name.
                    pdets.readObject(payDetails);
                    paymentDetails = pdets;
                } else if (paymentProviderName.equals(PaymentProviderName.eWay)) {
                    EWayPaymentDetails edets = new EWayPaymentDetails();
                    edets.readObject(payDetails);
                    paymentDetails = edets;
                }
            } else {
                PaymentDetails pdets = new StripePaymentDetails();
                pdets.readObject(payDetails);
                paymentDetails = pdets;
            }
        }

        // The text fields use optString, so a missing key never throws; the field gets optString's
        // default value instead.
        fleetName = jo.optString(FIELD_NAME_fleetName);

        fleetCompanyNumber = jo.optString(FIELD_NAME_fleetCompanyNumber);

        // bookingRequestedTime is checked only after the payment details and fleet strings have
        // been assigned, so a throw here leaves the object partly updated.
        bookingRequestedTime = jo.getLong(FIELD_NAME_bookingRequestedTime);
        if (bookingRequestedTime == null || bookingRequestedTime <= 0) {
            throw new IllegalStateException("bookingRequestedTime [" + this.bookingRequestedTime
                    + "] is not valid.");
        }

        pickupStreet = jo.optString(FIELD_NAME_pickupStreet);

        pickupSuburb = jo.optString(FIELD_NAME_pickupSuburb);

        vehicleRego = jo.optString(FIELD_NAME_vehicleRego);

        driverName = jo.optString(FIELD_NAME_driverName);

    }

    @Override
    public void writeObject(JSONObject jo) throws JSONException {
        super.writeObject(jo);

        // Boxed Longs select JSONObject's Object overload of put, where a null value leaves the
        // key out, so unset times and strings are simply absent from the output.
        jo.put(FIELD_NAME_requestTime, requestTime);
        jo.put(FIELD_NAME_expiryTime, expiryTime);

        // The details go under their own key and are built by the concrete PaymentDetails
        // subclass's writeObject.
        if (this.paymentDetails != null) {
            JSONObject p = new JSONObject();
            paymentDetails.writeObject(p);
            jo.put(FIELD_NAME_paymentDetails, p);
        }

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
        // Lists every field plus the header; fields that are still null print as null.
        return "PPaymentAuthorisationResponse{" + "requestTime=" + requestTime + ", expiryTime="
                + expiryTime + ", paymentDetails=" + paymentDetails + ", fleetName=" + fleetName
                + ", fleetCompanyNumber=" + fleetCompanyNumber + ", bookingRequestedTime="
                + bookingRequestedTime + ", pickupStreet=" + pickupStreet + ", pickupSuburb="
                + pickupSuburb + ", vehicleRego=" + vehicleRego + ", driverName=" + driverName
                + ", header=" + header + '}';
    }

    
    

    @Override
    protected String getMessageDataType() {

        // Matches the type that the constructor put into the header.
        return PMessage.PAYMENT_AUTHORISATION;
    }
}
