/*
 * Resolves a chosen address reference into a full PPhoneAddress by posting it to resolve servlets.
 * The reference comes either directly with its source text, or from a PAddressCompletion whose
 * text is kept. doInBackground picks the servlet list and the reference payload by the reference's
 * source, SmartMove database or Google Maps, then tries the URLs in order until one answers.
 * decodeResponse parses the reply and may fill in a missing street prefix from the source text.
 * onPostExecute passes the address on or reports errorMessageId.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PItem;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressSource;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AddressResolveTask extends AsyncTask<Void, Integer, PPhoneAddress> {

    private PAddressReference addressRef;
    private PAddressCompletion addressCompletion;
    private AppStateInterface appState;
    private String text;
    private Listener listener;
    /**
     * Generic error used for every null result except the no-network case, which overrides it.
     */
    private int errorMessageId = R.string.dialog_address_resolve_error;

    public AddressResolveTask(PAddressCompletion addressCompletion, AppStateInterface appState, Listener listener) {
        this.addressCompletion = addressCompletion;
        // Only the completion's text is copied here; the reference itself is read from the
        // completion later, in doInBackground.
        this.text = (addressCompletion != null) ? addressCompletion.getText() : null;
        this.appState = appState;
        this.listener = listener;
    }

    public AddressResolveTask(PAddressReference addressRef, String text, AppStateInterface appState, Listener listener) {
        this.addressRef = addressRef;
        this.text = text;
        this.appState = appState;
        this.listener = listener;
    }

    @Override
    protected PPhoneAddress doInBackground(Void... params) {
        if (!appState.isNetworkAvailable()) {
            errorMessageId = R.string.dialog_no_internet;
            return null;
        }

        if (appState == null || appState.getAppSettings() == null || appState.getAppSettings().getServerData() == null) {
            Timber.e("App is not correctly initialised");
            return null;
        }

        List<String> urls = new ArrayList<String>();
        // A directly given reference wins; the completion is consulted only when no reference was
        // passed.
        PAddressReference addrRef = (addressRef == null) ? addressCompletion.getAddressReference() : addressRef;

        Timber.i("Requesting address lookup for %s", addrRef != null ? addrRef.toString() : null);

        if (addrRef == null) {
            Timber.e("Invalid reference");
            return null;
        }

        PItem phoneAddressRef = null;
        // Sources other than SmartMoveDB and GoogleMaps end the task with null and the generic
        // error.
        switch (addrRef.getAddressSource()) {
            case SmartMoveDB:
                urls.addAll(appState.getAddressResolveSmartmoveServletUrl());
                phoneAddressRef = addrRef.getSmartmoveDBAddressReference();
                break;

            case GoogleMaps:
                urls.addAll(appState.getAddressResolveGoogleServletUrl());
                phoneAddressRef = addrRef.getGoogleMapsReference();
                break;

            default:
                return null;
        }

        PPhoneAddress address = null;

        for (String url : urls) {
            try  {
                JSONObject jObj = new JSONObject();
                // Only the source-specific reference, not the whole PAddressReference, is
                // serialised as the POST body.
                phoneAddressRef.writeObject(jObj);

                HttpRequester requester = new HttpRequester.Builder(url)
                        .setRequestType(HttpRequester.Builder.RequestType.POST)
                        .addRequestBody(jObj.toString(), "application/json")
                        .build(appState.getNetworkLayer());

                // decodeResponse returns a new address whenever it does not throw, so the first
                // URL whose request and parsing succeed ends the loop. Failed URLs are logged and
                // the next one is tried, and if all of them fail the result stays null.
                address = decodeResponse(requester.getObjectResponse());
                if (address != null) {
                    break;
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to resolve address from url: %s", url);
            }
        }

        return address;
    }

    private PPhoneAddress decodeResponse(JSONObject json) throws JSONException {
        PPhoneAddress address = new PPhoneAddress();
        address.readRawObject(json);

        // A Google Maps street address that is no place and has no street prefix takes its prefix
        // from the text it was resolved from: what that text has in front of the resolved address
        // ("20 George Street, Sydney" against "George Street, Sydney" gives "20").
        if (address.getAddressReference() != null
                && address.getAddressReference().getAddressSource() == PAddressSource.GoogleMaps
                && !address.getAddressReference().getGoogleMapsReference().getIsPlace()
                && (address.getAddressReference().getGoogleMapsReference().getStreetPrefix() == null ||
                address.getAddressReference().getGoogleMapsReference().getStreetPrefix().isEmpty())
                && text != null
                && address.getText() != null
                && !address.getText().isEmpty()) {

            // Only the length difference is used, so the prefix is taken on the assumption that
            // both texts share the same ending. If the resolved text is as long as the source text
            // or longer, nothing changes.
            int diff = text.length() - address.getText().length();
            if (diff > 0) {
                String streetPrefix = text.substring(0, diff).trim();
                // The stored prefix is null or empty at this point, so the only case skipped is an
                // empty trimmed prefix when the stored one is also empty.
                if (!streetPrefix.equalsIgnoreCase(address.getAddressReference().getGoogleMapsReference().getStreetPrefix())) {
                    address.getAddressReference().getGoogleMapsReference().setStreetPrefix(streetPrefix);
                }
            }
        }

        return address;
    }

    @Override
    public void onPostExecute(PPhoneAddress address) {
        // A null address shows the no-network error if that was the cause, else the generic resolve error.
        if (address != null) {
            listener.onAddressForAddressCompletionResponse(address);
        } else {
            listener.onError(errorMessageId);
        }
    }

    public interface Listener {
        void onAddressForAddressCompletionResponse(PPhoneAddress list);
        void onError(int errorMessageId);
    }
}
