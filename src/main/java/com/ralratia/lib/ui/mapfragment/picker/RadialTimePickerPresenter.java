/*
 * A thin pass-through with no state: every call goes straight to the shared PickupTimeModel.
 */
package com.ralratia.lib.ui.mapfragment.picker;

import com.ralratia.lib.core.bookings.LocalTime;

/**
 * Keeps the time dialog's choice in the shared pickup time model.
 */
public class RadialTimePickerPresenter extends RadialTimePickerContract.Presenter {

    public RadialTimePickerPresenter(PickupTimeModel model) {
        super(model);
    }

    @Override
    LocalTime getLocalTime() {
        return getModel().getPickupLocalTime();
    }

    @Override
    void setLocalTime(LocalTime localTime) {
        // Clears any instant the model had already validated.
        getModel().setPickupLocalTime(localTime);
    }

    @Override
    void timeSelected() {
        // The outcome arrives as model events, not as a return value.
        getModel().validatePickupTime();
    }

    /**
     * Nothing is registered on attach, so there is nothing to remove.
     */
    @Override
    public void onViewDetached() {
    }
}
