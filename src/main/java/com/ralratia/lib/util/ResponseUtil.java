package com.ralratia.lib.util;

import com.ralratia.lib.R;
import com.ralratia.lib.core.model.MessageCode;

/**
 * Turns server message codes into the text shown to the user.
 */
public class ResponseUtil {

    /**
     * Codes without a text of their own get the generic server message.
     */
    public static int StringIdForMessageCode(MessageCode messageCode) {
        switch (messageCode) {
            case BookingRejectedByFleet:
                return R.string.dialog_message_create_failed;
            case ServerErrorBookingAlreadyCancelled:
            case ServerErrorBookingAlreadyCompleted:
            case ServerErrorBookingAlreadyStarted:
                return R.string.dialog_cancel_bad_state;
            default:
                return R.string.dialog_message_code_server;
        }
    }
}
