/*
 * Posts a user settings request to the server as a JSON body, decodes the reply and reports either
 * the response or an error string resource to a listener that must not be null. A failure of any
 * kind and a non-zero message code from the server both end in the same error.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RResponse;
import com.braromex.smartMove.common.ralratia.json.RSetUserSettingsRequest;
import com.braromex.smartMove.common.ralratia.json.RSetUserSettingsResponse;
import com.ralratia.lib.R;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Asynchronous task for sending user settings to the server.
 */
public class UserSettingsSendTask extends AsyncTask<Void, Integer, RSetUserSettingsResponse> {

    /**
     * Interface for communicating results.
     */
    public interface Listener {
        void onResponseReceived(RResponse response);
        void onError(int errorId);
    }

    private String url;
    private RSetUserSettingsRequest request;
    private NetworkLayerAbstract network;
    private Listener listener;

    public UserSettingsSendTask(String url, RSetUserSettingsRequest request,
                                NetworkLayerAbstract network, Listener listener) {
        this.url = url;
        this.request = request;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected RSetUserSettingsResponse doInBackground(Void... params) {
        try {
            Timber.i("Sending user settings: %s", request);
            JSONObject requestJson = new JSONObject();
            // The request writes itself into an empty object, whose text then becomes the POST
            // body.
            request.writeObject(requestJson);

            return decodeResponse(
                    new HttpRequester.Builder(url)
                            .addRequestBody(requestJson.toString(), "application/json")
                            .setRequestType(HttpRequester.Builder.RequestType.POST)
                            .build(network)
                            .getObjectResponse()
            );
        } catch (Exception e) {
            // Any exception, whether from serialising, sending or decoding, becomes a null result
            // that onPostExecute reports as an error.
            return null;
        }
    }

    /**
     * Decodes the server's json response.
     *
     * @param object The json object.
     *
     * @return The decoded response.
     *
     * @throws JSONException If the response cannot be decoded.
     */
    private RSetUserSettingsResponse decodeResponse(JSONObject object) throws JSONException {

        RSetUserSettingsResponse response = new RSetUserSettingsResponse();
        // A JSONException raised here propagates to the catch in doInBackground.
        response.readObject(object);

        return response;
    }

    @Override
    public void onPostExecute(RSetUserSettingsResponse response) {
        if (response != null) {
            // A decoded reply counts as success only with message code 0; code 3, for example,
            // yields the same error id as a failed send.
            if (response.getMessageCode() != 0) {
                listener.onError(R.string.dialog_config_request_error);
            } else {
                listener.onResponseReceived(response);
            }
        } else {
            listener.onError(R.string.dialog_config_request_error);
        }
    }
}
