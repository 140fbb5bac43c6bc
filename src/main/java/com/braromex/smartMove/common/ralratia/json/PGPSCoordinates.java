package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A latitude and longitude pair. Its keys sit flat beside an address's own fields (see
 * PPhoneAddress), so they must not clash with the address reference keys.
 */
public class PGPSCoordinates extends PItem
{
    public static final String FIELD_NAME_LATITUDE = "latitude";
    public static final String FIELD_NAME_LONGITUDE = "longitude";

    private double latitude = 0;
    private double longitude = 0;

    public PGPSCoordinates()
    {
    }

    public PGPSCoordinates(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Both keys are optional; a missing one reads as 0, which isValid rejects together with the
     * other at 0.
     */
    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        latitude = jsonObject.optDouble(FIELD_NAME_LATITUDE, 0);
        longitude = jsonObject.optDouble(FIELD_NAME_LONGITUDE, 0);
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        jsonObject.put(FIELD_NAME_LATITUDE, latitude);
        jsonObject.put(FIELD_NAME_LONGITUDE, longitude);
    }

    /**
     * True when the point lies within range and is not the unset point 0,0.
     */
    public boolean isValid()
    {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof PGPSCoordinates))
        {
            return false;
        }
        PGPSCoordinates other = (PGPSCoordinates) object;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString()
    {
        return "PGPSCoordinates [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
