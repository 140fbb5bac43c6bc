/*
 * Gives booking slide presenters one shared way to format a booking's destinations as display
 * text.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.ui.mapfragment.MapViewModel;

import java.util.Iterator;
import java.util.List;

/**
 * Shared logic for booking slides
 */
public abstract class BookingSlidePresenter extends BookingSlideContract.Presenter {

    public BookingSlidePresenter(MapViewModel model) {
        super(model);
    }

    public String getDestinationText(PBooking booking) {
        // joins all destination texts one per line, null when there are no destinations
        List<PPhoneAddress> addresses = booking.getDestinations();
        String destFormatted = null;
        if (addresses != null && !addresses.isEmpty()) {
            StringBuilder destinationBuffer = new StringBuilder();
            Iterator<PPhoneAddress> iter = addresses.iterator();
            while (iter.hasNext()) {
                destinationBuffer.append(iter.next().getText());
                // The newline is added only when another address follows. Three destinations A, B
                // and C give "A\nB\nC" with no trailing break, and a single destination gives its
                // text alone.
                if (iter.hasNext()) {
                    destinationBuffer.append("\n");
                }
            }
            destFormatted = destinationBuffer.toString();
        }
        return destFormatted;
    }
}
