/*
 * Converts a booking status, with an optional vehicle location, to and from a JSON object that
 * holds them as nested objects under bookingStatus and vehicleLocation. It stands alone, outside
 * RRequest and RResponse, so it carries no common request or response keys; the nested objects map
 * their own fields through their readObject and writeObject.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a booking status and an optional vehicle location
 *
 */
public class RExternalBookingStatus
{
    private static final String KEY_BOOKING_STATUS = "bookingStatus";
    private static final String KEY_VEHICLE_LOCATION = "vehicleLocation";

    private PBookingStatus bookingStatus;
    private PVehicleLocation vehicleLocation;

    /**
     * Constructor
     */
    public RExternalBookingStatus()
    {
        super();
    }

    /**
     * @return the bookingStatus
     */
    public PBookingStatus getBookingStatus()
    {
        return bookingStatus;
    }

    /**
     * @param bookingStatus the bookingStatus to set
     */
    public void setBookingStatus(PBookingStatus bookingStatus)
    {
        this.bookingStatus = bookingStatus;
    }

    /**
     * @return the vehicleLocation
     */
    public PVehicleLocation getVehicleLocation()
    {
        return vehicleLocation;
    }

    /**
     * @param vehicleLocation the vehicleLocation to set
     */
    public void setVehicleLocation(PVehicleLocation vehicleLocation)
    {
        this.vehicleLocation = vehicleLocation;
    }

    public void readObject(JSONObject jsonObject) throws JSONException
    {
        // bookingStatus is required: getJSONObject throws JSONException when it is missing, before
        // any field is changed.
        JSONObject bookingStatusObject = jsonObject.getJSONObject(KEY_BOOKING_STATUS);
        bookingStatus = new PBookingStatus();

        bookingStatus.readObject(bookingStatusObject);

        // optJSONObject yields null for a missing or non-object value; in that case
        // vehicleLocation keeps whatever it held before, null on a fresh instance.
        JSONObject vehicleLocationObject = jsonObject.optJSONObject(KEY_VEHICLE_LOCATION);
        if (vehicleLocationObject != null)
        {
            vehicleLocation = new PVehicleLocation();
            vehicleLocation.readObject(vehicleLocationObject);
        }
    }

    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        JSONObject bookingStatusObject = new JSONObject();
        // bookingStatus must be set before writing, since it is used here without a null check.
        bookingStatus.writeObject(bookingStatusObject);
        jsonObject.put(KEY_BOOKING_STATUS, bookingStatusObject);

        if (vehicleLocation != null)
        {
            JSONObject vehicleLocationObject = new JSONObject();
            vehicleLocation.writeObject(vehicleLocationObject);
            jsonObject.put(KEY_VEHICLE_LOCATION, vehicleLocationObject);
        }
    }

    @Override
    public String toString()
    {
        return "RExternalBookingStatus{" +
                "bookingStatus=" + bookingStatus +
                ", vehicleLocation=" + vehicleLocation +
                '}';
    }
}
