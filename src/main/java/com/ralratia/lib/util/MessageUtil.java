package com.ralratia.lib.util;

import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PNotificationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PResponseHeader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Utility class for dealing with serialised and deserialised messages
 */
public class MessageUtil {

    /**
     * Parses only the header. Returns null if the header cannot be read, and decodeMessage treats
     * that as "no message".
     */
    public static String getMessageType(JSONObject jsonObject) {
        String result = null;

        try {
            PResponseHeader responseHeader = new PResponseHeader();
            responseHeader.readObject(jsonObject);
            result = responseHeader.getResponseType();
        } catch (JSONException e) {
            // Could not determine message type - return null (caller to handle)
            Timber.e(e, "Failed to determine message type");
        }

        return result;
    }

    /**
     * Deserialise a message
     *
     * @param jsonObject {@link JSONObject} to parse
     * @return {@link PResponse} the resulting message object
     */
    public static PResponse decodeMessage(JSONObject jsonObject) throws JSONException {
        // The result is null for an unreadable header or an unrecognised type. A JSONException
        // while reading the body propagates to the caller.
        PResponse response = null;

        String type = MessageUtil.getMessageType(jsonObject);

        if (type != null) {
            // Create responseObject according to message type field
            switch(type) {
            // Types match the header string exactly and case-sensitively. A new message type needs
            // a case here, or it decodes to null.
            case "newBooking":
                response = new PNewBookingResponse();
                break;
            case "bookingStatus":
                response = new PBookingStatusResponse();
                break;
            case "bookingMessage":
                response = new PBookingMessageResponse();
                break;
            case "notificationMessage":
                response = new PNotificationResponse();
                break;
            case "cancelBooking":
                response = new PCancelBookingResponse();
                break;
            case "paymentAuthorisation":
                response = new PPaymentAuthorisationResponse();
                break;
            case "paymentChargeStatus":
                response = new PPaymentChargeStatusResponse();
                break;
            }

            // Only recognised types get their body parsed.
            if (response != null) {
                response.readObject(jsonObject);
            }
        }

        return response;
    }

    /**
     * Given a set of messages, send back a prioritised queue of messages to process
     *
     * @param messages Input messages
     * @return Sorted message queue
     */
    public static List<PResponse> prioritiseMessages(List<PResponse> messages) {
        // Make sure list is in correct time order (not guaranteed)
        Collections.sort(messages, new Comparator <PResponse>() {

            @Override
            public int compare(PResponse lhs, PResponse rhs) {
                // Ascending message time, so the oldest message is processed first.
                // Collections.sort is stable, so equal times keep their input order. Every message
                // must have a non-null header.
                return Long.compare(lhs.getHeader().getMessageTime(), rhs.getHeader().getMessageTime());
            }
        });

        // The list is sorted in place and the same instance is returned, so it must be modifiable
        // and the caller's list is reordered.
        return messages;
    }
}
