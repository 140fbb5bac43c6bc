package com.ralratia.lib.core.data;

import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;

import java.util.List;

/**
 * A booking with its latest message (null when it has none) and its message counts.
 */
public class BookingWithMessage {

    public final Booking booking;
    public final BookingMessage lastMessage;
    public final int unreadMessageCount;
    public final int totalMessageCount;
    private List<PPaymentChargeStatusResponse> paymentDetails;

    public BookingWithMessage(final Booking booking, final BookingMessage lastMessage, final int unreadMessageCount, final int totalMessageCount) {
        this.booking = booking;
        this.lastMessage = lastMessage;
        this.unreadMessageCount = unreadMessageCount;
        this.totalMessageCount = totalMessageCount;
    }

    /**
     * Null unless the payment details were asked for when the booking was read.
     */
    public List<PPaymentChargeStatusResponse> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<PPaymentChargeStatusResponse> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }
}
