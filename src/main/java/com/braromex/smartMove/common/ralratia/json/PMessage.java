/*
 * Adds the message-type identifiers shared by all requests and responses, plus the abstract
 * getMessageDataType that each concrete message overrides to return one of them. In the subclasses
 * shown, the constructor also writes the same constant into the header, through setRequestType for
 * requests and setResponseType for responses. As a result a message's header type and its
 * getMessageDataType agree.
 */
package com.braromex.smartMove.common.ralratia.json;

public abstract class PMessage extends PItem {
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////////////////////////////
	public static final String FLEET_LOOKUP = "fleetLookup";
	public static final String ADDRESS_COMPLETION = "addressCompletion";
	public static final String ADDRESS_LOOKUP = "addressLookup";
	public static final String AVAILABLE_VEHICLES = "availableVehicles";
	public static final String AVAILABLE_FLEETS = "availableFleets";
	public static final String NEW_BOOKING = "newBooking";
	public static final String CANCEL_BOOKING = "cancelBooking";
	public static final String UPDATE_BOOKING = "updateBooking";
	public static final String BOOKING_STATUS = "bookingStatus";
	public static final String MESSAGE_ACK = "messageAck";
	public static final String DRIVER_RATING = "driverRating";
	public static final String REQUEST_LOGS = "requestLogs";
	public static final String VEHICLE_LOCATION = "vehicleLocation";
	public static final String ATTRIBUTE_LIST = "attributeList";
	public static final String BOOKING_MESSAGE = "bookingMessage";
	public static final String NOTIFICATION_MESSAGE = "notificationMessage";
	public static final String AVAILABLE_VEHICLE_BOOLEAN = "availableVehicleBoolean";
	/**
	 * The two verification-code constants carry an SMS_ prefix in Java only; their wire strings
	 * have none.
	 */
	public static final String SMS_SEND_VERIFICATION_CODE = "sendVerificationCode";
	public static final String SMS_RECEIVED_VERIFICATION_CODE = "receivedVerificationCode";
	public static final String GET_USER_SETTINGS = "getUserSettings";
	public static final String SET_USER_SETTINGS = "setUserSettings";
	/**
	 * The Java name and the wire string differ here: GPS_LOOKUP is sent as reverseGeocode, and
	 * PGPSLookupResponse uses it.
	 */
	public static final String GPS_LOOKUP = "reverseGeocode";
	public static final String APP_SETTINGS = "appSettings";
	public static final String FARE_ESTIMATE ="fareEstimate";
	public static final String SET_CREDIT_CARD_DETAILS = "setCreditCardDetails";
	public static final String PAYMENT_AUTHORISATION = "paymentAuthorisation";
	public static final String PAYMENT_CHARGE_STATUS = "paymentChargeStatus";
	public static final String PAYMENT_AUTHORISED = "paymentAuthorised";
	public static final String SEND_TEXT_MESSAGE = "sendTextMessage";
		
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Instance Methods
	// ///////////////////////////////////////////////////////////////////////////////////////
	protected abstract String getMessageDataType();
	
}
