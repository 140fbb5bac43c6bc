/*
 * Keeps the booking details slide in step with the shared map model. setBooking turns a booking
 * into view calls that fill in texts and switch controls on or off by phone booking status, and
 * three property listeners forward later booking, ETA and vehicle changes from the model to the
 * view. The listeners are registered in onViewAttached, after the current booking has been pushed
 * once, and removed in onViewDetached. User actions from the view are handled here too: cancel and
 * force cancel go through the booking manager with callbacks, and sharing starts a background task
 * that asks for a tracking link.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.R;
import com.ralratia.lib.async.BookingShareTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.location.Eta;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.beans.PropertyChangeListener;
import java.util.concurrent.RejectedExecutionException;

public class BookingInfoSlidePresenter extends BookingInfoSlideContract.Presenter {

    private BookingInfoSlideContract.View view;
    private BookingManagerInterface bookingManager;
    private AuthenticationManagerInterface authenticationManager;
    private AppStateInterface appState;

    /**
     * Kept as fields so onViewDetached can remove the same instances it added. The booking path
     * reaches setBooking, which ignores a null new value.
     */
    private PropertyChangeListener bookingListener = evt -> setBooking((Booking) evt.getNewValue());
    private PropertyChangeListener etaListener = evt -> updateEta((Eta) evt.getNewValue());
    private PropertyChangeListener vehicleListener = evt -> view.setVehicleText((String) evt.getNewValue());

    public BookingInfoSlidePresenter(BookingInfoSlideContract.View view, MapViewModel model, BookingManagerInterface bookingManager, AuthenticationManagerInterface authenticationManager, AppStateInterface appState) {
        super(model);
        this.view = view;
        this.bookingManager = bookingManager;
        this.authenticationManager = authenticationManager;
        this.appState = appState;
    }

    /**
     * Reads the status three ways. Engaged blocks cancellation and driver contact and hides the
     * date. Only Booked shows the ETA text and beacon button. Engaged or Booked shows the model's
     * vehicle description, and any other status clears it. For example, a Queued booking can be
     * cancelled and shows its date, but shows no ETA, beacon or vehicle.
     */
    public void setBooking(Booking booking) {
        if (booking == null)
            return;
        PBooking pbooking = booking.getBooking();

        boolean isBooked = booking.getStatus() == PhoneBookingStatus.Engaged;

        view.displayPickupText(pbooking.getPickup().getText());
        view.displayDestinationText(getDestinationText(pbooking));
        view.displayStatusText(booking.getStatusStr(), getStatusStringId(booking));
        view.displayBookingNumber(booking.getBookingId());
        view.allowBookingCancellation(!isBooked);
        view.allowDriverContact(!isBooked);
        view.allowEtaText(booking.getStatus() == PhoneBookingStatus.Booked);
        view.allowBeaconButton(booking.getStatus() == PhoneBookingStatus.Booked);
        view.allowDateText(booking.getStatus() != PhoneBookingStatus.Engaged);

        view.displayDateText(booking.getBooking().getPickupTime(), booking.getFleetTimeZoneId());

        view.displayFleetNameText(booking.getFleetName());

        if (booking.getStatus() == PhoneBookingStatus.Engaged || booking.getStatus() == PhoneBookingStatus.Booked) {
            view.setVehicleText(getModel().getVehicleDesc());
        } else {
            view.setVehicleText(null);
        }

        // The fleet number is read through getFleetPhoneNumber, which looks at the model's booking
        // rather than the argument. Contact is allowed only when that number is non-null and
        // non-empty.
        boolean allowFleetContact = getFleetPhoneNumber() != null && !getFleetPhoneNumber().isEmpty();
        view.allowFleetContact(allowFleetContact);
    }

    /**
     * Maps each listed status to its string resource and returns -1 for any status the switch does
     * not list.
     */
    private int getStatusStringId(Booking booking) {
        switch (booking.getStatus()) {
            case Queued:
                return R.string.ralratia_booking_detail_queued;
            case Booked:
                return R.string.ralratia_booking_detail_booked;
            case Engaged:
                return R.string.ralratia_booking_detail_engaged;
            case Complete:
                return R.string.ralratia_booking_detail_complete;
            case Cancelled:
                return R.string.ralratia_booking_detail_cancelled;
            case NoShow:
                return R.string.ralratia_booking_detail_nowshow;
            case Created:
                return R.string.ralratia_booking_detail_created;
            case Action:
                return R.string.ralratia_booking_detail_action;
        }
        return -1;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();

        // The current booking is drawn before the listeners are added, so the view is filled at
        // once instead of waiting for the next change.
        if (getModel().getBooking() != null) {
            setBooking(getModel().getBooking());
        }
        getModel().addListener("booking", bookingListener);
        getModel().addListener("eta_duration", etaListener);
        getModel().addListener("vehicle", vehicleListener);
    }

    @Override
    public void onViewDetached() {
        getModel().removeListener("booking", bookingListener);
        getModel().removeListener("eta_duration", etaListener);
        getModel().removeListener("vehicle", vehicleListener);
    }

    private void updateEta(Eta eta) {
        view.displayEta(eta);
    }

    public void cancelBookingConfirm() {
        view.promptCancelBooking();
    }

    public void cancelBooking() {
        // Both callbacks close the wait dialog. On success the booking, route, start and end
        // markers and vehicle description are all cleared from the model before the view reports
        // success.
        bookingManager.cancelBooking(getModel().getBooking(), new BookingManagerInterface.CancelBookingListener() {
            @Override
            public void bookingCancelled() {
                view.dismissWaitDialog();
                getModel().setBooking(null);
                getModel().setRoute(null);
                getModel().setStartMarker(null);
                getModel().setEndMarker(null);
                getModel().setVehicleDesc(null);
                view.indicateCancelSuccess();
            }

            @Override
            public void onError(int errorCode, int errorSubCode, String error) {
                view.dismissWaitDialog();
                view.indicateCancelFailure();
            }
        });
    }

    /**
     * Stops with a share failure when there is no booking or the app state has no share URL for
     * its server id. Otherwise a BookingShareTask is given the request token and the server, fleet
     * and booking ids.
     */
    void shareButtonClicked() {
        Booking booking = getModel().getBooking();
        if (booking == null) {
            view.dismissWaitDialog();
            view.indicateShareFailure();
            return;
        }

        String url = appState.getBookingShareUrl(getModel().getBooking().getServerId());

        if (url == null) {
            view.dismissWaitDialog();
            view.indicateShareFailure();
            return;
        }

        BookingShareTask task = new BookingShareTask(url,
                appState.getServerRequestToken(),
                booking.getServerId(),
                booking.getFleetId(),
                booking.getBookingId(),
                appState.getNetworkLayer(),
                new BookingShareTask.Listener() {
                    @Override
                    public void codeReceived(String trackingUrl) {

                        // The tracking link is paired with the signed-in user's display name
                        // before the view is told.
                        String name = authenticationManager.getUser().getDisplayName();
                        view.trackingCodeReceived(trackingUrl, name);
                    }

                    @Override
                    public void error() {
                        view.indicateShareFailure();
                    }
                });
        // The task runs on AsyncTask.SERIAL_EXECUTOR, so share requests run one after another. If
        // the executor refuses the task, the refusal is shown as a share failure.
        try {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            view.indicateShareFailure();
        }
    }

    void forceCancelBooking() {
        if (getModel().getBooking() == null) {
            view.indicateForceCancelFailure();
            return;
        }
        // Captured before the request so the fleet contact prompt uses the number of the booking
        // being cancelled, even if the model's booking changes before the callback.
        final String phoneNumber = getModel().getBooking().getFleetPhoneNumber();
        bookingManager.forceCancelBooking(getModel().getBooking(), new BookingManagerInterface.CancelBookingListener() {
            @Override
            public void bookingCancelled() {
                view.promptFleetContact(phoneNumber);
            }

            @Override
            public void onError(int errorCode, int errorSubCode, String error) {
                view.indicateForceCancelFailure();
            }
        });
    }

    /**
     * Returns null when either the model or its booking is missing.
     */
    public String getFleetPhoneNumber() {
        if (getModel() == null || getModel().getBooking() == null)
            return null;

        return getModel().getBooking().getFleetPhoneNumber();
    }
}
