package com.braromex.smartMove.common.ralratia.model;

/**
 * Whether a fleet can take a proposed booking, and if not why. The code travels as
 * bookingEligibilityCode in a fleet candidate.
 */
public enum BookingEligibility
{
    ValidBooking(0),
    CallerBlockedFromRalraTia(1),
    PickupLocationNotServicedByFleet(2),
    PassengerNumberExceedsSupportedPassengers(3),
    VehicleTypeNotSupported(4),
    BookingTimeNotSupported(5);

    private final int code;

    BookingEligibility(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Looks up by code; an unknown code gives null.
     */
    public static BookingEligibility getBookingEligibility(int code)
    {
        for (BookingEligibility eligibility : values())
        {
            if (eligibility.code == code)
            {
                return eligibility;
            }
        }
        return null;
    }
}
