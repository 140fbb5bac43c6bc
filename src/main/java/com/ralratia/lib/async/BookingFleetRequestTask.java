/*
 * Asks each configured server which fleets can serve a booking, collects the replies as
 * PFleetCandidate objects and caches each fleet's logo on disk. doInBackground first checks the
 * app state and the pickup address. fetchNext then walks the server iterator recursively, posting
 * the booking once per server and downloading missing logos through fetchAndSaveFleetLogo. A
 * failure on one server sets hadError but does not stop the remaining servers. onPostExecute maps
 * the outcome to one of three listener calls, using invalidPickup to tell a rejected pickup apart
 * from an initialisation failure, since both return null.
 */
package com.ralratia.lib.async;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressSource;
import com.braromex.smartMove.common.ralratia.json.addresses.PGoogleAddressReference;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BookingFleetRequestTask extends AsyncTask<Void, Integer, Set<PFleetCandidate>> {
	private final PBooking booking;
	private final FleetManagerInterface.ServiceableFleetsListener listener;

	private AppStateInterface appState;
	private Resources resources;
	private File imageDirectory;

	/**
	 * Set when any server's request fails. It is reported alongside a success, so the listener can
	 * tell that the candidate set may be incomplete.
	 */
	private boolean hadError = false;
	/**
	 * Separates the invalid-pickup null result from the uninitialised-state null result in
	 * onPostExecute.
	 */
	private boolean invalidPickup = false;

	public BookingFleetRequestTask(PBooking booking,
			AppStateInterface appState,
			Resources resources,
			File destinationDir,
			FleetManagerInterface.ServiceableFleetsListener listener) {
		this.booking = booking;
		this.appState = appState;
		this.resources = resources;
		imageDirectory = destinationDir;
		this.listener = listener;
	}

	@Override
	protected Set<PFleetCandidate> doInBackground(Void... params) {
		Timber.i("Fetching fleet candidates for booking %s", booking);
		// Keeps candidates in insertion order, so results follow the order of the server data
		// iterator.
		Set<PFleetCandidate> candidates = new LinkedHashSet<>();

		if (appState == null
				|| appState.getServerData() == null
				|| appState.getAppSettings() == null) {
			Timber.e("Oops, app hasn't been initialised correctly");
			return null;
		}

		if (pickupValid()) {
			Iterator<RServerData> iterator = appState.getServerData().iterator();

			// With no servers configured, the empty set is returned and reported as a success with
			// no candidates.
			if (iterator.hasNext()) {
				fetchNext(candidates, iterator);
			}
		} else {
			invalidPickup = true;
			return null;
		}

		return candidates;
	}

	/**
	 * A pickup with an address reference is accepted by default. It is rejected only when a
	 * non-SmartMoveDB source has a Google reference that is not a place and lacks a street or
	 * street prefix. A missing Google reference leaves the pickup valid.
	 */
	private boolean pickupValid() {
		boolean pickupValid = false;

		if (booking != null
				&& booking.getPickup() != null
				&& booking.getPickup().getAddressReference() != null) {
			pickupValid = true;

			if (booking.getPickup().getAddressReference().getAddressSource() != PAddressSource.SmartMoveDB) {
				PGoogleAddressReference reference =
						booking.getPickup().getAddressReference().getGoogleMapsReference();

				if (reference != null
						&& !reference.getIsPlace()
						&& (reference.getStreet() == null
						|| reference.getStreetPrefix() == null
						|| reference.getStreet().isEmpty()
						|| reference.getStreetPrefix().isEmpty())) {
					pickupValid = false;
				}
			}
		}

		return pickupValid;
	}

	/**
	 * Handles one server per call and recurses while the iterator has more, so the recursion depth
	 * equals the number of servers.
	 */
	private void fetchNext(Set<PFleetCandidate> foundCandidates, Iterator<RServerData> iterator) {
		try {
			JSONObject requestBodyObject = new JSONObject();

			// A pickup time of 0 is left unformatted. Otherwise the epoch milliseconds are written
			// as a GMT string; for example, 86400000 becomes 1970-01-02 00:00:00.
			if (booking.getPickupTime() != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				booking.setPickupTimeString(sdf.format(new Date(booking.getPickupTime())));
			}

			booking.writeObject(requestBodyObject);
			// Fleet id 0 is sent unless the settings list exactly one fleet id, in which case that
			// id is sent.
			int fleetId = 0;

			if (appState.getAppSettings().getFleetIds().size() == 1) {
				fleetId = appState.getAppSettings().getFleetIds().get(0);
			}

			String requestBody = resources.getString(
					R.string.fleet_request_json,
					requestBodyObject.toString(),
					appState.getDeviceId(),
					appState.getEnvironment().name(),
					fleetId);

			RServerData serverData = iterator.next();
			String url = appState.getHttpPrefix()
					+ serverData.getServerUrl()
					+ serverData.getRestPath()
					+ appState.getServicableFleetsServletEndpoint();

			Timber.d("FleetListRequest %s", requestBody);
			HttpRequester httpRequester = new HttpRequester.Builder(url)
					.setRequestType(HttpRequester.Builder.RequestType.POST)
					.addRequestBody(requestBody, "application/json")
					.build(appState.getNetworkLayer());
			JSONArray response = httpRequester.getArrayResponse();

			String endpoint = appState.getHttpPrefix()
								+ serverData.getServerUrl()
								+ serverData.getRestPath()
								+ appState.getFleetLogoEndpoint();
			// Logos are fetched without the REST segment, so every "/rest/" is collapsed; for
			// example, "host/rest/logo" becomes "host/logo".
			String fleetLogoServicableFleetEndpoint = endpoint.replace("/rest/", "/");

			for (int i = 0; i < response.length(); i++) {
				PFleetCandidate candidate = new PFleetCandidate();
				candidate.readObject(response.getJSONObject(i));
				candidate.setFleetServerData(serverData);

				fetchAndSaveFleetLogo(
						candidate.getFleet(),
						fleetLogoServicableFleetEndpoint
				);

				foundCandidates.add(candidate);
				Timber.d("FleetListResponse %s", candidate.toString());
			}
		} catch (JSONException | HttpRequesterException | HttpRequesterBuilderException | IllegalArgumentException ex) {
			hadError = true;
			Timber.e(ex, "Error getting serviceable fleets");
		}

		if (iterator.hasNext()) {
			fetchNext(foundCandidates, iterator);
		}
	}

	private void fetchAndSaveFleetLogo(PFleet fleet, String fleetLogoServicableFleetEndpoint) {
		// Only fleets with a non-negative logo id get a logo request.
		if (fleet != null && fleet.getFleetLogoId() >= 0) {
			String logoImageName = "fleet_" + fleet.getFleetId();
			File imageFile = new File(imageDirectory, logoImageName);

			// The file name depends only on the fleet id, so an existing file acts as a cache and
			// is never refreshed here.
			if (!imageFile.exists()) {
				InputStream inputStream = null;
				try {
					HttpRequester httpRequester =
							new HttpRequester.Builder(fleetLogoServicableFleetEndpoint)
									.addParameter("id", Integer.toString(fleet.getFleetLogoId()))
									.build(appState.getNetworkLayer());
					inputStream = httpRequester.getResponseContent();
					final double IMAGE_SIZE = 300;
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					ImageUtil.saveImage(bitmap, imageFile, IMAGE_SIZE);
				} catch (HttpRequesterBuilderException
						| HttpRequesterException
						| IllegalArgumentException exception) {
					Timber.e(exception, "Error fetching bitmap");
				} finally {
					// The stream is closed whether decoding and saving succeed or fail.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException closeException) {
							Timber.e(closeException, "Error closing bitmap stream");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Set<PFleetCandidate> candidates) {
		// A non-null set, even an empty one, is a success. A null set means an invalid pickup when
		// the flag is set, and an initialisation failure otherwise.
		if (candidates != null) {
			listener.onSuccess(candidates, hadError);
		} else if (invalidPickup) {
			listener.invalidPickup();
		} else {
			listener.onError();
		}
	}
}
