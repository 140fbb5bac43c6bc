/*
 * Presenter for the beacon screen. When the view attaches, it shows either an invalid-booking
 * state or the booking number read from the map view model. Detaching does nothing.
 */
package com.ralratia.lib.ui;

import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

public class BeaconFragmentPresenter extends BeaconFragmentContract.Presenter {

    private BeaconFragmentContract.View view;

    public BeaconFragmentPresenter(BeaconFragmentContract.View view, MapViewModel mapViewModel) {
        super(mapViewModel);
        this.view = view;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
        Booking booking = getModel().getBooking();
        if (booking == null) {
            view.bookingInvalid();
        } else {
            String bookingId = Long.toString(booking.getBookingId());
            // Shows only the last three digits: booking id 123456 shows "Booking:\n456", while 42
            // stays "42".
            if (bookingId.length() > 3) bookingId = bookingId.substring(bookingId.length() - 3);
            view.showBookingNumber("Booking:\n" + bookingId);
        }
    }

    @Override
    public void onViewDetached() {
    }

}
