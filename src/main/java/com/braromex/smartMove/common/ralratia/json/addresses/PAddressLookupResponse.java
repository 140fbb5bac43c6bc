/*
 * Returns the looked-up address for an address lookup request. The base class handles the header,
 * and the PPhoneAddress fields are read or written at the root only when header.isOk() returns
 * true.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PAddressLookupResponse extends PResponse {
    private PPhoneAddress address = new PPhoneAddress();

    public PAddressLookupResponse() {
        header.setResponseType("addressLookup");
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        super.readObject(value);

        // Replaced before the ok check, so a failed response leaves a fresh empty address rather
        // than a stale one.
        address = new PPhoneAddress();
        if (header.isOk()) {
            address.readObject(value);
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);

        if (header.isOk()) {
            address.writeObject(value);
        }
    }

    public PPhoneAddress getPhoneAddress() {
        return address;
    }

    public void setPhoneAddress(PPhoneAddress value) {
        address = value;
    }

    @Override
    public String toString() {
        return "Address lookup [" + address + "].";
    }

    @Override
    protected String getMessageDataType() {
        return "addressLookup";
    }
}
