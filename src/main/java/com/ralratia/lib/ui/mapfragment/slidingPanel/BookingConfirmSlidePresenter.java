/*
 * Drives the booking confirmation panel. It mirrors the model's proposed booking into the view,
 * turns the user's confirm action into a create-booking request, and resets the model once the
 * booking is confirmed. onViewAttached subscribes to the model's "proposed_booking" and "booking"
 * properties and onViewDetached unsubscribes them, so the two calls must be paired. createBooking
 * resolves a pickup time either directly or through promptAmbiguousTime followed by timeSelected,
 * and both paths end in sendBookingRequest. A confirmation can arrive from the booking manager
 * callback or from the model's booking property; both go into bookingConfirmed, which runs on the
 * main thread and uses confirmedId to handle each booking identifier once.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFareEstimate;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.ProposedBooking;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.util.CalendarUtil;
import com.ralratia.lib.util.TimeZoneUtil;

import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A Presenter class adhering to MVP paradigm that retains
 * {@link com.ralratia.lib.ui.mapfragment.slidingPanel.BookingConfirmSlideContract.View}
 * specific model and information resources and provides an API that is less tightly coupled to the
 * View implementation. Reports relevant booking information changes to the
 * {@link com.ralratia.lib.ui.mapfragment.slidingPanel.BookingConfirmSlideContract.View} and reports
 * user actions to the model.
 */

public class BookingConfirmSlidePresenter extends BookingConfirmSlideContract.Presenter {
    private AppStateInterface appState;
    private BookingConfirmSlideContract.View view;

    /**
     * Identifier of the last booking handled by bookingConfirmed. It starts null, so the first
     * confirmation is always processed, and it is only read and written inside the main-thread
     * task that bookingConfirmed posts.
     */
    private String confirmedId = null;

    // Responsible for handling tasks between user and fleet
    private BookingManagerInterface bookingManager;
    private PaymentManagerInterface paymentManager;

    /**
     * Forwards each proposed booking change to setProposedBooking. A null new value is ignored
     * there, so the view keeps the last values it was given.
     */
    private PropertyChangeListener proposedBookingListener = event -> setProposedBooking((ProposedBooking) event.getNewValue());
    /**
     * Passed to the booking manager with every request from sendBookingRequest; both callbacks
     * reach the main looper before they touch the view.
     */
    private BookingManagerInterface.CreateBookingListener createBookingListener =
            new BookingManagerInterface.CreateBookingListener() {
        @Override
        public void bookingConfirmed(Booking booking) {
            // The booking manager does not send confirm messages on the UI thread;
            // ensure that we only process them on UI thread. This does mean we could receive more
            // than once on the UI thread.
            BookingConfirmSlidePresenter.this.bookingConfirmed(booking);
        }

        @Override
        public void onError(int errorTitle, int errorMsg, String fleetErrorString) {
            new Handler(Looper.getMainLooper()).post(
                    () -> view.indicateBookingError(errorTitle, errorMsg, fleetErrorString));
        }
    };

    /**
     * Treats any non-null booking set on the model as a confirmation, so one booking can be
     * reported here and also through createBookingListener; the confirmedId check makes the repeat
     * harmless.
     */
    private PropertyChangeListener bookingListener = event -> {
        if (event.getNewValue() != null)
            bookingConfirmed((Booking) event.getNewValue());
    };

    public BookingConfirmSlidePresenter(BookingConfirmSlideContract.View view,
                        MapViewModel model,
                        AppStateInterface appState,
                        BookingManagerInterface bookingManager,
                        PaymentManagerInterface paymentManager) {

        super(model);
        this.appState = appState;
        this.bookingManager = bookingManager;
        this.view = view;
        this.paymentManager = paymentManager;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();

        // Get the booking information for display
        getModel().addListener("proposed_booking", proposedBookingListener);
        getModel().addListener("booking", bookingListener);
        // Pushes the current proposed booking right away, because the listener only fires on later
        // changes.
        setProposedBooking(getModel().getProposedBooking());
    }

    @Override
    public void onViewDetached() {
        getModel().removeListener("proposed_booking", proposedBookingListener);
        getModel().removeListener("booking", bookingListener);
    }

    /**
     * Updates the {@link BookingConfirmSlideContract.View} with the UI representation of the new
     * {@link com.ralratia.lib.core.model.ProposedBooking}.
     *
     * @param proposed The new {@link ProposedBooking}
     */
    private void setProposedBooking(ProposedBooking proposed) {
        if (proposed != null) {
            PBooking pbooking = proposed.getBooking();
            PFleetCandidate fleetCandidate = proposed.getFleetCandidate();

            view.displayPickupText(pbooking.getPickup().getText());
            String dest = getDestinationText(pbooking);
            view.displayDestinationText(dest);
            // The pickup time is displayed in the fleet's time zone.
            view.displayDateText(pbooking.getPickupTime(), fleetCandidate.getFleet().getTimeZone());

            view.displayPassengerText(pbooking.getPassengerCount());
            // Only the first attribute id is shown, and its name is looked up in the app state's
            // attribute map; an empty list leaves the attribute display as it was.
            if (!pbooking.getAttributes().isEmpty()) {
                int id = pbooking.getAttributes().get(0);
                PAttribute attribute = appState.getAvailableAttributeMap().get(id);
                view.displayAttributeValue(attribute.getName());
            }
            view.displayDriverNoteText(proposed.getBooking().getDriverInfo());

            PFleet f = fleetCandidate.getFleet();
            PFareEstimate pEstimate = fleetCandidate.getFareEstimate();

            // A value of -1 tells the view there is no usable estimate. It is used when the
            // candidate has no estimate or the estimate is zero or negative; for example, an
            // estimate of 0 is passed on as -1.
            int fareEstimate = -1;
            if ((pEstimate != null) && (pEstimate.getFareEstimate() > 0)) {
                fareEstimate = pEstimate.getFareEstimate();
            }
            view.displayFareEstimateText(fareEstimate, pbooking.isFixedFare());
            view.displayFleetNameText((f != null) ? f.getName() : null);
        }
    }

    @Override
    public void createBooking() {
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        if (proposedBooking == null) {
            // Cannot create if booking is null.
            view.indicateBookingError(
                    R.string.dialog_title_error,
                    R.string.dialog_message_create_failed,
                    null);

            return;
        }

        // The fleet's time zone decides how a local pickup time maps to an instant, so no request
        // is sent when the zone id cannot be resolved.
        TimeZone tz = TimeZoneUtil.getTimeZone(proposedBooking.getFleetCandidate().getFleet().getTimeZone());
        if (tz == null) {
            view.indicateFleetTimeZoneError();
            return;
        }

        Calendar cal = Calendar.getInstance(tz);
        LocalTime activationTime = getModel().getPickupTimeModel().getPickupLocalTime();
        Date validatedTime = getModel().getPickupTimeModel().getPickupValidatedTime();
        // A time already validated (and chosen, when ambiguous) is sent as it is. With no local
        // pickup time chosen, 0 is stored as the pickup time.
        if (validatedTime != null) {
            proposedBooking.getBooking().setPickupTime(validatedTime.getTime());
        } else if (activationTime != null) {
            // getPossibleTimes either returns an array of candidate instants or returns null; in
            // the null case the code reads the single result from singleTime[0].
            Date[] possibleTimes;
            Date[] singleTime = new Date[1];
            possibleTimes = CalendarUtil.getPossibleTimes(cal,
                                                          activationTime.year,
                                                          activationTime.month,
                                                          activationTime.dayOfMonth,
                                                          activationTime.hourOfDay,
                                                          activationTime.minute,
                                                          singleTime);

            // Any count other than one, including an empty array, goes to promptAmbiguousTime and
            // nothing is sent now; the user's choice comes back through timeSelected.
            if (possibleTimes != null && possibleTimes.length != 1) {
                view.promptAmbiguousTime(possibleTimes);
                return;
            } else if (possibleTimes != null) {
                proposedBooking.getBooking().setPickupTime(possibleTimes[0].getTime());
            } else {
                proposedBooking.getBooking().setPickupTime(singleTime[0].getTime());
            }
        } else {
            proposedBooking.getBooking().setPickupTime(0L);
        }
        sendBookingRequest();
    }

    @Override
    public void timeSelected(Date date) {
        // Sends the chosen instant as it is, with no further validation. It does nothing if the
        // proposed booking has been cleared in the meantime.
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        if (proposedBooking == null) {
            return;
        }
        proposedBooking.getBooking().setPickupTime(date.getTime());
        sendBookingRequest();
    }

    @Override
    void setPickupValidatedTime(Date time) {
        // Stores the time on the shared pickup time model, where createBooking checks it before
        // trying any local time conversion.
        getModel().getPickupTimeModel().setPickupValidatedTime(time);
    }

    @Override
    Calendar getPickupTimeZoneCalendar() {
        return getModel().getPickupTimeModel().getPickupTimeZoneCalendar();
    }

    private void sendBookingRequest() {
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        // The booking and the fleet candidate are both used below, so a missing piece stops the
        // request with the generic create-failed error.
        if (proposedBooking == null || proposedBooking.getBooking() == null || proposedBooking.getFleetCandidate() == null) {
            view.indicateBookingError(
                    R.string.dialog_title_error,
                    R.string.dialog_message_create_failed,
                    null);

            return;
        }

        // Merges the app's fleet attributes into the booking's own attribute list in place and
        // skips ids already present; for example, booking [2] with fleet attributes [2, 5] becomes
        // [2, 5].
        int[] fleetAttributes = appState.getFleetAttributes();
        if (fleetAttributes != null && fleetAttributes.length > 0) {
            List<Integer> bookingAttrs = proposedBooking.getBooking().getAttributes();
            for (int i = 0; i < fleetAttributes.length; i++) {
                int attr = fleetAttributes[i];
                if (!bookingAttrs.contains(attr)) {
                    bookingAttrs.add(attr);
                }
            }
        }

        // Sends the booking with its fleet and the server id from the fleet server data. The
        // boolean argument is true only when the candidate has payment support with a non-null
        // payment provider.
        bookingManager.createBooking(proposedBooking.getBooking(),
                proposedBooking.getFleetCandidate().getFleet(),
                proposedBooking.getFleetCandidate().getFleetServerData().getServerId(),
                proposedBooking.getFleetCandidate().getPaymentSupport()
                        != null && proposedBooking.getFleetCandidate().getPaymentSupport().getPaymentProvider() != null,
                        getModel().getLocation(), createBookingListener);
    }

    /**
     * Use to retrieve the current notes for the driver entered by the user for this booking.
     *
     * @return The driver instructions, or <code>null</code> if none have been set.
     */
    @Override
    public String getDriverNoteText() {
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        // Returns null both when no booking is proposed and when no note has been set.
        if (proposedBooking == null) {
            return null;
        }

        return proposedBooking.getBooking().getDriverInfo();
    }

    /**
     * Use to set driver instructions without changing any other values in the booking.
     *
     * @param text The composed text; this method will perform no validation.
     */
    @Override
    public void setDriverNoteText(String text) {
        ProposedBooking proposedBooking = getModel().getProposedBooking();
        // Without a proposed booking the text is dropped.
        if (proposedBooking == null) {
            return;
        }

        proposedBooking.getBooking().setDriverInfo(text);
    }

    private void bookingConfirmed(final Booking current) {
        // All the work runs in a task posted to the main looper, so callers on any thread can use
        // this method. The dialogs are hidden even when the identifier repeats.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            view.hideWaitDialog();
            view.hideResultDialog();

            // A new identifier resets the model. The manager's current booking is stored and the
            // proposed and phone bookings are cleared between suppressEvents(true) and
            // allowEvents(). The fleet candidates, the selected fleet and the validated pickup
            // time are cleared after allowEvents().
            if (!current.getIdentifier().equals(confirmedId)) {
                ((MapViewModel)getModel()).suppressEvents(true);
                ((MapViewModel)getModel()).setBooking(bookingManager.getCurrentBooking());
                confirmedId = current.getIdentifier();
                ((MapViewModel)getModel()).setProposedBooking(null);
                ((MapViewModel)getModel()).setPhoneBooking(null);

                ((MapViewModel)getModel()).allowEvents();

                ((MapViewModel)getModel()).setFleetCandidates(null);
                ((MapViewModel)getModel()).setSelectedFleet(null);
                ((MapViewModel)getModel()).getPickupTimeModel().setPickupValidatedTime(null);

                // The success dialog appears only when the model holds no booking after the reset.
                // It shows the confirmed booking's pickup text, pickup time and fleet time zone
                // id.
                if(((MapViewModel)getModel()).getBooking() == null) {
                    view.indicateBookingSuccess(
                            current.getBooking().getPickup().getText(),
                            current.getBooking().getPickupTime(),
                            current.getFleetTimeZoneId()
                    );
                }
            }
        });
    }
}
