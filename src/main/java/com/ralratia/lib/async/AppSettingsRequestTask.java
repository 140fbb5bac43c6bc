/*
 * Posts an app settings request as JSON to a given URL in the background and reports the decoded
 * settings to a listener. doInBackground serialises the request, sends it and decodes the reply
 * into an RAppSettingsResponse; any exception gives null. onPostExecute treats null and a non-zero
 * message code the same way, reporting the config request error.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RAppSettingsRequest;
import com.braromex.smartMove.common.ralratia.json.RAppSettingsResponse;
import com.ralratia.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AppSettingsRequestTask extends AsyncTask<Void, Integer, RAppSettingsResponse> {

    private NetworkLayerAbstract network;
    private String url;
    private RAppSettingsRequest request;
    private Listener listener;

    public AppSettingsRequestTask(String url, RAppSettingsRequest request, NetworkLayerAbstract network, Listener listener) {
        this.url = url;
        this.request = request;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected RAppSettingsResponse doInBackground(Void... params) {
        try {
            JSONObject jObj = new JSONObject();
            request.writeObject(jObj);

            HttpRequester requester = new HttpRequester.Builder(url)
                    .addRequestBody(jObj.toString(), "application/json")
                    .setRequestType(HttpRequester.Builder.RequestType.POST)
                    .build(network);

            return decodeResponse(requester.getObjectResponse());
        } catch (Exception e) {
            Timber.e(e, "Failed to fetch app settings");
            return null;
        }
    }

    /**
     * A JSON error from readObject propagates to doInBackground's catch and becomes null.
     */
    private RAppSettingsResponse decodeResponse(JSONObject json) throws JSONException {
        RAppSettingsResponse response = new RAppSettingsResponse();
        response.readObject(json);
        return response;
    }

    @Override
    public void onPostExecute(RAppSettingsResponse response) {
        if (response != null) {
            // A reply that parsed but carries a non-zero message code is reported like a failed
            // request; only code 0 passes the settings on.
            if (response.getMessageCode() != 0) {
                listener.onError(R.string.dialog_config_request_error);
            } else {
                listener.onAppSettingsReceived(response.getAppSettings());
            }
        } else {
            listener.onError(R.string.dialog_config_request_error);
        }
    }

    public interface Listener {
        void onAppSettingsReceived(RAppSettings settings);

        void onError(int errorMessageId);
    }


}
