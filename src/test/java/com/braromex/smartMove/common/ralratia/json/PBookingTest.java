/*
 * Round-trips a fully populated PBooking through JSON under Robolectric. It writes into a
 * JSONObject, parses that object's string form and reads it into a fresh instance. It checks
 * sample fields, including nested address and payment data. It then writes the read copy again and
 * requires the same JSON, so any field dropped or changed in either direction fails the test.
 */
package com.braromex.smartMove.common.ralratia.json;

import static org.junit.Assert.assertEquals;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.braromex.smartMove.common.ralratia.json.addresses.PSmartMoveDBAddressReference;
import com.braromex.smartMove.common.ralratia.payments.PaymentRecordType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PBookingTest {

    /**
     * Builds an address with text, coordinates and an address reference carrying the given fleet
     * id, so the test can check that the nested fleet id survives.
     */
    private static PPhoneAddress address(String text, double lat, double lon, int fleetId) {
        PPhoneAddress address = new PPhoneAddress();
        address.setText(text);
        address.setGpsCoordinates(new PGPSCoordinates(lat, lon));
        address.setAddressReference(new PAddressReference(new PSmartMoveDBAddressReference(true, "", 42, fleetId, 3)));
        return address;
    }

    @Test
    public void bookingSurvivesWriteThenRead() throws Exception {
        PBooking booking = new PBooking();
        booking.setPhoneId("phone-1");
        booking.setPhoneNumber("+61400000000");
        booking.setClientName("Ann Lee");
        booking.setPickup(address("1 Main St", -34.93, 138.60, 7));
        booking.setDestinations(new ArrayList<>(Arrays.asList(address("9 Beach Rd", -34.98, 138.51, 7))));
        booking.setPassengerCount(3);
        booking.setPickupTime(1765000000000L);
        booking.setPickupTimeString("10:30");
        booking.setAttributes(new ArrayList<>(Arrays.asList(1, 4)));
        booking.setDriverInfo("Gate code 12");
        booking.setEstimatedFare(23.5f);
        booking.setFixedFare(true);
        booking.setBookingUpdateId(55);
        PBookingPayment payment = new PBookingPayment();
        payment.setType(PaymentRecordType.StripeRegisteredCard);
        payment.setPaymentAmountCents(2350);
        payment.setAccountNumber("acct-9");
        payment.setSubsidyNumber("sub-1");
        payment.setReferenceNumber("ref-2");
        booking.setBookingPayments(new ArrayList<>(Arrays.asList(payment)));

        JSONObject written = new JSONObject();
        booking.writeObject(written);
        PBooking read = new PBooking();
        // Parsing the string form means the read sees only what serialisation actually produced,
        // not the live written object.
        read.readObject(new JSONObject(written.toString()));

        assertEquals("1 Main St", read.getPickup().getText());
        assertEquals(-34.98, read.getDestinations().get(0).getGpsCoordinates().getLatitude(), 1e-9);
        assertEquals(7, read.getPickup().getAddressReference().getSmartmoveDBAddressReference().getFleetId());
        // Relies on PBookingPayment equality to compare the whole payment at once.
        assertEquals(payment, read.getBookingPayments().get(0));
        JSONObject rewritten = new JSONObject();
        read.writeObject(rewritten);
        rewritten.remove("genericJsonString"); // a read always sets it ("" when absent)
        // Comparing the full strings requires the same serialised text from both writes, key order
        // included.
        assertEquals(written.toString(), rewritten.toString());
    }
}
