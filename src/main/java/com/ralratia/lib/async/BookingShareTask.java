/*
 * Requests a share code for one booking in the background and reports it to an optional listener.
 * doInBackground sends the token, server id, fleet id and booking id as parameters and returns the
 * plain string reply. Any exception is logged and leaves the result null. onPostExecute calls
 * codeReceived for a non-null string, even an empty one, and error for null.
 */
package com.ralratia.lib.async;

import android.os.AsyncTask;

import timber.log.Timber;

public class BookingShareTask extends AsyncTask<Void, Integer, String> {
	public interface Listener {
		public void codeReceived(String code);

		public void error();
	}

	private String token;
	private int serverId;
	private int fleetId;
	private long bookingId;
	private NetworkLayerAbstract network;
	private String url;
	private Listener listener;

	public BookingShareTask(String endpoint, String token, int serverId, int fleetId, long bookingId, NetworkLayerAbstract network, Listener resultListener) {
		this.url = endpoint;
		this.token = token;
		this.serverId = serverId;
		this.fleetId = fleetId;
		this.bookingId = bookingId;
		this.network = network;
		this.listener = resultListener;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		Timber.i(
				"Fetching booking share code for booking %d, server %d, fleet %d",
				bookingId,
				serverId,
				fleetId);

		String result = null;

		try {
			HttpRequester httpRequester = new HttpRequester.Builder(url)
					.addParameter("token", token)
					.addParameter("serverId", Integer.toString(serverId))
					.addParameter("fleetId", Integer.toString(fleetId))
					.addParameter("bookingId", Long.toString(bookingId))
					.build(network);

			result = httpRequester.getStringResponse();
		} catch (Exception ex) {
			Timber.e(ex, "Error requesting tracking link");
		}

		return result;
	}

	@Override
	public void onPostExecute(String result) {
		if (listener != null) {
			if (result != null) {
				listener.codeReceived(result);
			} else {
				listener.error();
			}
		}
	}
}
