/*
 * Redeems a booking link code on a server in the background and delivers the decoded
 * RLinkBookingResponse to an optional listener. The token, phone id and code go out as request
 * parameters through the supplied network layer, and the JSON object reply is read into a new
 * RLinkBookingResponse. Any builder, HTTP or JSON failure is logged and yields null, which
 * onPostExecute still passes to onResult.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.RLinkBookingResponse;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BookingLinkTask extends AsyncTask<Void, Integer, RLinkBookingResponse> {
	public interface Listener {
		public void onResult(RLinkBookingResponse response);

		public void onException();
	}

	private String code;
	private String token;
	private String phoneId;
	private NetworkLayerAbstract network;
	private String url;
	private Listener listener;

	public BookingLinkTask(String token, String code, String phoneId, String endpoint, NetworkLayerAbstract network, Listener resultListener) {
		this.token = token;
		this.code = code;
		this.phoneId = phoneId;
		this.network = network;
		listener = resultListener;
		url = endpoint;
	}

	@Override
	protected RLinkBookingResponse doInBackground(Void... arg0) {
		try {
			HttpRequester httpRequester = new HttpRequester.Builder(url)
					.addParameter("token", token)
					.addParameter("phoneId", phoneId)
					.addParameter("code", code)
					.build(network);

			JSONObject packedStatus = httpRequester.getObjectResponse();
			RLinkBookingResponse reply = new RLinkBookingResponse();
			reply.readObject(packedStatus);

			return reply;
		} catch (HttpRequesterBuilderException ex) {
			Timber.e(ex, "Error constructing request");
		} catch (HttpRequesterException | JSONException ex) {
			Timber.e(ex, "Error decoding response");
		}

		// BookingLinker treats this null as a failed attempt and may retry it.
		return null;
	}

	@Override
	protected void onPostExecute(RLinkBookingResponse result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
