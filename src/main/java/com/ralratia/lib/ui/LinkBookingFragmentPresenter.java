package com.ralratia.lib.ui;

import com.ralratia.lib.R;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

/**
 * Integrates the communication between the link booking dialog and the booking system
 */
public class LinkBookingFragmentPresenter extends LinkBookingFragmentContract.Presenter {

    /**
     * The view is held for the presenter's whole life, and onViewDetached does not release it.
     * Results can therefore reach the fragment after pause, which is why its callbacks check
     * isResumed.
     */
    private LinkBookingFragmentContract.View view;
    private BookingManagerInterface bookingManager;

    /**
     * Constructs the presenter, setting the view contract and the booking manager, the point of
     * contact that will actually process the code
     *
     * @param view    This class, as a view
     * @param manager The booking manager that owns bookings and can process codes.
     * @param model   The view model for the current activity
     */
    public LinkBookingFragmentPresenter(LinkBookingFragmentContract.View view,
                                        BookingManagerInterface manager,
                                        MapViewModel model) {
        super(model);
        this.view = view;
        this.bookingManager = manager;
    }

    @Override
    public void onViewAttached() {
        super.onViewAttached();
    }

    @Override
    public void onViewDetached() {}

    @Override
    public void sendCode(String code) {
        // The wait dialog is shown before the request; every outcome below calls a view method
        // that dismisses it.
        view.showWaitDialog();
        bookingManager.linkBooking(code, new BookingManagerInterface.BookingLinkListener() {
            @Override
            public void success(String uuid) {
                Booking booking = bookingManager.getBooking(uuid);
                // The link was reported as done, but the booking cannot be found locally.
                if (booking == null) {
                    // odd inconsistency here, but we'll use a generic failure
                    view.linkFailure(R.string.dialog_link_failed);
                    return;
                }

                // A match with the current booking, by identifier, means the link needs no extra
                // message and the view simply closes.
                if (bookingManager.getCurrentBooking() != null &&
                        uuid.equals(bookingManager.getCurrentBooking().getIdentifier())) {
                    view.linkSuccess();

                } else {
                    // Among other bookings, only Complete counts as past; every other status is
                    // treated as future.
                    if (PhoneBookingStatus.Complete == booking.getStatus()) {
                        view.linkSuccessCompletedBooking();
                    } else {
                        view.linkSuccessFutureBooking();
                    }
                }
            }

            @Override
            public void failed(int reason) {
                view.linkFailure(reason);
            }
        });
    }
}
