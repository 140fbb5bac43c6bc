/*
 * Describes one payment for a booking: a payment record type, account, subsidy and reference
 * numbers, three amounts and two flags. readObject needs "paymentType" and fills everything else
 * with org.json opt defaults. writeObject leaves out zero numbers, null strings and false flags. A
 * missing number reads back as 0 and a missing flag as false. A null string, however, comes back
 * as an empty string, which equals treats as a different value. equals and hashCode both use all
 * ten fields.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.payments.PaymentRecordType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking payment
 *
 */
public class PBookingPayment extends PItem {
	private String accountNumber, subsidyNumber, referenceNumber;
	/**
	 * The JSON key for paymentPercentTenths is "paymentPercent", and neither direction scales the
	 * value: 125 is written as 125 and read back as 125.
	 */
	private int paymentAmountCents, paymentPercentTenths, maxPaymentAmountCents, accountID;
	private PaymentRecordType type;
	private boolean liftFeeApplicable, requiresReference;

	public PBookingPayment() {
		super();
		liftFeeApplicable = false;
		requiresReference = false;
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// getInt throws JSONException when "paymentType" is absent. The number is turned into a
		// type by PaymentRecordType.getType.
		type = PaymentRecordType.getType(jsonObject.getInt("paymentType"));
		// optString yields an empty string for a missing key, so strings read from JSON are never
		// null. In a payment built in code they start as null.
		accountNumber = jsonObject.optString("accountNumber");
		subsidyNumber = jsonObject.optString("subsidyNumber");
		referenceNumber = jsonObject.optString("referenceNumber");
		accountID = jsonObject.optInt("accountID");
		paymentAmountCents = jsonObject.optInt("paymentAmountCents");
		paymentPercentTenths = jsonObject.optInt("paymentPercent");
		maxPaymentAmountCents = jsonObject.optInt("paymentMaxAmountCents");
		// optBoolean also accepts the string "true", which is the form writeObject uses for both
		// flags.
		requiresReference = jsonObject.optBoolean("requiresRef");
		liftFeeApplicable = jsonObject.optBoolean("liftFeeFlag");
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// type must be set before writing; otherwise getID is called on null and a
		// NullPointerException follows.
		jsonObject.put("paymentType", type.getID());
		if (accountNumber != null) jsonObject.put("accountNumber", accountNumber);
		if (subsidyNumber != null) jsonObject.put("subsidyNumber", subsidyNumber);
		if (referenceNumber != null) jsonObject.put("referenceNumber", referenceNumber);
		// A value of 0 is left out because readObject's optInt returns 0 for a missing key, so the
		// value still survives a round trip.
		if (accountID != 0) jsonObject.put("accountID", accountID);
		if (paymentAmountCents != 0) jsonObject.put("paymentAmountCents", paymentAmountCents);
		if (paymentPercentTenths != 0) jsonObject.put("paymentPercent", paymentPercentTenths);
		if (maxPaymentAmountCents != 0) jsonObject.put("paymentMaxAmountCents", maxPaymentAmountCents);
		// The flags are written as the string "true" rather than a JSON boolean, and only when
		// they are set.
		if (requiresReference) jsonObject.put("requiresRef", "true");
		if (liftFeeApplicable) jsonObject.put("liftFeeFlag", "true");
	}

	@Override
	public String toString() {
		return "PBookingPayment [type=" + type + ", accountNumber="
				+ accountNumber + ", accountID=" + accountID
				+ ", subsidyNumber=" + subsidyNumber + ", referenceNumber="
				+ referenceNumber + ", paymentAmountCents="
				+ paymentAmountCents + ", paymentPercentTenths="
				+ paymentPercentTenths + ", maxPaymentAmountCents="
				+ maxPaymentAmountCents
				+ ", requiresReference=" + requiresReference
				+ ", liftFeeApplicable=" + liftFeeApplicable
				+ "]";
	}

	/**
	 * Built from the same fields equals compares, so equal payments get equal hash codes. 1231 and
	 * 1237 are the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + accountID;
		result = prime * result
				+ ((accountNumber == null) ? 0 : accountNumber.hashCode());
		result = prime * result + (liftFeeApplicable ? 1231 : 1237);
		result = prime * result + maxPaymentAmountCents;
		result = prime * result + paymentAmountCents;
		result = prime * result + paymentPercentTenths;
		result = prime * result
				+ ((referenceNumber == null) ? 0 : referenceNumber.hashCode());
		result = prime * result + (requiresReference ? 1231 : 1237);
		result = prime * result
				+ ((subsidyNumber == null) ? 0 : subsidyNumber.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// PBookingPayment.
		if (getClass() != obj.getClass())
			return false;
		PBookingPayment other = (PBookingPayment) obj;
		if (accountID != other.accountID)
			return false;
		if (accountNumber == null) {
			if (other.accountNumber != null)
				return false;
		} else if (!accountNumber.equals(other.accountNumber))
			return false;
		if (liftFeeApplicable != other.liftFeeApplicable)
			return false;
		if (maxPaymentAmountCents != other.maxPaymentAmountCents)
			return false;
		if (paymentAmountCents != other.paymentAmountCents)
			return false;
		if (paymentPercentTenths != other.paymentPercentTenths)
			return false;
		if (referenceNumber == null) {
			if (other.referenceNumber != null)
				return false;
		} else if (!referenceNumber.equals(other.referenceNumber))
			return false;
		if (requiresReference != other.requiresReference)
			return false;
		if (subsidyNumber == null) {
			if (other.subsidyNumber != null)
				return false;
		} else if (!subsidyNumber.equals(other.subsidyNumber))
			return false;
		// type is compared with !=, so only the very same instance counts as a match.
		if (type != other.type)
			return false;
		return true;
	}

	public PaymentRecordType getType() {
		return type;
	}

	public void setType(PaymentRecordType type) {
		this.type = type;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getSubsidyNumber() {
		return subsidyNumber;
	}

	public void setSubsidyNumber(String subsidyNumber) {
		this.subsidyNumber = subsidyNumber;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public int getPaymentAmountCents() {
		return paymentAmountCents;
	}

	public void setPaymentAmountCents(int paymentAmountCents) {
		this.paymentAmountCents = paymentAmountCents;
	}

	public int getPaymentPercentTenths() {
		return paymentPercentTenths;
	}

	public void setPaymentPercentTenths(int paymentPercentTenths) {
		this.paymentPercentTenths = paymentPercentTenths;
	}

	public int getMaxPaymentAmountCents() {
		return maxPaymentAmountCents;
	}

	public void setMaxPaymentAmountCents(int maxPaymentAmountCents) {
		this.maxPaymentAmountCents = maxPaymentAmountCents;
	}

	public boolean isRequiresReference() {
		return requiresReference;
	}

	public void setRequiresReference(boolean requiresReference) {
		this.requiresReference = requiresReference;
	}

	public boolean isLiftFeeApplicable() {
		return liftFeeApplicable;
	}

	public void setLiftFeeApplicable(boolean liftFeeApplicable) {
		this.liftFeeApplicable = liftFeeApplicable;
	}
}
