/*
 * Holds a Google Maps address reference plus its display parts, which are either a place name or a
 * street prefix, street and state, with area in both cases. readObject and writeObject share one
 * flat layout, and isPlace chooses which fields are read and written. Reading accepts the
 * reference under either reference or googleMapsReference, while writing uses googleMapsReference
 * only.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PGoogleAddressReference extends PItem {

    private String googleMapsReference = null;
    private boolean isPlace = false;
    private String placeName = null;
    private String streetPrefix = null;
    private String street = null;
    private String area = null;
    private String state = null;

    public PGoogleAddressReference() {

    }

    /**
     * A null argument leaves its field null.
     */
    public PGoogleAddressReference(String googleMapsReference, boolean isPlace,
                                   String placeName, String streetPrefix, String street,
                                   String area, String state) {
        if (googleMapsReference != null) {
            this.googleMapsReference = googleMapsReference;
        }
        this.isPlace = isPlace;
        if (placeName != null) {
            this.placeName = placeName;
        }
        if (streetPrefix != null) {
            this.streetPrefix = streetPrefix;
        }
        if (street != null) {
            this.street = street;
        }
        if (area != null) {
            this.area = area;
        }
        if (state != null) {
            this.state = state;
        }
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {

        // optString yields an empty string for a missing key, so after a read these fields are
        // empty rather than null.
        area = value.optString("area");
        googleMapsReference = value.optString("reference");
        // Example: for {googleMapsReference: "x"} the first lookup gives "", so the second key is
        // read; this is the path taken when reading writeObject's output.
        if (googleMapsReference == null || googleMapsReference.isEmpty()) {
            // Fall back to the "googleMapsReference" field name.
            googleMapsReference = value.optString("googleMapsReference");
        }
        isPlace = value.optBoolean("isPlace");
        // Only the fields of the chosen branch are assigned; those of the other branch keep
        // whatever values they held before.
        if (isPlace) {
            placeName = value.optString("placeName");
        } else {
            streetPrefix = value.optString("streetPrefix");
            street = value.optString("street");
            state = value.optString("state");
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        // putOpt skips null values, so unset fields are left out, while empty strings from a read
        // are still written.
        value.putOpt("googleMapsReference", googleMapsReference);
        value.put("isPlace", isPlace);
        if (isPlace) {
            value.putOpt("placeName", placeName);
        } else {
            value.putOpt("streetPrefix", streetPrefix);
            value.putOpt("street", street);
            value.putOpt("state", state);
        }
        // Area is written for places and streets alike, matching readObject.
        value.putOpt("area", area);
    }

    /**
     * Returns the value read from either key name.
     */
    public String getReference() {
        return googleMapsReference;
    }

    public void setGoogleMapsReference(String googleMapsReference) {
        this.googleMapsReference = googleMapsReference;
    }

    public boolean getIsPlace() {
        return isPlace;
    }

    public void setIsPlace(boolean isPlace) {
        this.isPlace = isPlace;
    }

    public String getStreetPrefix() {
        return streetPrefix;
    }

    public void setStreetPrefix(String streetPrefix) {
        this.streetPrefix = streetPrefix;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    @Override
    public String toString() {
        return "PGoogleAddressReference [googleMapsReference=" + googleMapsReference + ", isPlace="
                + isPlace + ", placeName=" + placeName + ", streetPrefix=" + streetPrefix
                + ", street=" + street + ", area=" + area + ", state=" + state + "]";
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails this instanceof check and returns false.
        if (!(other instanceof PGoogleAddressReference)) {
            return false;
        }

        PGoogleAddressReference y = (PGoogleAddressReference) other;

        // Each string pair goes through the inherited two-argument equals helper, after the
        // isPlace flags are compared.
        return this.isPlace == y.isPlace &&
                equals(this.googleMapsReference, y.googleMapsReference) &&
                equals(this.placeName, y.placeName) &&
                equals(this.streetPrefix, y.streetPrefix) &&
                equals(this.street, y.street) &&
                equals(this.area, y.area) &&
                equals(this.state, y.state);
    }
}
