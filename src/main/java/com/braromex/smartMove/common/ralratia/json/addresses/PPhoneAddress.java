/*
 * Holds a phone-entered address made of an address reference, free text and GPS coordinates, and
 * moves it to and from JSON through the PItem read and write pair. readObject reads all three
 * parts from one flat JSON object. readRawObject instead expects the reference and coordinates
 * nested under the "addressReference" and "gpsCoordinates" keys. writeObject writes the flat form,
 * so its output matches readObject rather than readRawObject. The constructor sets every field to
 * a non-null value, so a newly built object can be written straight away.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PPhoneAddress
        extends PItem
{
    private PAddressReference addressReference;
    private String text;
    private PGPSCoordinates gpsCoordinates;

    public PPhoneAddress()
    {
        this.addressReference = new PAddressReference();
        this.text = "";
        this.gpsCoordinates = new PGPSCoordinates();
    }

    @Override
    public void readObject(JSONObject jsonObject)
            throws JSONException
    {
        // A new reference object replaces the old one before reading, so values from an earlier
        // object are not reused.
        this.addressReference = new PAddressReference();
        this.addressReference.readObject(jsonObject);

        // A missing "text" key becomes the empty string, so text stays non-null after a read.
        this.text = jsonObject.optString("text", "");

        this.gpsCoordinates = new PGPSCoordinates();
        this.gpsCoordinates.readObject(jsonObject);
    }

    public void readRawObject(JSONObject jsonObject)
            throws JSONException
    {
        this.addressReference = new PAddressReference();
        // getJSONObject throws JSONException when "addressReference" is absent or is not an
        // object, so this key is required while the other two are optional.
        this.addressReference.readObject(jsonObject.getJSONObject("addressReference"));

        this.text = jsonObject.optString("text", "");

        JSONObject gpsCoordinatesJSONObject = jsonObject.optJSONObject("gpsCoordinates");
        // When "gpsCoordinates" is absent, the coordinates already held are kept. On a newly
        // constructed object those are the empty coordinates from the constructor.
        if (gpsCoordinatesJSONObject != null)
        {
            this.gpsCoordinates = new PGPSCoordinates();
            this.gpsCoordinates.readObject(gpsCoordinatesJSONObject);
        }
    }

    @Override
    public void writeObject(JSONObject jsonObject)
            throws JSONException
    {
        // The reference must be non-null here. The constructor and both read methods always set
        // one; only setAddressReference(null) can clear it.
        this.addressReference.writeObject(jsonObject);

        jsonObject.put("text", this.text);

        // Coordinates are null only after setGpsCoordinates(null). In that case no coordinate keys
        // are written.
        if (this.gpsCoordinates != null)
        {
            this.gpsCoordinates.writeObject(jsonObject);
        }
    }

    @Override
    public String toString()
    {
        return "PPhoneAddress [addressReference=" + this.addressReference + ", " +
                "text=" + this.text + ", gpsCoordinates=" + this.gpsCoordinates + "]";
    }

    public void setAddressReference(PAddressReference addressReference)
    {
        this.addressReference = addressReference;
    }

    public PAddressReference getAddressReference()
    {
        return this.addressReference;
    }

    public String getText()
    {
        return this.text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setGpsCoordinates(PGPSCoordinates gpsCoordinates)
    {
        this.gpsCoordinates = gpsCoordinates;
    }

    public PGPSCoordinates getGpsCoordinates()
    {
        return this.gpsCoordinates;
    }

    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof PPhoneAddress))
        {
            return false;
        }

        PPhoneAddress castObject = (PPhoneAddress) object;
        // Two phone addresses are equal only when the reference, the coordinates and the text all
        // match under the two-argument equals helper.
        if (!equals(this.addressReference, castObject.addressReference) ||
                !equals(this.gpsCoordinates, castObject.gpsCoordinates) ||
                !equals(this.text, castObject.text))
        {
            return false;
        }
        return true;
    }
}
