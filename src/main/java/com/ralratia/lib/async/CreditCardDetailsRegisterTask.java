/*
 * Sends card details to the registration server on a background thread and stores the card the
 * server returns on the device. doInBackground builds a JSON request from the app, device and
 * token in appState and posts it. onPostExecute then updates or adds the returned card in the data
 * store, depending on whether its fingerprint is already known. The listener hears success only
 * after that store call completes, and failures at any stage reach it as an error message.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.RSetCreditCardDetailsRequest;
import com.braromex.smartMove.common.ralratia.json.RSetCreditCardDetailsResponse;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Task for registering credit card details.
 *
 */
public class CreditCardDetailsRegisterTask extends AsyncTask<Void,Integer,RSetCreditCardDetailsResponse> {

    private static final String SERVER_ERROR_MESSAGE = "Communication error";
    /**
     * Starts as the generic communication message and is replaced only when no network is
     * available; onPostExecute reads it only when the background result is null.
     */
    private String errorMessage = SERVER_ERROR_MESSAGE;

    private AppStateInterface appState;
    private PCreditCardDetails details;
    private DataStoreInterface dataStore;
    /**
     * Fingerprints of cards already stored; membership decides between updating and adding the
     * card.
     */
    private Set<String> fingerprints;
    private Listener listener;

    public interface Listener {
        void onSuccess();
        void onError(String errorMessage);
    }

    public CreditCardDetailsRegisterTask(AppStateInterface appState, PCreditCardDetails details, 
            DataStoreInterface dataStore, Set<String> fingerprints, Listener listener) {
        this.appState = appState;
        this.details = details;
        this.dataStore = dataStore;
        this.fingerprints = fingerprints;
        this.listener = listener;
    }

    /**
     * This runs on the background thread. It returns null on any request, network or JSON failure,
     * and onPostExecute reports that as SERVER_ERROR_MESSAGE; no network at all is reported as no connection.
     */
    @Override
    protected RSetCreditCardDetailsResponse doInBackground(Void... params) {
        Timber.i("Registering credit card details %s",details.getLast4());

        // The request is skipped when the device reports no network, so no HTTP call is attempted.
        if (!appState.isNetworkAvailable()) {
            Timber.w("No network");
            errorMessage = "No connection to server";
            return null;
        }

        RSetCreditCardDetailsRequest request = new RSetCreditCardDetailsRequest();

        request.setAppId(appState.getPackageName());
        request.setPhoneId(appState.getDeviceId());
        request.setToken(appState.getServerRequestToken());

        request.setCreditCardDetails(details);

        RSetCreditCardDetailsResponse response = null;

        try {
            JSONObject requestJson = new JSONObject();
            JSONObject responseJson;

            // The request is serialized into requestJson first, because the builder takes the body
            // as a string.
            request.writeObject(requestJson);

            responseJson = new HttpRequester.Builder(appState.getCreditCardRegistrationUrl())
                    .setRequestType(HttpRequester.Builder.RequestType.POST)
                    .addRequestBody(requestJson.toString(), HttpRequester.CONTENT_TYPE_JSON)
                    .build(appState.getNetworkLayer())
                    .getObjectResponse();

            // The response object is created only after a JSON reply has arrived, so any failure
            // before this point leaves response null.
            response = new RSetCreditCardDetailsResponse();
            response.readObject(responseJson);

        } catch (JSONException | HttpRequesterException | HttpRequesterBuilderException | IllegalArgumentException e) {
            Timber.e(e, "Error registering credit card details");
        }

        return response;
    }

    @Override
    public void onPostExecute(RSetCreditCardDetailsResponse result) {
        // A non-null response with getCardUpdated false is a server rejection, and its own error
        // text is passed on instead of errorMessage.
        if (result != null && result.getCardUpdated()) {

            // The fingerprint of the card returned by the server, not of the submitted details,
            // decides whether the stored card is updated or a new one is added.
            if (fingerprints.contains(result.getCreditCardDetails().getFingerprint())) {
                dataStore.updateCreditCard(result.getCreditCardDetails(), new DataStoreInterface.RequestListener<PCreditCardDetails>() {
                    @Override
                    public void onException(DataStoreException exception) {
                        Timber.e(exception, "Error saving card details to your device");
                        listener.onError("Error saving card details to your device");
                    }

                    @Override
                    public void onComplete(PCreditCardDetails result) {
                        listener.onSuccess();
                    }
                });

            } else {
                dataStore.addCreditCard(result.getCreditCardDetails(), new DataStoreInterface.RequestListener<PCreditCardDetails>() {
                    @Override
                    public void onException(DataStoreException exception) {
                        Timber.e(exception, "Error saving card details to your device");
                        listener.onError("Error saving card details to your device");
                    }

                    @Override
                    public void onComplete(PCreditCardDetails result) {
                        listener.onSuccess();
                    }
                });
            }
        } else {
            // Example: with no network errorMessage is "No connection to server"; after a failed
            // HTTP call it is still "Communication error".
            listener.onError(result!=null ? result.getCardUpdatedErrorMessage() : errorMessage);
        }
    }
}
