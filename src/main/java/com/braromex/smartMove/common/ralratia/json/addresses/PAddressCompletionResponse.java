/*
 * Carries the list of address completions that answers a completion request. The base class
 * handles the header first. The addresses array is read or written only when header.isOk() returns
 * true, so a failed response carries no list and reads back as empty.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

import com.braromex.smartMove.common.ralratia.json.PResponse;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAddressCompletionResponse extends PResponse {
    /**
     * Package-visible, and never left null by readObject or setAddresses.
     */
    ArrayList<PAddressCompletion> addresses = new ArrayList<PAddressCompletion>();

    public PAddressCompletionResponse() {
        header.setResponseType("addressCompletion");
    }

    @Override
    public void readObject(JSONObject value) throws JSONException {
        super.readObject(value);

        // Reset before the ok check, so earlier results never survive a new read.
        addresses = new ArrayList<PAddressCompletion>();
        if (header.isOk()) {
            // getJSONArray throws JSONException if an ok response lacks the addresses key; each
            // element is read in its flattened form.
            JSONArray arr = value.getJSONArray("addresses");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                PAddressCompletion item = new PAddressCompletion();
                item.readObject(obj);
                addresses.add(item);
            }
        }
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);

        if (header.isOk()) {
            JSONArray arr = new JSONArray();
            for (PAddressCompletion item : addresses) {
                JSONObject obj = new JSONObject();
                item.writeObject(obj);
                arr.put(obj);
            }
            value.put("addresses", arr);
        }
    }

    public void setAddresses(ArrayList<PAddressCompletion> value) {
        if (value == null) {
            addresses = new ArrayList<PAddressCompletion>();
        } else {
            // Copies the caller's list, so later changes to that list do not affect this response;
            // null becomes an empty list.
            addresses = new ArrayList<PAddressCompletion>(value);
        }
    }

    public ArrayList<PAddressCompletion> getAddresses() {
        return addresses;
    }


    @Override
    public String toString() {
        Iterator<PAddressCompletion> it;
        String value = "Address completions: ";

        if (addresses != null) {
            it = addresses.iterator();
            // Entries are joined by newlines; an empty list leaves just the prefix, and None.
            // appears only for a null list.
            while (it.hasNext()) {
                PAddressCompletion addr = it.next();
                value += ("[" + addr + "]");
                if (it.hasNext()) {
                    value += "\n";
                }
            }
        } else {
            value += "None.";
        }
        return value;
    }

    @Override
    protected String getMessageDataType() {
        return "addressCompletion";
    }
}
