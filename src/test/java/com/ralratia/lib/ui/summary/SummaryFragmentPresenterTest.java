/*
 * Checks that the summary screen offers rating of a completed trip only for a limited time after
 * the trip ended. It builds the presenter around recording proxies and reads what the presenter
 * passes to allowRatingView.
 */
package com.ralratia.lib.ui.summary;

import static org.junit.Assert.assertEquals;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.NotificationHandler;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentPresenterTest {
    private final Map<String, Object> calls = new HashMap<>();
    /**
     * Set by ratingOffered before the presenter is built, so the fakes hand this booking to any
     * method that returns a Booking.
     */
    private Booking booking;

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        // Records one-argument calls by method name; Booking methods answer the current booking,
        // boolean methods false, and all others null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (args != null && args.length == 1) {
                calls.put(method.getName(), args[0]);
            }
            Class<?> r = method.getReturnType();
            return r == Booking.class ? booking : r == boolean.class ? false : null;
        });
    }

    /** Whether the summary offers the rating of a trip that ended the given time ago. */
    private Object ratingOffered(long endedMillisAgo) {
        PBooking trip = new PBooking();
        trip.setPickup(new PPhoneAddress());
        // The time argument is now minus endedMillisAgo, giving a "Complete" trip that ended that
        // long before the presenter runs.
        booking = new Booking(1, null, 1, 1, 10, trip, null, null, "Complete",
                System.currentTimeMillis() - endedMillisAgo, "Fleet", "UTC", null, false, 0, null, true, false);
        SummaryModel model = new SummaryModel();
        model.setBooking(booking);
        new SummaryFragmentPresenter(fake(SummaryFragmentContract.View.class), fake(AppStateInterface.class),
                fake(BookingManagerInterface.class), fake(AddressManagerInterface.class),
                fake(PaymentManagerInterface.class), new NotificationHandler(null), model, true, 3600, 5)
                .onViewAttached();
        // Null if allowRatingView was never called; calls is not cleared between the two calls in
        // one test, so this is its latest argument across both.
        return calls.get("allowRatingView");
    }

    @Test
    public void ratingWindowClosesWhenTimerExpires() {
        // A trip that ended 60 000 ms (one minute) ago is offered rating; one that ended 3 601 000
        // ms ago, an hour and a second, is not.
        assertEquals(true, ratingOffered(60_000));
        assertEquals(false, ratingOffered(3_601_000));
    }
}
