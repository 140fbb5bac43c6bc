/*
 * Holds the booking, fee and card-payment state of one payment and moves it to and from org.json
 * objects, with concrete providers supplied by subclasses. The constructors fill the fields fixed
 * when a booking is charged, setters record outcomes such as totals, tip, paid and refunded, and
 * isValid checks the fixed fields before use. writeObject and readObject mirror each other, keyed
 * by FieldName names, and the provider decides whether rates travel under stripeRates or
 * eWayRates. fromJSONString reads the provider name first to pick the StripePaymentDetails or
 * EWayPaymentDetails subclass and lets readObject fill it, while toJSONString goes the other way
 * through writeObject.
 */
package com.braromex.smartMove.common.ralratia.payments;

import com.braromex.smartMove.common.ralratia.json.PItem;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentDetails <T> extends PItem implements PaymentDetailsInterface<T>, JSONStringable {

	private static final String CLASS_NAME = PaymentDetails.class.getName();
	/**
	 * Used at INFO to dump every object read or written and at WARNING for parse fallbacks and
	 * failures; each call checks isLoggable first, so the string concatenation is skipped when
	 * that level is off.
	 */
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Set by a constructor or readObject; readObject replaces a missing or unknown name with
	 * Stripe, and writeObject calls name() on it and switches on it, so it must be non-null before
	 * writing.
	 */
	private PaymentProviderName paymentProvider = null;
	/**
	 * isValid accepts only exactly two characters; readObject stores "" when the key is absent,
	 * which fails that check.
	 */
	private String paymentProviderPlatformCode = null;		// two character platform code
	/**
	 * isValid requires this and the next three ids to be positive, so the default 0 marks an id
	 * that was never set.
	 */
	private int productionServerId = 0;
	private int fleetId = 0;
	private int bookingId = 0;
	private int vehicleId = 0;
	/**
	 * isValid parses each of these three strings with BigDecimal and requires it non-empty,
	 * parseable and non-negative: "2.9" and "0" pass, "-0.5" and "abc" fail.
	 */
	private String requestedFeePercent = null;				// BigDecimal String
	private String maxFeePercent = null;					// BigDecimal String
	private String taxRate = null;							// a tax rate for this payment, BigDecimal String
	/**
	 * Card rate table searched by country and brand in getCardTypeFeePercent and
	 * getTransactionFee; the copy constructor shares this reference, so both objects see the same
	 * table.
	 */
	private PaymentProviderRates paymentProviderRates = null;
	/**
	 * isValid accepts zero but not a negative fare.
	 */
	private int amountFare = 0;								// i.e. the base fare
	private String currency = null;							// the applicable currency
	private String description = "";						// A description of the booking
	private String statementDescriptor = "";				// The short descriptor of the booking
	/**
	 * Unchecked is also the value readObject falls back to when the key is absent or unparseable.
	 */
	private AuthorisationType authorisation = AuthorisationType.Unchecked;
	private int amountTip = 0;								// the amount of the tip

	/**
	 * "Unknown" holds only for objects that were never read from JSON; readObject stores "" when
	 * the key is absent.
	 */
	private String processingStatus = "Unknown";
	private boolean test = false;
	private String last4 = null;
	private String brand = null;							// e.g. "Visa" for a Visa payment card 
	private String country = null;							// the country these payment related details apply to
	private String email = null;							// The email address used for payment
	
	/**
	 * No constructor sets these three; they come from setters or readObject, are ignored by
	 * equalsFixedFields, and are included in equals and hashCode.
	 */
	private int amountTotal = 0;							// The total amount paid
	private int feeTotal = 0;								// The transaction fee
	private int fareAdjustment = 0;							// Any adjustments to the amountFare if required
	
	private boolean paid = false;
	private boolean refunded = false;
	/**
	 * 0 means not set; readObject also defaults to 0 when the key is absent.
	 */
	private long dateCreated = 0;

	/**
	 * Copies every field one to one; object references such as paymentProviderRates are shared
	 * rather than duplicated, so changing that rate table through either object affects both.
	 */
	protected PaymentDetails(PaymentDetails<T> paymentDetails) {
		super();
		this.paymentProvider 	= paymentDetails.paymentProvider;
		this.paymentProviderPlatformCode = paymentDetails.paymentProviderPlatformCode;
		this.productionServerId	= paymentDetails.productionServerId;
		this.fleetId = paymentDetails.fleetId;
		this.bookingId = paymentDetails.bookingId;
		this.vehicleId = paymentDetails.vehicleId;
		this.requestedFeePercent = paymentDetails.requestedFeePercent;
		this.maxFeePercent = paymentDetails.maxFeePercent;
		this.taxRate = paymentDetails.taxRate;
		this.paymentProviderRates = paymentDetails.paymentProviderRates;
		this.amountFare = paymentDetails.amountFare;
		this.currency 	= paymentDetails.currency;
		this.test 		= paymentDetails.test;
		this.last4 		= paymentDetails.last4;
		this.brand 		= paymentDetails.brand;
		this.country 	= paymentDetails.country;
		this.description = paymentDetails.description;
		this.statementDescriptor = paymentDetails.statementDescriptor;
		this.email = paymentDetails.email;
		
		this.authorisation = paymentDetails.authorisation;
		this.amountTip = paymentDetails.amountTip;
		this.processingStatus = paymentDetails.processingStatus;
		this.amountTotal = paymentDetails.amountTotal;
		this.feeTotal = paymentDetails.feeTotal;
		this.fareAdjustment = paymentDetails.fareAdjustment;
		this.paid = paymentDetails.paid;
		this.refunded = paymentDetails.refunded;
		this.dateCreated = paymentDetails.dateCreated;
		
		// Self-check after copying: a mismatch only logs a warning with a new Throwable so the log
		// shows the calling stack; the copy is still returned as built.
		if (!this.equals(paymentDetails) && LOGGER.isLoggable(Level.WARNING)) {
			LOGGER.log(Level.WARNING, "#### objects are not equal new [" + this + "] != original [" + paymentDetails + "] ####", new Throwable("Stack trace"));
		}
	}
	
	/**
	 * All other fields keep their defaults, so isValid returns false for such an object until the
	 * ids, rates and strings are filled by readObject or setters.
	 */
	protected PaymentDetails(PaymentProviderName paymentProvider) {
		super();
		this.paymentProvider = paymentProvider;
	}

	/**
	 * Sets the fields that equalsFixedFields compares, except test; outcome fields such as totals,
	 * tip and paid stay at their defaults.
	 */
	protected PaymentDetails(
			PaymentProviderName paymentProvider, 
			String paymentProviderPlatformCode,
			int productionServerId, 
			int fleetId, 
			int bookingId, 
			int vehicleId,
			String requestedFeePercent,
			String maxFeePercent, 
			String taxRate, 
			PaymentProviderRates paymentProviderRates, 
			int amountFare, 
			String currency,
			String description, 
			String statementDescriptor) {
		super();
		this.paymentProvider = paymentProvider;
		this.paymentProviderPlatformCode = paymentProviderPlatformCode;
		this.productionServerId = productionServerId;
		this.fleetId = fleetId;
		this.bookingId = bookingId;
		this.vehicleId = vehicleId;
		this.requestedFeePercent = requestedFeePercent;
		this.maxFeePercent = maxFeePercent;
		this.taxRate = taxRate;
		this.paymentProviderRates = paymentProviderRates;
		this.amountFare = amountFare;
		this.currency = currency;
		this.description = description;
		this.statementDescriptor = statementDescriptor;
	}

	/**
	 * Checks the fixed fields in declaration order and returns false at the first failure;
	 * paymentProvider, test and the outcome fields are not checked, so an object with amountFare 0
	 * and every other fixed field set passes.
	 */
	@Override
	public boolean isValid() {
		if ((paymentProviderPlatformCode == null) || (paymentProviderPlatformCode.length() != 2)) {
			return false;
		}
		if (productionServerId <= 0) {
			return false;
		}
		if (fleetId <= 0) {
			return false;
		}
		if (bookingId <= 0) {
			return false;
		}
		if (vehicleId <= 0) {
			return false;
		}
		if (requestedFeePercent == null || requestedFeePercent.isEmpty()) {
			return false;
		}
		// BigDecimal throws NumberFormatException on text such as "abc", which the catch-all turns
		// into false; the sign is tested through doubleValue, so "0.00" counts as non-negative.
		try {
			BigDecimal percent = new BigDecimal(requestedFeePercent);
			if (percent.doubleValue() < 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		if (maxFeePercent == null || maxFeePercent.isEmpty()) {
			return false;
		}
		try {
			BigDecimal percent = new BigDecimal(maxFeePercent);
			if (percent.doubleValue() < 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		if (taxRate == null || taxRate.isEmpty()) {
			return false;
		}
		try {
			BigDecimal percent = new BigDecimal(taxRate);
			if (percent.doubleValue() < 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// Only presence is required here, so an empty rate table passes.
		if (paymentProviderRates == null) {
			return false;
		}
		if (amountFare < 0) {
			return false;
		}
		if (currency == null || currency.isEmpty()) {
			return false;
		}
		if (description == null || description.isEmpty()) {
			return false;
		}
		if (statementDescriptor == null || statementDescriptor.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the booking setup fields plus test while ignoring outcome fields such as tip,
	 * totals, paid and refunded, so two snapshots of one charge at different stages still match;
	 * unlike equals it does not compare runtime classes.
	 */
	public boolean equalsFixedFields(PaymentDetails<T> paymentDetails) {
		if (paymentDetails == null) {
			return false;
		}
		
		if (paymentDetails == this) {
			return true;
		}
		
		if (!getEquals(paymentProvider, paymentDetails.paymentProvider)) {
			return false;
		}
		if (!getEquals(paymentProviderPlatformCode, paymentDetails.paymentProviderPlatformCode)) {
			return false;
		}
		if (productionServerId != paymentDetails.productionServerId) {
			return false;
		}
		if (fleetId != paymentDetails.fleetId) {
			return false;
		}
		if (bookingId != paymentDetails.bookingId) {
			return false;
		}
		if (vehicleId != paymentDetails.vehicleId) {
			return false;
		}
		if (!getEquals(requestedFeePercent, paymentDetails.requestedFeePercent)) {
			return false;
		}
		if (!getEquals(maxFeePercent, paymentDetails.maxFeePercent)) {
			return false;
		}
		if (!getEquals(taxRate, paymentDetails.taxRate)) {
			return false;
		}
		if (!getEquals(paymentProviderRates, paymentDetails.paymentProviderRates)) {
			return false;
		}
		if (amountFare != paymentDetails.amountFare) {
			return false;
		}

		if (!getEquals(currency, paymentDetails.currency)) {
			return false;
		}
		if (test != paymentDetails.test) {
			return false;
		}

		if (!getEquals(description, paymentDetails.description)) {
			return false;
		}
		if (!getEquals(statementDescriptor, paymentDetails.statementDescriptor)) {
			return false;
		}
		return true;
	}

	/**
	 * Folds in exactly the fields equals compares, so equal objects hash equally; int overflow
	 * simply wraps. Starting from 7 with a null paymentProvider, the first step gives 19 * 7 + 0 =
	 * 133.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 19 * hash + getHashCode(paymentProvider);
		hash = 19 * hash + getHashCode(paymentProviderPlatformCode);
		hash = 19 * hash + productionServerId;
		hash = 19 * hash + fleetId;
		hash = 19 * hash + bookingId;
		hash = 19 * hash + vehicleId;
		hash = 19 * hash + getHashCode(requestedFeePercent);
		hash = 19 * hash + getHashCode(maxFeePercent);
		hash = 19 * hash + getHashCode(taxRate);
		hash = 19 * hash + getHashCode(paymentProviderRates);
		hash = 19 * hash + amountFare;
		hash = 19 * hash + getHashCode(currency);
		hash = 19 * hash + (test ? 1 : 0);
		hash = 19 * hash + getHashCode(description);
		hash = 19 * hash + getHashCode(statementDescriptor);

		hash = 19 * hash + getHashCode(authorisation);
		hash = 19 * hash + amountTip;

		hash = 19 * hash + getHashCode(processingStatus);
		hash = 19 * hash + getHashCode(last4);
		hash = 19 * hash + getHashCode(brand);
		hash = 19 * hash + getHashCode(country);
		hash = 19 * hash + getHashCode(email);
		
		hash = 19 * hash + amountTotal; 
		hash = 19 * hash + feeTotal; 
		hash = 19 * hash + fareAdjustment; 

		hash = 19 * hash + (paid ? 1 : 0);
		hash = 19 * hash + (refunded ? 1 : 0);
		// Folds the 64-bit value into 32 bits by xoring its high and low halves; for dateCreated 5
		// the high half is 0 and the result is 5.
		hash = 19 * hash + (int) (dateCreated ^ (dateCreated >>> 32));
		return hash;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		// Exact runtime-class match, so an object of one subclass never equals an object of
		// another subclass even when every field matches.
		if (getClass() != o.getClass()) {
			return false;
		}

		@SuppressWarnings("unchecked")
		PaymentDetails<T> obj = (PaymentDetails<T>) o;
		
		if (!getEquals(paymentProvider, obj.paymentProvider)) {
			return false;
		}
		if (!getEquals(paymentProviderPlatformCode, obj.paymentProviderPlatformCode)) {
			return false;
		}
		if (productionServerId != obj.productionServerId) {
			return false;
		}
		if (fleetId != obj.fleetId) {
			return false;
		}
		if (bookingId != obj.bookingId) {
			return false;
		}
		if (vehicleId != obj.vehicleId) {
			return false;
		}

		if (!getEquals(requestedFeePercent, obj.requestedFeePercent)) {
			return false;
		}
		if (!getEquals(maxFeePercent, obj.maxFeePercent)) {
			return false;
		}
		if (!getEquals(taxRate, obj.taxRate)) {
			return false;
		}
		if (!getEquals(paymentProviderRates, obj.paymentProviderRates)) {
			return false;
		}
		if (amountFare != obj.amountFare) {
			return false;
		}
		
		if (!getEquals(currency, obj.currency)) {
			return false;
		}
		if (test != obj.test) {
			return false;
		}
		if (!getEquals(description, obj.description)) {
			return false;
		}
		if (!getEquals(statementDescriptor, obj.statementDescriptor)) {
			return false;
		}

		// Compared by reference with != rather than through getEquals.
		if (authorisation != obj.authorisation) {
			return false;
		}
		if (amountTip != obj.amountTip) {
			return false;
		}

		if (!getEquals(processingStatus, obj.processingStatus)) {
			return false;
		}
		if (!getEquals(last4, obj.last4)) {
			return false;
		}
		if (!getEquals(email, obj.email)) {
			return false;
		}
		if (!getEquals(brand, obj.brand)) {
			return false;
		}
		if (!getEquals(country, obj.country)) {
			return false;
		}
		
		if (amountTotal != obj.amountTotal) {
			return false;
		}
		if (feeTotal != obj.feeTotal) {
			return false;
		}
		if (fareAdjustment != obj.fareAdjustment) {
			return false;
		}

		if (paid != obj.paid) {
			return false;
		}
		if (refunded != obj.refunded) {
			return false;
		}
		if (dateCreated != obj.dateCreated) {
			return false;
		}
		return true;
	}

	/**
	 * Null contributes 0 so optional fields can be hashed without a null check at each call.
	 */
	public static int getHashCode(Object o) {
		return (o == null ? 0 : o.hashCode());
	}

	/**
	 * Null equals only null; otherwise the result comes from x.equals(y).
	 */
	public static boolean getEquals(Object x, Object y) {
		return (x == null ? y == null : x.equals(y));
	}
	
	///// From JSONObject Methods /////

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		
		// Fields are assigned one by one, so when getInt, getString or getJSONObject throws
		// JSONException for a missing or mistyped required key, the fields before it are already
		// overwritten and those after it keep their old values.
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.log(Level.INFO, "JSON Object: [" + jsonObject.toString(3) + "].");
		}

		// optString yields "" for an absent key, so the empty test does the work; an absent or
		// unrecognised name becomes Stripe, and the rate key chosen below follows from that.
		String paymentProviderString = jsonObject.optString(FieldName.paymentProvider.name());
		if ((paymentProviderString != null) && !paymentProviderString.isEmpty()) {
			try {
				paymentProvider = PaymentProviderName.valueOf(paymentProviderString);
			} catch (Exception e) {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(
							Level.WARNING,
							"Could not parse paymentProviderString [" + paymentProviderString
									+ "] to PaymentProviderName - using " + PaymentProviderName.Stripe.name());
				}
				paymentProvider = PaymentProviderName.Stripe;
			}
		} else {
			paymentProvider = PaymentProviderName.Stripe;
		}

		// Absent key gives "", not null.
		paymentProviderPlatformCode = jsonObject.optString(FieldName.paymentProviderPlatformCode.name());
		
		productionServerId = jsonObject.getInt(FieldName.productionServerId.name());
		fleetId = jsonObject.getInt(FieldName.fleetId.name());
		bookingId = jsonObject.getInt(FieldName.bookingId.name());
		vehicleId = jsonObject.getInt(FieldName.vehicleId.name());

		requestedFeePercent = jsonObject.getString(FieldName.requestedFeePercent.name());
		maxFeePercent = jsonObject.getString(FieldName.maxFeePercent.name());
		taxRate = jsonObject.getString(FieldName.taxRate.name());

		// A fresh table replaces the old one on every read; the nested key matches the one
		// writeObject uses for the same provider, and getJSONObject throws when it is missing, so
		// rates are required for Stripe and eWay. Any other provider leaves the table empty.
		paymentProviderRates = new PaymentProviderRates();
		JSONObject paymentProviderRatesJSONObject = null;
		switch (paymentProvider) {
			case Stripe:
				paymentProviderRatesJSONObject = jsonObject.getJSONObject(FieldName.stripeRates.name());
				break;
			case eWay:
				paymentProviderRatesJSONObject = jsonObject.getJSONObject(FieldName.eWayRates.name());
				break;
			default:
				break;
		}
		if (paymentProviderRatesJSONObject != null) {
			paymentProviderRates.readObject(paymentProviderRatesJSONObject);
		}
		
		amountFare = jsonObject.getInt(FieldName.amountFare.name());
		currency = jsonObject.getString(FieldName.currency.name());
		
		description = jsonObject.getString(FieldName.description.name());
		statementDescriptor = jsonObject.getString(FieldName.statementDescriptor.name());

		// These keys are optional: absent ones give false, "" or 0, so a null string omitted by
		// writeObject reads back as "" rather than null.
		test = jsonObject.optBoolean(FieldName.test.name());
		last4 = jsonObject.optString(FieldName.last4.name());
		brand = jsonObject.optString(FieldName.brand.name());
		country = jsonObject.optString(FieldName.country.name());
		email = jsonObject.optString(FieldName.email.name());

		// Same fallback pattern as the provider name, but defaulting to Unchecked.
		String authorisationString = jsonObject.optString(FieldName.authorisation.name());
		if ((authorisationString != null) && !authorisationString.isEmpty()) {
			try {
				authorisation = AuthorisationType.valueOf(authorisationString);
			} catch (Exception e) {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(
							Level.WARNING,
							"Could not parse authorisationString [" + authorisationString
									+ "] to AuthorisationType - using "+AuthorisationType.Unchecked.name());
				}
				authorisation = AuthorisationType.Unchecked;
			}
		} else {
			authorisation = AuthorisationType.Unchecked;	
		}
		amountTip = jsonObject.optInt(FieldName.amountTip.name());
		// Absent key gives "" rather than the field's initial "Unknown".
		processingStatus = jsonObject.optString(FieldName.processingStatus.name());

		amountTotal = jsonObject.optInt(FieldName.amountTotal.name());
		feeTotal = jsonObject.optInt(FieldName.feeTotal.name());
		fareAdjustment = jsonObject.optInt(FieldName.fareAdjustment.name());
		
		paid = jsonObject.optBoolean(FieldName.paid.name());
		refunded = jsonObject.optBoolean(FieldName.refunded.name());

		// Explicit default 0, matching the field's unset value.
		dateCreated = jsonObject.optLong(FieldName.dateCreated.name(), 0);
	}
	
	/**
	 * Writes every field under its FieldName key; paymentProvider and paymentProviderRates must be
	 * non-null because name() and writeObject are called on them directly. Keys that readObject
	 * requires are written with put, the rest mostly with putOpt.
	 */
	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.log(Level.INFO, "Writing JSON Object: [" + toString() + "].");
		}

		// Note, putOpt does not put the value if null
		jsonObject.putOpt(FieldName.paymentProvider.name(), paymentProvider.name());
		// A null platform code leaves the key out, which readObject then reads as "".
		jsonObject.putOpt(FieldName.paymentProviderPlatformCode.name(), paymentProviderPlatformCode);

		jsonObject.put(FieldName.productionServerId.name(), productionServerId);
		jsonObject.put(FieldName.fleetId.name(), fleetId);
		jsonObject.put(FieldName.bookingId.name(), bookingId);
		jsonObject.put(FieldName.vehicleId.name(), vehicleId);
		jsonObject.put(FieldName.requestedFeePercent.name(), requestedFeePercent);
		jsonObject.put(FieldName.maxFeePercent.name(), maxFeePercent);
		jsonObject.put(FieldName.taxRate.name(), taxRate);
		
		// Rates are serialised into a nested object and stored under the key matching the
		// provider; for any other provider the nested object is built but not stored.
		JSONObject paymentProviderRatesJSONObject = new JSONObject();
		paymentProviderRates.writeObject(paymentProviderRatesJSONObject);
		switch (paymentProvider) {
			case Stripe:
				jsonObject.put(FieldName.stripeRates.name(), paymentProviderRatesJSONObject);
				break;
			case eWay:
				jsonObject.put(FieldName.eWayRates.name(), paymentProviderRatesJSONObject);
				break;
			default:
				break;
		}
		jsonObject.put(FieldName.amountFare.name(), amountFare);
		jsonObject.put(FieldName.currency.name(), currency);
		jsonObject.put(FieldName.description.name(), description);
		jsonObject.put(FieldName.statementDescriptor.name(), statementDescriptor);
		// The boxed primitives are never null, so putOpt always writes these keys; only the string
		// fields can be left out.
		jsonObject.putOpt(FieldName.test.name(), test);
		jsonObject.putOpt(FieldName.last4.name(), last4);
		jsonObject.putOpt(FieldName.brand.name(), brand);
		jsonObject.putOpt(FieldName.country.name(), country);
		// The null checks keep the key absent, which readObject turns into "" for email and
		// processingStatus and into Unchecked for authorisation.
		if (email != null) {
			jsonObject.putOpt(FieldName.email.name(), email);
		}
		if (authorisation != null) {
			jsonObject.putOpt(FieldName.authorisation.name(), authorisation.name());
		}
		jsonObject.putOpt(FieldName.amountTip.name(), amountTip);
		if (processingStatus != null) {
			jsonObject.putOpt(FieldName.processingStatus.name(), processingStatus);
		}
		
		jsonObject.putOpt(FieldName.amountTotal.name(), amountTotal);
		jsonObject.putOpt(FieldName.feeTotal.name(), feeTotal);
		jsonObject.putOpt(FieldName.fareAdjustment.name(), fareAdjustment);
		
		// Always written, even when false or 0.
		jsonObject.put(FieldName.paid.name(), paid);
		jsonObject.put(FieldName.refunded.name(), refunded);
		jsonObject.put(FieldName.dateCreated.name(), dateCreated);
	}

	@Override
	public PaymentProviderName getPaymentProvider() {
		return paymentProvider;
	}

	@Override
	public String getPaymentProviderPlatformCode() {
		return paymentProviderPlatformCode;
	}
	
	@Override
	public int getProductionServerId() {
		return productionServerId;
	}
	
	@Override
	public int getFleetId() {
		return fleetId;
	}
	
	@Override
	public int getBookingId() {
		return bookingId;
	}

	@Override
	public int getVehicleId() {
		return vehicleId;
	}

	@Override
	public String getRequestedFeePercent() {
		return requestedFeePercent;
	}

	/**
	 * Changes a fixed field, so the new value affects isValid, equalsFixedFields, equals and
	 * hashCode.
	 */
	public void setRequestedFeePercent(String requestedFeePercent) {
		this.requestedFeePercent = requestedFeePercent;
	}
	
	@Override
	public String getMaxFeePercent() {
		return maxFeePercent;
	}

	@Override
	public String getTaxRate() {
		return taxRate;
	}
	
	/**
	 * Returns the fee percent for the specified card type and country (if available)
	 * I.e. the PaymentDetails object must be initialised for the country and brand first.
	 * @return the fee percent for the specified card type and country (if available)
	 */
	@Override
	public String getCardTypeFeePercent() {
		// Empty strings count as unset, so an absent country or brand read back as "" also yields
		// null; setCountry and setBrand must be called with real values first.
		if (paymentProviderRates != null && country != null && !country.isEmpty() && brand != null && !brand.isEmpty()) {
			PaymentProviderRate paymentProviderRate = paymentProviderRates.getPaymentProviderRate(country, brand);
			if (paymentProviderRate != null) {
				return paymentProviderRate.getPercent();
			}
		}
		return null;
	}

	/**
	 * Returns the transaction fee for the specified card type and country (if available)
	 * I.e. the PaymentDetails object must be initialised for the country and brand first.
	 * @return the transaction fee for the specified card type and country (if available)
	 */
	@Override
	public int getTransactionFee() {
		// Every fallback returns 0, so a missing rate cannot be told apart from a rate whose
		// transaction fee is 0.
		if (paymentProviderRates != null && country != null && !country.isEmpty() && brand != null && !brand.isEmpty()) {
			PaymentProviderRate paymentProviderRate = paymentProviderRates.getPaymentProviderRate(country, brand);
			if (paymentProviderRate != null) {
				return paymentProviderRate.getTransactionFee();
			}
		}
		return 0;
	}
	
	@Override
	public PaymentProviderRates getPaymentProviderRates() {
		return paymentProviderRates;
	}

	@Override
	public int getAmountFare() {
		return amountFare;
	}
	
	/**
	 * Changes a fixed field, so equalsFixedFields, equals and hashCode change with it; isValid
	 * still rejects a negative value.
	 */
	public void setAmountFare(int amountFare) {
		this.amountFare = amountFare;
	}
	
	@Override
	public String getCurrency() {
		return currency;
	}

	@Override
	public String getLast4() {
		return last4;
	}

	@Override
	public void setLast4(String last4) {
		this.last4 = last4;
	}
	
	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}
	
	@Override
	public boolean isTest() {
		return test;
	}
	
	@Override
	public void setTest(boolean test) {
		this.test = test;
	}
	
	@Override
	public String getBrand() {
		return brand;
	}

	@Override
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	@Override
	public String getCountry() {
		return country;
	}
	
	@Override
	public void setCountry(String country) {
		this.country = country;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getStatementDescriptor() {
		return statementDescriptor;
	}
	
	@Override
	public AuthorisationType getAuthorisation() {
		return authorisation;
	}

	@Override
	public void setAuthorisation(AuthorisationType authorisation) {
		this.authorisation = authorisation;
	}

	@Override
	public int getAmountTip() {
		return amountTip;
	}
	
	@Override
	public void setAmountTip(int amountTip) {
		this.amountTip = amountTip;
	}

	@Override
	public int getAmountTotal() {
		return amountTotal;
	}

	@Override
	public void setAmountTotal(int amountTotal) {
		this.amountTotal = amountTotal;
	}

	@Override
	public int getFeeTotal() {
		return feeTotal;
	}

	@Override
	public void setFeeTotal(int feeTotal) {
		this.feeTotal = feeTotal;
	}

	@Override
	public int getFareAdjustment() {
		return fareAdjustment;
	}

	@Override
	public void setFareAdjustment(int fareAdjustment) {
		this.fareAdjustment = fareAdjustment;
	}

	@Override
	public boolean isPaid() {
		return paid;
	}

	@Override
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public boolean isRefunded() {
		return refunded;
	}
	
	@Override
	public void setRefunded(boolean refunded) {
		this.refunded = refunded;
	}

	@Override
	public long getDateCreated() {
		return dateCreated;
	}
	
	@Override
	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	@Override
	public String getProcessingStatus() {
		return processingStatus;
	}
	
	@Override
	public void setProcessingStatus(String processingStatus) {
		this.processingStatus = processingStatus;
	}
	
	/**
	 * Used in the warnings and INFO logs of the copy constructor, writeObject and toJSONString;
	 * the rate table is labelled stripeRates whatever the provider.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("PaymentDetails{");
		s.append("paymentProvider=").append(paymentProvider);
		s.append(", paymentProviderPlatformCode=").append(paymentProviderPlatformCode);
		s.append(", productionServerId=").append(productionServerId);
		s.append(", fleetId=").append(fleetId);
		s.append(", bookingId=").append(bookingId);
		s.append(", vehicleId=").append(vehicleId);
		s.append(", requestedFeePercent=").append(requestedFeePercent);
		s.append(", maxFeePercent=").append(maxFeePercent);
		s.append(", taxRate=").append(taxRate);
		s.append(", stripeRates=").append(paymentProviderRates);
		s.append(", currency=").append(currency);
		s.append(", isTest=").append(test);
		s.append(", last4=").append(last4);
		s.append(", brand=").append(brand);
		s.append(", email=").append(email);
		s.append(", country=").append(country);
		s.append(", description=").append(description);
		s.append(", statement_descriptor=").append(statementDescriptor);
		s.append(", authorisation=").append(authorisation);
		
		s.append(", amount_total=").append(amountTotal);
		s.append(", amount_fare=").append(amountFare);
		s.append(", amount_tip=").append(amountTip);
		s.append(", fee_total=").append(feeTotal);
		s.append(", fareAdjustment=").append(fareAdjustment);

		s.append(", processingStatus=").append(processingStatus);
	
		s.append(", paid=").append(paid);
		s.append(", refunded=").append(refunded);

		s.append(", dateCreated=").append(dateCreated);
		
		return s.toString();
	}

	//////// JSONStringable METHODS ////////

	@Override
	public String toJSONString() {
		// Compact single-line form.
		return toJSONString(false);
	}
	
	@Override
	public String toJSONString(boolean pretty) {
		// Any exception from writeObject, including a NullPointerException for an unset provider
		// or rate table, is logged and turned into a null return, so callers must check for null.
		try {
			JSONObject jsonObject = new JSONObject();
			writeObject(jsonObject);
			if (pretty) {
				return jsonObject.toString(3);
			} else {
				return jsonObject.toString();
			}
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to write [" + toString() + "] as JSON String", e);
			}
		}
		return null;
	}
	
	/**
	 * Matches the provider name exactly and case-sensitively; unlike readObject it does not
	 * default to Stripe, so a missing or unknown name, malformed JSON or a missing required key
	 * each give a logged warning and a null result.
	 */
	public static PaymentDetails fromJSONString(String jsonString) {
		PaymentDetails paymentDetails = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String paymentProviderString = jsonObject.optString(FieldName.paymentProvider.name());
			if (PaymentProviderName.Stripe.name().equals(paymentProviderString)) {
				StripePaymentDetails stripePaymentDetails = new StripePaymentDetails();
				stripePaymentDetails.readObject(jsonObject);
				paymentDetails = stripePaymentDetails;
			} else if (PaymentProviderName.eWay.name().equals(paymentProviderString)) {
				EWayPaymentDetails eWayPaymentDetails = new EWayPaymentDetails();
				eWayPaymentDetails.readObject(jsonObject);
				paymentDetails = eWayPaymentDetails;
			} else {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "Unknown paymentProvider [" + paymentProviderString
							+ "] when trying to read JSON String [" + jsonString + "] as PaymentDetails");
				}
			}
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.log(Level.WARNING, "Unable to read JSON String [" + jsonString + "] as PaymentDetails", e);
			}
		}
		return paymentDetails;
	}

}
