/*
 * Holds a user's profile and device details, converts them to and from a flat JSON object, and
 * decides from phone type and app version whether the booking server can be bypassed. readObject
 * requires name, phone number and phone type, and fills the rest from optional keys. It appends
 * any credit card entries, each parsed by its own readObject. writeObject emits the same keys but
 * leaves out an empty appId, environment or card list. isGenericApp and
 * bypassSmartphoneBookingServer read appId, phoneType and softwareVersion, so call them only after
 * those are set or read.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.model.PhoneType;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PUserSettings extends PItem {

	//Minimum Android app version using Firebase messaging
	private static final int FIREBASE_MESSAGING_MIN_VERSION_ANDROID = 35;
	//Minimum iOS app major version using Firebase messaging
	private static final int FIREBASE_MESSAGING_MIN_VERSION_IOS = 3;
	
	private static final Logger log = Logger.getLogger(PUserSettings.class.getName());

	/**
	 * Either of these two identifiers, or an empty appId, makes isGenericApp return true.
	 */
	public static final String GENERIC_appId = "com.ralratia.booking";
	public static final String GENERIC_iOSBundleId = "au.com.smartmovetaxis.smarthailapp";
	
	public static final String FIELD_NAME_NAME = "name";
	public static final String FIELD_NAME_PHONE_NUMBER = "phoneNumber";

	public static final String FIELD_NAME_EMAIL = "email";
	public static final String FIELD_NAME_PUSH_NOTIFICATION_ID = "pushNotificationId";
	public static final String FIELD_NAME_SOFTWARE_VERSION = "softwareVersion";
	public static final String FIELD_NAME_PROTOCOL_VERSION = "protocolVersion";
	public static final String FIELD_NAME_PHONE_TYPE = "phoneType";
	public static final String FIELD_NAME_PHONE_HARDWARE = "phoneHardware";
	public static final String FIELD_NAME_PHONE_OS = "phoneOS";
	public static final String FIELD_NAME_APPID = "appId";
	public static final String FIELD_NAME_ENVIRONMENT = "environment";
	public static final String FIELD_NAME_MCC = "mcc";
	public static final String FIELD_NAME_MNC = "mnc";
	public static final String FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY = "creditCardDetailsArray";
	
	private String name = "";
	private String phoneNumber = "";
	/**
	 * phoneNumberVerified, verificationCode and verificationCodeSentTime are not part of the JSON
	 * form, so a writeObject and readObject round trip loses them and they must be set through
	 * their setters.
	 */
	private boolean phoneNumberVerified = false;
	private String verificationCode = null;
	private Date verificationCodeSentTime = null;
	private String email = "";
	private String pushNotificationId = "";
	private String softwareVersion = "";
	private int protocolVersion = 0;
	private String phoneType = "";
	private String phoneHardware = "";
	private String phoneOS = "";
	private int mcc = 0; // (Mobile Country Code) from network operator
	private int mnc = 0; // (Mobile Network Code) from network operator
	/**
	 * appId and environment start as null rather than empty, and readObject replaces them only
	 * when the key is present and not JSON null, so a missing key keeps the current value.
	 */
	private String appId = null;
	private String environment = null;
	
	/**
	 * Starts empty, but setCreditCardDetailsArray can make it null, which is why
	 * addCreditCardDetails and readObject recreate it before adding.
	 */
	private ArrayList<PCreditCardDetails> creditCardDetailsArray = new ArrayList<>();

	public PUserSettings() {
		super();
	}

	@Override
	public String toString() {
		return "PUserSettings [name=" + name + ", phoneNumber=" + phoneNumber
				+ ", phoneNumberVerified=" + phoneNumberVerified
				+ ", verificationCode=" + verificationCode
				+ ", verificationCodeSentTime=" + verificationCodeSentTime
				+ ", email=" + email + ", pushNotificationId="
				+ pushNotificationId + ", softwareVersion=" + softwareVersion
				+ ", protocolVersion=" + protocolVersion + ", phoneType="
				+ phoneType + ", phoneHardware=" + phoneHardware + ", phoneOS="
				+ phoneOS + ", appId=" + appId + ", environment=" + environment
				+ ", mcc=" + mcc + ", mnc=" + mnc
				+ ", creditCardDetailsArray=" + creditCardDetailsArray + "]";
	}

	public boolean isPhoneNumberVerified() {
		return phoneNumberVerified;
	}

	public void setPhoneNumberVerified(boolean phoneNumberVerified) {
		this.phoneNumberVerified = phoneNumberVerified;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public Date getVerificationCodeSentTime() {
		return verificationCodeSentTime;
	}

	public void setVerificationCodeSentTime(Date verificationCodeSentTime) {
		this.verificationCodeSentTime = verificationCodeSentTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPushNotificationId() {
		return pushNotificationId;
	}

	public void setPushNotificationId(String pushNotificationId) {
		this.pushNotificationId = pushNotificationId;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getPhoneHardware() {
		return phoneHardware;
	}

	public void setPhoneHardware(String phoneHardware) {
		this.phoneHardware = phoneHardware;
	}

	public String getPhoneOS() {
		return phoneOS;
	}

	public void setPhoneOS(String phoneOS) {
		this.phoneOS = phoneOS;
	}

	public int getMcc() {
		return mcc;
	}

	public void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public void setMnc(int mnc) {
		this.mnc = mnc;
	}

	public ArrayList<PCreditCardDetails> getCreditCardDetailsArray() {
		return creditCardDetailsArray;
	}

	public void setCreditCardDetailsArray(
			ArrayList<PCreditCardDetails> creditCardDetailsArray) {
		this.creditCardDetailsArray = creditCardDetailsArray;
	}
    
    /**
     * Helper method for adding a single PCreditCardDetails
     */
	public void addCreditCardDetails(PCreditCardDetails creditCardDetails) {
		// A null argument is ignored, so this method never adds a null element to the list.
		if (creditCardDetails != null) {
			
			if (this.creditCardDetailsArray == null) {
				this.creditCardDetailsArray = new ArrayList<PCreditCardDetails>();
			}

			this.creditCardDetailsArray.add(creditCardDetails);
		}
	}	

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// getString throws JSONException when any of these three keys is missing, and name may
		// already have been replaced by then. The optional reads below give an empty string or 0
		// for an absent key.
		name = jsonObject.getString(FIELD_NAME_NAME);
		phoneNumber = jsonObject.getString(FIELD_NAME_PHONE_NUMBER);
		phoneType = jsonObject.getString(FIELD_NAME_PHONE_TYPE);
		email = jsonObject.optString(FIELD_NAME_EMAIL);
		pushNotificationId = jsonObject.optString(FIELD_NAME_PUSH_NOTIFICATION_ID);
		softwareVersion = jsonObject.optString(FIELD_NAME_SOFTWARE_VERSION);
		protocolVersion = jsonObject.optInt(FIELD_NAME_PROTOCOL_VERSION);
		phoneHardware = jsonObject.optString(FIELD_NAME_PHONE_HARDWARE);
		phoneOS = jsonObject.optString(FIELD_NAME_PHONE_OS);
		mcc = jsonObject.optInt(FIELD_NAME_MCC);
		mnc = jsonObject.optInt(FIELD_NAME_MNC);
		
		// isNull is true for an absent key as well as for a JSON null, so either case keeps the
		// previous appId. An empty string, by contrast, is stored and later counts as generic.
		if (!jsonObject.isNull(FIELD_NAME_APPID)) {
			appId = jsonObject.optString(FIELD_NAME_APPID);
		}
		if (!jsonObject.isNull(FIELD_NAME_ENVIRONMENT)) {
			environment = jsonObject.optString(FIELD_NAME_ENVIRONMENT);
		}
		// Cards are appended to the current list rather than replacing it, so reading a one-card
		// array twice into the same object leaves two entries.
		JSONArray jsonArray = jsonObject.optJSONArray(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY);
		if (jsonArray != null) {
			if (creditCardDetailsArray == null) {
				creditCardDetailsArray = new ArrayList<PCreditCardDetails>();				
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				PCreditCardDetails ccDetail = new PCreditCardDetails();
				ccDetail.readObject(item);
				creditCardDetailsArray.add(ccDetail);
			}
		}
	}
	
	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
	
		jsonObject.put(FIELD_NAME_NAME, name);
		jsonObject.put(FIELD_NAME_PHONE_NUMBER, phoneNumber);
		jsonObject.put(FIELD_NAME_PHONE_TYPE, phoneType);
		// putOpt skips a null value, so a null email, id, version or OS is simply left out. The
		// boxed protocolVersion is never null, so it is always written.
		jsonObject.putOpt(FIELD_NAME_EMAIL, this.email);
		jsonObject.putOpt(FIELD_NAME_PUSH_NOTIFICATION_ID, pushNotificationId);
		jsonObject.putOpt(FIELD_NAME_SOFTWARE_VERSION, softwareVersion);
		jsonObject.putOpt(FIELD_NAME_PROTOCOL_VERSION, protocolVersion);
		jsonObject.putOpt(FIELD_NAME_PHONE_HARDWARE, phoneHardware);
		jsonObject.putOpt(FIELD_NAME_PHONE_OS, phoneOS);
		jsonObject.put(FIELD_NAME_MCC, mcc);
		jsonObject.put(FIELD_NAME_MNC, mnc);

		// A null or empty appId or environment is omitted, so after reading back the field stays
		// null rather than becoming empty. The static isGenericApp returns false for null but true
		// for an empty string.
		if (appId != null && !appId.isEmpty()) {
			jsonObject.put(FIELD_NAME_APPID, appId);
		}
		if (environment != null && !environment.isEmpty()) {
			jsonObject.put(FIELD_NAME_ENVIRONMENT, environment);
		}
		
		// The card array is written only when it has entries, and readObject treats the missing
		// key as no cards.
		if (creditCardDetailsArray != null && !creditCardDetailsArray.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for (PCreditCardDetails ccDetail : creditCardDetailsArray) {
				JSONObject item = new JSONObject();
				ccDetail.writeObject(item);
				jsonArray.put(item);
			}
			jsonObject.put(FIELD_NAME_CREDIT_CARD_DETAILS_ARRAY, jsonArray);
		}
		
	}
	
	/**
	 * Null is not generic: all three equals calls return false for it, so an object with no appId
	 * set is not treated as generic.
	 */
	public static boolean isGenericApp(String appId) {
		return GENERIC_appId.equals(appId) || GENERIC_iOSBundleId.equals(appId) || "".equals(appId);
	}
	
	public boolean isGenericApp() {
		return isGenericApp(appId);
	}

	public boolean bypassSmartphoneBookingServer() {

		// Bypass is chosen for iOS with major version 3 or more, or Android with version 35 or
		// more. The phone type is compared case-insensitively with the enum's string form. For
		// example, Android with softwareVersion "36" gives true, while "34" gives false, and so
		// does an unparseable version, which falls back to 1.
		boolean bypassSmartphoneBookingServer = false;

		// App versions from these minimums on use Firebase messaging
		if ((getPhoneType().equalsIgnoreCase(PhoneType.IOS.toString()) && getMajorSoftwareVersioniOS() >= FIREBASE_MESSAGING_MIN_VERSION_IOS) ||
				(getPhoneType().equalsIgnoreCase(PhoneType.ANDROID.toString()) && getMajorSoftwareVersionAndroid() >= FIREBASE_MESSAGING_MIN_VERSION_ANDROID)) {

			bypassSmartphoneBookingServer = true;
		}

		return bypassSmartphoneBookingServer;
	}

	/**
	 * The whole softwareVersion must be an integer: "35" gives 35, while "35.1" fails to parse,
	 * logs a warning and returns the default 1. An empty or null version returns 1 without a
	 * warning.
	 */
	private int getMajorSoftwareVersionAndroid() {

		String softwareVersion = getSoftwareVersion();
		int majorVersionNo = 1;

		if (softwareVersion != null && !softwareVersion.isEmpty()) {

			try {

				majorVersionNo = Integer.parseInt(softwareVersion);

			} catch (NumberFormatException e) {

				log.log(Level.WARNING, "Cannot parse Android major version number", e);
			}
		}

		return majorVersionNo;
	}

	/**
	 * Only the leading run of digits counts, so minor numbers and suffixes are ignored. An empty
	 * or null version returns 1 directly.
	 */
	private int getMajorSoftwareVersioniOS() {

		String softwareVersion = getSoftwareVersion();
		int majorVersionNo = 1;

		if (softwareVersion != null && !softwareVersion.isEmpty()) {

			try {

				// The leading digits are read: "3.2.1" gives 3 and "12.0" gives 12. A
				// non-digit first character yields 1.
				int end = 0;
				while (end < softwareVersion.length() && Character.isDigit(softwareVersion.charAt(end))) {
					end++;
				}
				// When no digit leads, the substring is empty, so parseInt throws and the catch
				// logs and leaves majorVersionNo at 1. A digit run too long for an int takes the
				// same path.
				majorVersionNo = Integer.parseInt(softwareVersion.substring(0, end));

			} catch (NumberFormatException e) {

				log.log(Level.WARNING, "Cannot parse iOS major version number", e);
			}
		}

		return majorVersionNo;
	}
}
