/*
 * Checks that BookingPaymentPresenter gives the same total whether the tip is entered as a
 * percentage or in dollars. The view, payment manager and notifications are replaced by recording
 * proxies, and each assertion reads the latest argument a view method received.
 */
package com.ralratia.lib.ui.payment;

import static org.junit.Assert.assertEquals;

import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.payments.StripePaymentDetails;
import com.ralratia.lib.core.notifications.NotificationInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookingPaymentPresenterTest {
    /** Last single argument each fake was called with, by method name. */
    private final Map<String, Object> calls = new HashMap<>();

    /**
     * Builds a dynamic proxy for any interface that records each one-argument call under its
     * method name. Boolean methods answer true only for paymentPending, int methods answer 0, and
     * all others answer null.
     */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (args != null && args.length == 1) {
                calls.put(method.getName(), args[0]);
            }
            Class<?> r = method.getReturnType();
            // The payment request stays pending; the charge result has not arrived.
            return r == boolean.class ? method.getName().equals("paymentPending") : r == int.class ? 0 : null;
        });
    }

    @Test
    public void tipAsPercentOrDollarsGivesSameTotal() {
        StripePaymentDetails details = new StripePaymentDetails();
        details.setAmountFare(2000);
        details.setRequestedFeePercent("5");
        PPaymentAuthorisationResponse request = new PPaymentAuthorisationResponse();
        request.setPaymentDetails(details);
        BookingPaymentModel model = new BookingPaymentModel();
        model.setPaymentAuthorisationResponse(request);
        BookingPaymentPresenter presenter = new BookingPaymentPresenter(fake(BookingPaymentContract.View.class),
                fake(PaymentManagerInterface.class), fake(NotificationInterface.class), model);
        presenter.onViewAttached();

        // 15 percent of the 20.00 fare is 3.00, which the presenter pushes to the dollar field.
        presenter.tipPercentageChange("15");
        assertEquals("3.00", calls.get("updateTipEntryDollars"));
        // Feeds back the dollar text the view was told to show, as confirming the entry would.
        presenter.tipEnteredAction((String) calls.get("updateTipEntryDollars"));
        // Kept now because the dollar path below overwrites the populateTotal entry.
        Object totalByPercent = calls.get("populateTotal");

        presenter.tipDollarChange("3");
        assertEquals("15", calls.get("updateTipEntryPercent"));
        presenter.tipEnteredAction("3");
        // 20.00 fare + 3.00 tip + 5% fee on both.
        assertEquals(24.15, (Double) calls.get("populateTotal"), 0.001);
        // assertEquals on the two boxed Doubles uses equals, so the totals must match exactly, not
        // just within the tolerance above.
        assertEquals(totalByPercent, calls.get("populateTotal"));
    }
}
