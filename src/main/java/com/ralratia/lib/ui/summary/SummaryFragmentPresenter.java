/*
 * Presents a booking summary screen. On attach it refreshes the model's booking from the booking
 * manager and fills the view with addresses, time, status, rating and fleet details. Payment state
 * passes through the model: updatePayState(String) stores the pending authorisation response
 * there. The listener registered on "auth_response" turns a new response into the pay button's
 * state. That listener is added in onViewAttached and removed in onViewDetached, so the two calls
 * belong together. The favourite toggles and the rating and payment actions all read the booking
 * currently held in the model.
 */
package com.ralratia.lib.ui.summary;

import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.NotificationHandler;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.util.RatingUtil;
import com.ralratia.lib.util.TimeZoneUtil;

import java.beans.PropertyChangeListener;
import java.util.TimeZone;

public class SummaryFragmentPresenter extends SummaryFragmentContract.Presenter {

    private SummaryFragmentContract.View view;
    private AppStateInterface appState;
    private BookingManagerInterface bookingManager;
    private AddressManagerInterface addressManager;
    private PaymentManagerInterface paymentManager;
    private NotificationHandler notificationHandler;
    private boolean ratingsEnabled;
    private int ratingExpirySeconds;
    private int feedBackAfterBookings;

    /**
     * Casts the event's new value to a payment response. A null value takes updatePayState's else
     * branch and disables the pay button.
     */
    private PropertyChangeListener authResponseListener = event -> updatePayState((PPaymentAuthorisationResponse) event.getNewValue());

    public SummaryFragmentPresenter(SummaryFragmentContract.View view,
                                    AppStateInterface appState,
                                    BookingManagerInterface bookingManager,
                                    AddressManagerInterface addressManager,
                                    PaymentManagerInterface paymentManager,
                                    NotificationHandler notificationHandler,
                                    SummaryModel model,
                                    boolean ratingsEnabled,
                                    int ratingExpirySeconds,
                                    int feedBackAfterBookings) {
        super(model);
        this.view = view;
        this.appState = appState;
        this.bookingManager = bookingManager;
        this.addressManager = addressManager;
        this.paymentManager = paymentManager;
        this.notificationHandler = notificationHandler;
        this.ratingsEnabled = ratingsEnabled;
        this.ratingExpirySeconds = ratingExpirySeconds;
        this.feedBackAfterBookings = feedBackAfterBookings;
    }

    @Override
    public void onViewDetached() {
        // Undoes the registration made in onViewAttached, so a detached view receives no further
        // pay-button updates.
        getModel().removeListener("auth_response", authResponseListener);
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();

        // The model must already hold a booking, because its identifier is used to fetch a fresh
        // copy. Without one, the view is told the booking is invalid.
        if (getModel().getBooking() == null) {
            view.invalidBooking();
            return;
        }

        // Replaces the model's booking with the manager's current copy. That copy can be null,
        // which is why there is a second check below.
        getModel().setBooking(bookingManager.getBooking(getModel().getBooking().getIdentifier()));
        final Booking lBooking = getModel().getBooking();

        // Runs before the null check, so notifications are cleared even when the refreshed booking
        // turns out to be missing.
        notificationHandler.clearAll();

        if (lBooking == null) {
            view.invalidBooking();
            return;
        }

        // Registered only after both validity checks, so an early return leaves no listener
        // attached.
        getModel().addListener("auth_response", authResponseListener);

        view.populateBookingImage(lBooking.getIdentifier());
        view.setPickupText(lBooking.getBooking().getPickup().getText());
        view.setPickupFavourite(addressManager.isFavourite(lBooking.getBooking().getPickup()));

        // Only the first destination is shown. With a null or empty list, the destination text and
        // favourite state are left untouched.
        if (lBooking.getBooking().getDestinations() != null && !lBooking.getBooking().getDestinations().isEmpty()) {
            PPhoneAddress lAddress = lBooking.getBooking().getDestinations().get(0);
            view.setDestText(lAddress.getText());
            view.setDestFavourite(addressManager.isFavourite(lAddress));
        }

        final long lPickupTime;
        TimeZone lTimeZone;
        // A positive pickup time is shown in the fleet's time zone, falling back to the device
        // zone if that zone id throws IllegalArgumentException. Otherwise the creation time is
        // shown in the device zone.
        if (lBooking.getBooking().getPickupTime() > 0) {
            lPickupTime = lBooking.getBooking().getPickupTime();
            try {
                lTimeZone = TimeZoneUtil.getTimeZone(lBooking.getFleetTimeZoneId());
            } catch (IllegalArgumentException e) {
                lTimeZone = TimeZone.getDefault();
            }
        } else {
            lPickupTime = lBooking.getTimeCreated();
            lTimeZone = TimeZone.getDefault();
        }

        view.setDate(lPickupTime, lTimeZone);
        view.setStatusText(lBooking.getStatusStr());

        view.allowRatingView(showRating(lBooking));
        view.setRating(RatingUtil.getAverageRating(lBooking));
        view.setBookingText(Long.toString(lBooking.getBookingId()));
        view.setFleetText(lBooking.getFleetName());

        // Clears the completed-booking time, string and zone id in app state once a valid summary
        // has been populated.
        appState.setCompletedBookingTime(null);
        appState.setCompletedBookingString(null);
        appState.setCompletedBookingTimeZoneId(null);

        // Sets the model's payment response for this booking rather than touching the pay button
        // directly.
        updatePayState(lBooking.getIdentifier());
    }

    private void updatePayState(PPaymentAuthorisationResponse aResponse) {
        // The button is enabled only when the response carries payment details and the manager
        // still reports that booking's payment as pending.
        if (aResponse != null && aResponse.getPaymentDetails() != null) {
            view.allowPayButton(paymentManager.paymentPending(aResponse.getPaymentDetails().getBookingId()));
        } else {
            view.allowPayButton(false);
        }
    }


    private void updatePayState(String aIdentifier) {
        // Turns the identifier into a booking id. If payment is pending, the manager's pending
        // response is stored in the model, and otherwise the stored response is cleared to null.
        if (paymentManager.paymentPending(Booking.getIdFromIdentifier(aIdentifier))) {
            getModel().setPaymentAuthorisationResponse(paymentManager.getPendingPaymentAuthorisationResponse());
        } else {
            getModel().setPaymentAuthorisationResponse(null);
        }
    }

    @Override
    public void removePaymentAuth() {
        paymentManager.paymentAuthorisationResponseReceived(null, null);
    }

    private boolean showRating(Booking aBooking) {
        // Needs ratings enabled and a booking that qualifies for feedback. Then either a rating
        // already exists or the expiry window is still open. The window is converted to
        // milliseconds in int arithmetic: 3600 seconds becomes 3,600,000, and values above
        // 2,147,483 seconds overflow.
        return ratingsEnabled && aBooking != null && RatingUtil.showFeedbackForBooking(aBooking) &&
                (aBooking.getRating() != null ||
                        !RatingUtil.isTimerExpired(aBooking.getStatusServerMessageTime(), aBooking.getFleetTimeZoneId(), this.ratingExpirySeconds * 1000));
    }

    @Override
    void onRatingClickAction() {
        // The second argument is true when the booking has no rating yet.
        view.showRatingsView(getModel().getBooking().getIdentifier(), getModel().getBooking().getRating() == null);
    }

    @Override
    void onPaymentClickAction() {
        // Hands the response stored in the model back to the payment manager, with null as the
        // second argument.
        paymentManager.paymentAuthorisationResponseReceived(getModel().getPaymentAuthorisationResponse(), null);
    }

    @Override
    void togglePickupFavourite() {
        // If the pickup address is already a favourite it is deleted; otherwise it is added to
        // history as FAVOURITE. The view flag is set to match either way.
        PPhoneAddress lAddress = getModel().getBooking().getBooking().getPickup();
        if (addressManager.isFavourite(lAddress)) {
            addressManager.deleteAddress(lAddress);
            view.setPickupFavourite(false);
        } else {
            addressManager.addToHistory(lAddress, FavouriteAddress.Type.FAVOURITE);
            view.setPickupFavourite(true);
        }
    }

    @Override
    void toggleDestFavourite() {
        // With no destinations the address is null, and isFavourite is still asked about it. If
        // that returns false, the null check below means nothing is added and the view is
        // unchanged.
        PPhoneAddress lAddress = getModel().getBooking().getBooking().getDestinations() == null || getModel().getBooking().getBooking().getDestinations().isEmpty() ? null : getModel().getBooking().getBooking().getDestinations().get(0);
        if (addressManager.isFavourite(lAddress)) {
            addressManager.deleteAddress(lAddress);
            view.setDestFavourite(false);
        } else if (lAddress != null) {
            addressManager.addToHistory(lAddress, FavouriteAddress.Type.FAVOURITE);
            view.setDestFavourite(true);
        }
    }

    @Override
    boolean promptForPay() {
        // True only when a response is stored and its payment details are not marked paid.
        return getModel().getPaymentAuthorisationResponse() != null &&
                !getModel().getPaymentAuthorisationResponse().getPaymentDetails().isPaid();
    }

    @Override
    boolean promptForFeedback() {
        // Uses exact equality: with feedBackAfterBookings set to 3, the prompt shows only at
        // exactly 3 past bookings and only if app state says feedback was never prompted.
        return bookingManager.getPastBookings().size() == feedBackAfterBookings && !appState.isFeedbackPrompted();
    }
}
