/*
 * Sends a payment authorisation to the server in the background and reports the outcome through a
 * listener with three callbacks. doInBackground fills an RPaymentAuthorisedRequest from the
 * constructor values, posts it as JSON and reads the reply into an RPaymentAuthorisedResponse.
 * onPostExecute maps a null result to a comms error, a non-zero message code to an auth error
 * carrying the server's message, and code 0 to success.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RPaymentAuthorisedRequest;
import com.braromex.smartMove.common.ralratia.json.RPaymentAuthorisedResponse;
import com.braromex.smartMove.common.ralratia.payments.AuthorisationType;
import com.braromex.smartMove.common.ralratia.payments.PaymentDetails;

import org.json.JSONObject;

import timber.log.Timber;

public class PaymentAuthoriseTask extends AsyncTask<Void, Integer, RPaymentAuthorisedResponse>
{
    private String url;
    private String token;
    private String phoneId;
    private String appId;
    private PaymentDetails paymentDetails;
    private NetworkLayerAbstract network;
    private Listener listener;

    public PaymentAuthoriseTask(String url, String token, String phoneId, String appId, PaymentDetails paymentDetails, NetworkLayerAbstract network, Listener listener)
    {
        this.url = url;
        this.token = token;
        this.phoneId = phoneId;
        this.appId = appId;
        this.paymentDetails = paymentDetails;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected RPaymentAuthorisedResponse doInBackground(Void... params)
    {
        Timber.i("Authorising payment: %s", paymentDetails);
        // Created before the request so that readObject can fill it; it is replaced with null if
        // any step fails.
        RPaymentAuthorisedResponse response = new RPaymentAuthorisedResponse();
        try
        {
            RPaymentAuthorisedRequest request = new RPaymentAuthorisedRequest();
            request.setAppId(appId);
            request.setPhoneId(phoneId);
            request.setToken(token);
            // Authorised is true only for InApp authorisation; every other type sends false.
            request.setAuthorised(paymentDetails.getAuthorisation() == AuthorisationType.InApp);
            // The cast to long drops any fractional part of the tip.
            request.setTip((long) paymentDetails.getAmountTip());
            request.setPaymentDetails(paymentDetails);

            JSONObject requestJson = new JSONObject();
            request.writeObject(requestJson);

            JSONObject jsonResp = new HttpRequester.Builder(url)
                .addRequestBody(requestJson.toString(), "application/json")
                .setRequestType(HttpRequester.Builder.RequestType.POST)
                .build(network)
                .getObjectResponse();

            response.readObject(jsonResp);
        }
        catch (Exception e)
        {
            // Any exception, whether from building, sending or parsing, yields null. onPostExecute
            // reports that as a communications error rather than an authorisation error.
            response = null;
            Timber.e(e, "Error sending payment authorisation");
        }
        return response;
    }

    @Override
    public void onPostExecute(RPaymentAuthorisedResponse response)
    {
        if (listener != null)
        {
            if (response == null)
            {
                listener.onServerCommsError();
            }
            else
            {
                // A message code of 0 means success; for example, code 3 calls onAuthError with
                // the response's error message.
                if (response.getMessageCode() != 0)
                {
                    listener.onAuthError(response.getErrorMessage());
                }
                else
                {
                    listener.onSuccess();
                }
            }
        }
    }

    /**
     * Exactly one of these is called per run, and none is called when no listener was given.
     */
    public interface Listener
    {
        void onServerCommsError();
        void onAuthError(String errMsg);
        void onSuccess();
    }

}
