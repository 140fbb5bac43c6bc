/*
 * Fetches the caller's messages in the background and hands the decoded list to a listener on the
 * UI thread. doInBackground sends token and phoneId as request parameters, decodes each element of
 * the returned JSON array with MessageUtil and keeps only the non-null results. onPostExecute then
 * passes that list to the listener, or null after any failure.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.ralratia.lib.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import timber.log.Timber;

public class MessageFetchTask extends AsyncTask<Void, Integer, List<PResponse>>
{

    private String url;
    private String token;
    private String phoneId;
    private NetworkLayerAbstract network;
    private Listener listener;

    public MessageFetchTask(String url, String token, String phoneId, NetworkLayerAbstract network, Listener listener)
    {
        this.url = url;
        this.token = token;
        this.phoneId = phoneId;
        this.network = network;
        this.listener = listener;
    }

    @Override
    protected List<PResponse> doInBackground(Void... params)
    {
        Timber.i("Fetching unread messages");
        List<PResponse> messageList = null;

        try
        {
            JSONArray json = new HttpRequester.Builder(url)
                    .addParameter("token", token)
                    .addParameter("phoneId", phoneId)
                    .build(network)
                    .getArrayResponse();
            // The list is created only after the request succeeds, so an exception during the
            // request or parsing leaves messageList null. The listener can then tell a failed
            // fetch from an empty one.
            messageList = new ArrayList<PResponse>();
            for (int i = 0; i < json.length(); i++)
            {
                PResponse pr = MessageUtil.decodeMessage(json.getJSONObject(i));
                // Elements that MessageUtil cannot decode come back as null and are dropped, so an
                // array of 5 with one bad entry yields 4 messages.
                if (pr != null)
                {
                    messageList.add(pr);
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e, "Error parsing message list");
        }
        return messageList;
    }

    @Override
    public void onPostExecute(List<PResponse> result)
    {
        if (listener != null)
        {
            listener.messagesReceived(result);
        }
    }

    public interface Listener
    {
        void messagesReceived(List<PResponse> messageList);
    }

}
