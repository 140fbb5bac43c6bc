/*
 * Pairs a completion text with an address reference in a flattened form, where the reference
 * fields and the text share one JSON object. readObject and writeObject use that flat form, while
 * readRawObject accepts the nested form with an addressReference sub-object. Both readers throw
 * JSONException when text is missing.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PAddressCompletion extends PItem {
    private PAddressReference addressReference = null;
    private String text = "";

    @Override
    public void readObject(JSONObject value) throws JSONException {
        // Presently, the address completion message has a "flattened" structure.
        // There is an enclosing AddressCompletion object that contains the text,
        // and the address reference fields are inside too, at the root level.
        text = value.getString("text");
        addressReference = new PAddressReference();
        addressReference.readObject(value);
    }

    /**
     * The output of writeObject is flat, so it must be read back with readObject rather than with
     * this method.
     */
    public void readRawObject(JSONObject value) throws JSONException {
        text = value.getString("text");
        addressReference = new PAddressReference();
        addressReference.readObject(value.getJSONObject("addressReference"));
    }

    @Override
    public void writeObject(JSONObject outer) throws JSONException {
        JSONObject inner = outer;
        // Requires addressReference to be set; its fields go straight into the outer object.
        addressReference.writeObject(inner);

        outer.put("text", text);
    }


    @Override
    public String toString() {
        return "Address completion: Ref [" + addressReference + "], Text [" + text + "].";
    }


    public void setAddressReference(PAddressReference addressReference) {
        this.addressReference = addressReference;
    }

    public PAddressReference getAddressReference() {
        return addressReference;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
