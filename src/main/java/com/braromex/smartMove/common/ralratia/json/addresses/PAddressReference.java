/*
 * Points at an address in one of two sources, with addressSource choosing which nested reference
 * applies. Writing flattens the chosen reference into the same JSON object as the source name.
 * Reading accepts either that flat form or a sub-object keyed by the reference name. Equality
 * compares the source and both references, and treats two nulls as equal.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PAddressReference extends PItem {
    private PAddressSource addressSource = PAddressSource.None;

    private PSmartMoveDBAddressReference smartmoveDBAddressReference = null;

    private PGoogleAddressReference googleMapsReference = null;


    /**
     * Starts with source None and no references; writeObject rejects this until a source and its
     * reference are set.
     */
    public PAddressReference() {

    }

    /**
     * Sets only the source; the matching reference must still be supplied before writing.
     */
    public PAddressReference(PAddressSource source) {
        addressSource = source;
    }

    public PAddressReference(PGoogleAddressReference ref) {
        addressSource = PAddressSource.GoogleMaps;
        googleMapsReference = ref;
    }

    public PAddressReference(PSmartMoveDBAddressReference ref) {
        addressSource = PAddressSource.SmartMoveDB;
        smartmoveDBAddressReference = ref;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PAddressReference)) {
            return false;
        }

        PAddressReference cast = (PAddressReference)other;
        if (this.addressSource != cast.addressSource) {
            return false;
        }

        // Two null references count as equal, and a non-null one defers to its own equals.
        if (this.googleMapsReference == null) {
            if (cast.googleMapsReference != null) {
                return false;
            }
        } else {
            if (!this.googleMapsReference.equals(cast.googleMapsReference)) {
                return false;
            }
        }

        if (this.smartmoveDBAddressReference == null) {
            if (cast.smartmoveDBAddressReference != null) {
                return false;
            }
        } else {
            if (!this.smartmoveDBAddressReference.equals(cast.smartmoveDBAddressReference)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        // Both references are cleared, so only the one matching the new source remains.
        googleMapsReference = null;
        smartmoveDBAddressReference = null;

        // A missing source yields None, and an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        addressSource = PAddressSource.valueOf(
                value.optString("addressSource", PAddressSource.None.name()));

        if (addressSource == PAddressSource.SmartMoveDB) {
            smartmoveDBAddressReference = new PSmartMoveDBAddressReference();

            // Read from a sub-object if present, otherwise attempt to read from the root object.
            if (value.optJSONObject("smartmoveDBAddressReference") != null) {
                smartmoveDBAddressReference.readObject(value.optJSONObject("smartmoveDBAddressReference"));
            } else {
                smartmoveDBAddressReference.readObject(value);
            }
        } else if (addressSource == PAddressSource.GoogleMaps) {
            // In output from writeObject the googleMapsReference key holds a string, not an
            // object, so optJSONObject returns null and the root branch reads it back. A nested
            // object is used only when a sender supplies one.
            googleMapsReference = new PGoogleAddressReference();

            // Read from a sub-object if present, otherwise attempt to read from the root object.
            if (value.optJSONObject("googleMapsReference") != null) {
                googleMapsReference.readObject(value.optJSONObject("googleMapsReference"));
            } else {
                googleMapsReference.readObject(value);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unable to read from object. Address source [" + addressSource + "] is not supported.");
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        // Written first, so a None source throws after the key is already put. The reference
        // matching the source must be non-null, since it is called without a check.
        value.put("addressSource", addressSource.name());

        if (addressSource == PAddressSource.SmartMoveDB) {
            smartmoveDBAddressReference.writeObject(value);

        } else if (addressSource == PAddressSource.GoogleMaps) {
            googleMapsReference.writeObject(value);

        } else {
            throw new IllegalStateException(
                    "Unable to write to object. Address source [" + addressSource + "] is not supported.");
        }
    }

    @Override
    public String toString() {
        String value = "Phone Address: Source [" + addressSource + "]";
        value += ", SM DB Addr Ref [" + smartmoveDBAddressReference + "]";
        value += ", Google Maps Ref [" + googleMapsReference + "].";
        return value;
    }


    /**
     * Changing the source does not clear or set the references, so keep them consistent before
     * writing.
     */
    public void setAddressSource(PAddressSource source) {
        addressSource = source;
    }

    public PAddressSource getAddressSource() {
        return addressSource;
    }

    public void setSmartmoveDBAddressReference(PSmartMoveDBAddressReference smartmoveDBAddressReference) {
        this.smartmoveDBAddressReference = smartmoveDBAddressReference;
    }

    public PSmartMoveDBAddressReference getSmartmoveDBAddressReference() {
        return smartmoveDBAddressReference;
    }

    public void setGoogleMapsReference(PGoogleAddressReference googleMapsReference) {
        this.googleMapsReference = googleMapsReference;
    }

    public PGoogleAddressReference getGoogleMapsReference() {
        return googleMapsReference;
    }
}
