package com.ralratia.lib.core.data;

/**
 * A passenger's rating of a booking: punctuality ("time"), driver and vehicle scores and a
 * comment. The booking gives the fleet and booking ids the rating is sent for.
 */
public class Rating {

    private final int ratingTime;
    private final int ratingDriver;
    private final int ratingVehicle;
    private final String comment;
    private final Booking booking;

    public Rating(final int ratingTime, final int ratingDriver, final int ratingVehicle, final String comment, final Booking booking) {
        this.ratingTime = ratingTime;
        this.ratingDriver = ratingDriver;
        this.ratingVehicle = ratingVehicle;
        this.comment = comment;
        this.booking = booking;
    }

    public int getRatingTime() {
        return ratingTime;
    }

    public int getRatingDriver() {
        return ratingDriver;
    }

    public int getRatingVehicle() {
        return ratingVehicle;
    }

    public String getComment() {
        return comment;
    }

    public int getFleetId() {
        return booking.getFleetId();
    }

    public long getBookingId() {
        return booking.getBookingId();
    }

    @Override
    public String toString() {
        return String.format("Rating[time=%d, driver=%d, vehicle=%d, comment=\"%s\", booking=%s]", ratingTime, ratingDriver, ratingVehicle, comment, booking.getIdentifier());
    }
}
