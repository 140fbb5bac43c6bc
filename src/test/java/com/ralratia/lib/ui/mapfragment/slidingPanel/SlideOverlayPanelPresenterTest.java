/*
 * Tests SlideOverlayPanelPresenter against a MapViewModel whose collaborators are
 * java.lang.reflect.Proxy fakes. The first test shows that ineligible fleet candidates only report
 * their reason to the view, while an eligible one becomes the proposed booking with its fare. The
 * second feeds the model's fleet search from a mutable list and a preferred fleet id, and checks
 * which candidate is proposed directly and how the others are ordered for the user to choose.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFareEstimate;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.location.AddressManagerInterface;
import com.ralratia.lib.ui.mapfragment.MapViewModel;
import com.ralratia.lib.ui.mapfragment.picker.PickupTimeModel;
import com.ralratia.lib.util.FareUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SlideOverlayPanelPresenterTest {

    /**
     * First arguments of the recorded view calls, in call order.
     */
    private final List<Object> shown = new ArrayList<>();

    /**
     * An implementation answering empty values, which records the arguments of calls named record.
     */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, String record) {
        // Records args[0] only when the method name matches; a null record never matches, so such
        // fakes record nothing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().equals(record)) {
                shown.add(args[0]);
            }
            Class<?> r = method.getReturnType();
            if (r == List.class) {
                return new ArrayList<>();
            }
            // Other return types get null, so code that uses such a result needs its own fake.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    /**
     * Fares are given in hundredths, as the first test shows: 1250 becomes 12.5f and "$12.50".
     */
    private PFleetCandidate candidate(int eligibility, int fare) {
        PFleetCandidate candidate = new PFleetCandidate();
        candidate.setFleet(new PFleet());
        candidate.setBookingEligibilityCode(eligibility);
        PFareEstimate estimate = new PFareEstimate();
        estimate.setFareEstimate(fare);
        estimate.setFixedPrice(true);
        candidate.setFareEstimate(estimate);
        return candidate;
    }

    @Test
    public void ineligibleCandidateShowsItsReasonAndEligibleOneItsFare() {
        MapViewModel model = new MapViewModel(fake(AppStateInterface.class, null),
                fake(BookingManagerInterface.class, null), fake(AuthenticationManagerInterface.class, null), 5,
                fake(AddressManagerInterface.class, null), new PickupTimeModel(null), new int[0]);
        SlideOverlayPanelPresenter presenter = new SlideOverlayPanelPresenter(
                fake(SlidePanelOverlayContract.View.class, "indicateIneligible"), null, null, model);

        // Eligibility code 4 is expected to show the unsupported vehicle type reason, and 99 the
        // unknown reason.
        presenter.setBookingForConfirmation(new PBooking(), candidate(4, 900));
        presenter.setBookingForConfirmation(new PBooking(), candidate(99, 900));
        assertEquals(List.of(R.string.booking_eligibility_vehicle_type_not_supported,
                R.string.booking_eligibility_unknown), shown);
        // Ineligible candidates leave no proposed booking.
        assertNull(model.getProposedBooking());

        PFleetCandidate valid = candidate(0, 1250);
        presenter.setBookingForConfirmation(new PBooking(), valid);
        assertEquals(12.5f, model.getProposedBooking().getBooking().getEstimatedFare(), 0.001f);
        assertEquals("$12.50", FareUtil.toDisplayInDollars(RuntimeEnvironment.getApplication().getResources(),
                valid.getFareEstimate().getFareEstimate()));
    }

    @Test
    public void oneOrThePreferredFleetGoesToConfirmationOthersAreListedByFare() {
        int[] preferred = {0};
        List<PFleetCandidate> found = new ArrayList<>();
        // The preferred fleet id is read from the array on every call, so the test can change it
        // between bookings.
        AppStateInterface appState = (AppStateInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AppStateInterface.class}, (proxy, method, args) -> method.getName().equals("getAppSettings")
                        ? new RAppSettings() : method.getName().equals("getPreferredFleetId") ? preferred[0] : null);
        // Every call is answered at once through its second argument, passing a copy of found, so
        // each search sees the list as it is at that moment.
        FleetManagerInterface fleets = (FleetManagerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FleetManagerInterface.class}, (proxy, method, args) -> {
                    ((FleetManagerInterface.ServiceableFleetsListener) args[1]).onSuccess(new LinkedHashSet<>(found), false);
                    return null;
                });
        MapViewModel model = new MapViewModel(appState, fake(BookingManagerInterface.class, null),
                fake(AuthenticationManagerInterface.class, null), 5, fake(AddressManagerInterface.class, null),
                new PickupTimeModel(null), new int[0]);
        // Attached once; the later setPhoneBooking calls go through it.
        new SlideOverlayPanelPresenter(fake(SlidePanelOverlayContract.View.class, null), appState, fleets, model).onViewAttached();
        PFleetCandidate a = candidate(0, 900);
        PFleetCandidate b = candidate(0, 0);
        PFleetCandidate c = candidate(0, 1200);
        c.getFleet().setFleetId(7);

        found.add(a);
        model.setPhoneBooking(new PBooking());
        // A single candidate is proposed directly.
        assertEquals(a, model.getProposedBooking().getFleetCandidate());

        found.addAll(List.of(b, c));
        preferred[0] = 7;
        // Clearing the proposal first keeps the previous result from standing in for the new one.
        model.setProposedBooking(null);
        model.setPhoneBooking(new PBooking());
        // Among several candidates, the one whose fleet id matches the preference is proposed.
        assertEquals(c, model.getProposedBooking().getFleetCandidate());

        // Without a preference the user chooses: cheapest first, no estimate last.
        preferred[0] = 0;
        model.setProposedBooking(null);
        model.setPhoneBooking(new PBooking());
        assertNull(model.getProposedBooking());
        // Gives a(900), then c(1200), then b, whose 0 counts as no estimate and goes last.
        assertEquals(List.of(a, c, b), model.getFleetCandidates());
    }
}
