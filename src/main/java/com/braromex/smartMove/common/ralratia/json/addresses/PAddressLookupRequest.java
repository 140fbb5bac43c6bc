/*
 * Asks for the full details of one address, identified either by a SmartMove database reference or
 * by a Google Maps reference string. After the base class handles the header, the addressSource
 * name decides which reference is read or written. The database reference is flattened into the
 * root object, while the Google one is a single string field. Only one reference is filled after a
 * read.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PAddressLookupRequest extends PRequest {
    private PAddressSource addressSource = PAddressSource.None;
    private PSmartMoveDBAddressReference smartmoveDBAddressReference = null;
    private String googleMapsReference = null;

    public PAddressLookupRequest() {
        header.setRequestType("addressLookup");
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        super.readObject(value);

        // Cleared first, so a reference from an earlier read cannot survive beside the new source.
        smartmoveDBAddressReference = null;
        googleMapsReference = null;

        // Enum.valueOf throws IllegalArgumentException for an unknown name, and a missing key
        // yields None, which the else branch rejects.
        addressSource = PAddressSource.valueOf(
                value.optString("addressSource", PAddressSource.None.name()));

        if (addressSource == PAddressSource.SmartMoveDB) {
            smartmoveDBAddressReference = new PSmartMoveDBAddressReference();
            smartmoveDBAddressReference.readObject(value);
        } else if (addressSource == PAddressSource.GoogleMaps) {
            // getString throws JSONException when the Google Maps reference is absent.
            googleMapsReference = value.getString("googleMapsReference");
        } else {
            throw new IllegalArgumentException(
                    "Address source is either not specified or invalid.");
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);

        // The source is put before validation, so a None source throws only after the header and
        // the source are already in value.
        value.put("addressSource", addressSource.name());

        // The reference for the chosen source must be set; the other one is not written.
        if (addressSource == PAddressSource.SmartMoveDB) {
            if (smartmoveDBAddressReference == null) {
                throw new IllegalStateException("Cannot write SmartMove database address reference "
                                + "it hasn't been specified.");
            }
            smartmoveDBAddressReference.writeObject(value);
        } else if (addressSource == PAddressSource.GoogleMaps) {
            value.put("googleMapsReference", googleMapsReference);
        } else {
            throw new IllegalStateException("Address source is either not specified or invalid.");
        }
    }

    @Override
    public String toString() {
        return "PAddressLookupRequest{" +
                "addressSource=" + addressSource +
                ", smartmoveDBAddressReference=" + smartmoveDBAddressReference +
                ", googleMapsReference=" + googleMapsReference +
                '}';
    }

    public void setAddressSource(PAddressSource addressSource) {
        this.addressSource = addressSource;
    }

    public PAddressSource getAddressSource() {
        return addressSource;
    }

    public void setSmartmoveDBAddressReference(PSmartMoveDBAddressReference value) {
        smartmoveDBAddressReference = value;
    }

    public PSmartMoveDBAddressReference getSmartmoveDBAddressReference() {
        return smartmoveDBAddressReference;
    }

    public void setGoogleMapsReference(String googleMapsReference) {
        this.googleMapsReference = googleMapsReference;
    }

    public String getGoogleMapsReference() {
        return googleMapsReference;
    }

    @Override
    protected String getMessageDataType() {
        return "addressLookup";
    }
}
