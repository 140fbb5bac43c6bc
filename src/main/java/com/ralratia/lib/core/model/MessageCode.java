package com.ralratia.lib.core.model;

/**
 * Message codes of the server's responses. 0 means success.
 */
public enum MessageCode {
    Ok(0),
    BookingRejectedByFleet(1),
    ServerErrorBookingAlreadyCancelled(2),
    ServerErrorBookingAlreadyCompleted(3),
    ServerErrorBookingAlreadyStarted(4),
    Unknown(-1);

    private final int code;

    MessageCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Gives Unknown for a code that is not listed here.
     */
    public static MessageCode getMessageCode(int code) {
        for (MessageCode messageCode : values()) {
            if (messageCode.code == code) {
                return messageCode;
            }
        }
        return Unknown;
    }
}
