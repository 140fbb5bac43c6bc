/*
 * Fetches one booking's details in the background and hands the decoded PBooking to an optional
 * listener on the main thread. doInBackground sends the token, fleet id and booking id as request
 * parameters through the supplied network layer and reads the JSON object reply into a new
 * PBooking. A failure to build the request, make the HTTP call or decode the JSON is logged and
 * yields null. onPostExecute passes that result, null included, to the listener.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingDetailsFetchTask extends AsyncTask<Void, Integer, PBooking> {
	public interface Listener {
		public void onResult(PBooking booking);
	}

	private final static Logger logger = Logger.getLogger(BookingDetailsFetchTask.class.getName());

	private int fleetId;
	private long bookingId;
	private String token;
	private NetworkLayerAbstract network;
	private String url;
	private Listener listener;

	public BookingDetailsFetchTask(String token, int fleetId, long bookingId, String endpoint, NetworkLayerAbstract network, Listener resultListener) {
		this.token = token;
		this.fleetId = fleetId;
		this.bookingId = bookingId;
		this.network = network;
		listener = resultListener;
		url = endpoint;
	}

	@Override
	protected PBooking doInBackground(Void... arg0) {
		try {
			HttpRequester httpRequester = new HttpRequester.Builder(url)
					.addParameter("token", token)
					.addParameter("fleetId", Integer.toString(fleetId))
					.addParameter("bookingId", Long.toString(bookingId))
					.build(network);

			JSONObject response = httpRequester.getObjectResponse();
			PBooking details = new PBooking();
			details.readObject(response, true);

			return details;
		} catch (HttpRequesterBuilderException ex) {
			logger.log(Level.SEVERE, "Error constructing request", ex);
		} catch (HttpRequesterException | JSONException ex) {
			logger.log(Level.SEVERE, "Error decoding response", ex);
		}

		// Reached only after a logged failure; the listener then receives null, so callers must
		// treat null as a failed fetch.
		return null;
	}

	@Override
	protected void onPostExecute(PBooking result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
