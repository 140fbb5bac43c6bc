/*
 * Turns JSON text into message beans and back. Encoding has the message write its own fields into
 * a fresh JSONObject. Decoding parses the text, reads its "responseType" string and uses that to
 * pick which concrete response class to create, then has that instance fill itself from the same
 * parsed object. Every JSON failure, and any unknown type, reaches the caller as a
 * BeanCodecException; an unknown type is also logged as an analytics event first.
 */
package com.ralratia.lib.codec.json;

import android.os.Bundle;

import com.braromex.smartMove.common.ralratia.json.PAppSettingsResponse;
import com.braromex.smartMove.common.ralratia.json.PAttributeListResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PFleetLookupResponse;
import com.braromex.smartMove.common.ralratia.json.PFleetResponse;
import com.braromex.smartMove.common.ralratia.json.PGPSLookupResponse;
import com.braromex.smartMove.common.ralratia.json.PMessage;
import com.braromex.smartMove.common.ralratia.json.PNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PNotificationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisedResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PRatingResponse;
import com.braromex.smartMove.common.ralratia.json.PReceivedVerificationCodeResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PSendVerificationCodeResponse;
import com.braromex.smartMove.common.ralratia.json.PSetCreditCardDetailsResponse;
import com.braromex.smartMove.common.ralratia.json.PSetUserSettingsResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocationResponse;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletionResponse;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressLookupResponse;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.codec.BeanCodec;
import com.ralratia.lib.codec.BeanCodecException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BeanCodec</code> implementation for messages using JSON.
 * 
 */
public class MessageCodecJSON implements BeanCodec<PMessage> {

	public MessageCodecJSON() {
	}

	@Override
	public String encode(PMessage message) throws BeanCodecException {
		JSONObject object = new JSONObject();
		try {
			// The message alone decides which fields go into the object, so the codec needs no
			// knowledge of the message's type when encoding.
			message.writeObject(object);
			return object.toString();
		} catch (JSONException e) {
			throw new BeanCodecException(e);
		}
	}

	@Override
	public PMessage decode(String str) throws BeanCodecException {

		JSONObject object;
		String responseType;
		// Parsing and reading the type share one try block, so malformed text and a missing
		// "responseType" both fail here, before any response instance is created.
		try {
			object = new JSONObject(str);
			responseType = object.getString("responseType");
		} catch (JSONException e) {
			throw new BeanCodecException(e);
		}

		// Matching is exact and case-sensitive: "newBooking" yields a PNewBookingResponse, while
		// "NewBooking" falls through to the unsupported branch. Some keys differ from the class
		// names, e.g. "availableFleets" maps to PFleetResponse and "reverseGeocode" to
		// PGPSLookupResponse, so a new type needs its own branch here.
		PResponse response;
		if (responseType.equals("addressCompletion")) {
			response = new PAddressCompletionResponse();
		} else if (responseType.equals("appSettings")) {
			response = new PAppSettingsResponse();
		} else if (responseType.equals("addressLookup")) {
			response = new PAddressLookupResponse();
		} else if (responseType.equals("attributeList")) {
			response = new PAttributeListResponse();
		} else if (responseType.equals("setCreditCardDetails")) {
			response = new PSetCreditCardDetailsResponse();
		} else if (responseType.equals("availableFleets")) {
			response = new PFleetResponse();
		} else if (responseType.equals("bookingMessage")) {
			response = new PBookingMessageResponse();
		} else if (responseType.equals("bookingStatus")) {
			response = new PBookingStatusResponse();
		} else if (responseType.equals("cancelBooking")) {
			response = new PCancelBookingResponse();
		} else if (responseType.equals("fleetLookup")) {
			response = new PFleetLookupResponse();
		} else if (responseType.equals("reverseGeocode")) {
			response = new PGPSLookupResponse();
		} else if (responseType.equals("newBooking")) {
			response = new PNewBookingResponse();
		} else if (responseType.equals("setUserSettings")) {
			response = new PSetUserSettingsResponse();
		} else if (responseType.equals("paymentAuthorisation")) {
			response = new PPaymentAuthorisationResponse();
		} else if (responseType.equals("paymentAuthorised")) {
			response = new PPaymentAuthorisedResponse();
		} else if (responseType.equals("paymentChargeStatus")) {
			response = new PPaymentChargeStatusResponse();
		} else if (responseType.equals("sendVerificationCode")) {
			response = new PSendVerificationCodeResponse();
		} else if (responseType.equals("receivedVerificationCode")) {
			response = new PReceivedVerificationCodeResponse();
		} else if (responseType.equals("vehicleLocation")) {
			response = new PVehicleLocationResponse();
		} else if (responseType.equals("driverRating")) {
			response = new PRatingResponse();
		} else if (responseType.equals("notificationMessage")) {
			response = new PNotificationResponse();
		} else {
			// The unmatched type goes into a Firebase Analytics event named "unknown_message_type"
			// under the key "type" before the exception is thrown, so the event is recorded even
			// though the caller only sees the failure.
			Bundle bundle = new Bundle();
            bundle.putString("type", responseType);
            RalraTiaApp.firebaseAnalytics.logEvent("unknown_message_type", bundle);
			throw new BeanCodecException("unsupported message type=" + responseType);
		}

		try {
			// The already parsed object is reused rather than parsing the text again; the chosen
			// instance is returned as a PMessage.
			response.readObject(object);
			return response;
		} catch (JSONException e) {
			// The whole raw input string is put into the exception message to show which payload
			// failed for a type that is supported.
			throw new BeanCodecException("error parsing supported message type\"" + responseType
					+ "\", message=" + str + "\"", e);
		}
	}

}
