/*
 * Runs address completion, reverse lookup and resolution requests as AsyncTasks on the shared
 * thread pool and reports results through listener callbacks. Each request first checks appState
 * for a network and, without one, reports the no-internet string instead of starting a task. A
 * rejected submission to the executor is reported with a server-error string. When forceLocation
 * is set, it replaces the caller's coordinates for completion requests. Only completion tasks are
 * kept: each new completion request cancels the one still held, while lookups and resolutions run
 * independently.
 */
package com.ralratia.lib.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.R;
import com.ralratia.lib.async.AddressCompletionRequestTask;
import com.ralratia.lib.async.AddressLookupTask;
import com.ralratia.lib.async.AddressResolveTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.location.AddressClientInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class AddressClient implements AddressClientInterface {

  /**
   * Holds the latest completion task so the next completion request can cancel it.
   */
  private AddressCompletionRequestTask completionTask;

  private Context context;
  private AppStateInterface appState;
  /**
   * When null, completion requests use the coordinates the caller passes.
   */
  private LatLng forceLocation;
  private ProblemReportInterface problemReporter;

  public AddressClient(final Context context, final AppStateInterface appState, final LatLng forceLocation, final ProblemReportInterface problemReporter) {
    super();
    this.context = context;
    this.appState = appState;
    this.forceLocation = forceLocation;
    this.problemReporter = problemReporter;
  }

  @Override
  public void requestAddressCompletion(final String text, final int noOfResults, final Double currentLat, final Double currentLon, final Double bias, final int timeout, final AddressCompletionListener listener) {
    Timber.i("requestAddressCompletion %s", text);
    // noOfResults goes into the parameter the private overload calls locationType. This path uses
    // the caller's timeout and google = false.
    requestAddressCompletion(text, noOfResults, (forceLocation != null) ? forceLocation.latitude : currentLat, (forceLocation != null)
            ? forceLocation.longitude
            : currentLon, bias, timeout, false, listener);
  }

  @Override
  public void requestGoogleAddressCompletion(final String text, final int noOfResults, final Double currentLat, final Double currentLon, final Double bias, final AddressCompletionListener listener) {
    Timber.i("requestGoogleAddressCompletion %s", text);
    // The Google variant passes a timeout of 0 and google = true. That flag picks the servlet URL
    // through getAddressCompletionServletUrl(true).
    requestAddressCompletion(text, noOfResults, (forceLocation != null) ? forceLocation.latitude : currentLat, (forceLocation != null)
            ? forceLocation.longitude
            : currentLon, bias, 0, true, listener);
  }

  @Override
  public void requestGoogleAddressResolution(String text, final Double currentLat, final Double currentLon, final Double bias, final AddressResolveListener listener) {
    Timber.i("requestGoogleAddressResolution %s", text);
    // Asks for a single completion and resolves the first one; a null or empty result list reaches
    // the caller as error(null).
    requestGoogleAddressCompletion(text, 1, currentLat, currentLon, bias, new AddressCompletionListener() {
      @Override
      public void addressesReceived(final List<PAddressCompletion> addressCompletions) {
        if (addressCompletions != null && !addressCompletions.isEmpty()) {
          resolveAddress(addressCompletions.get(0), listener);
        } else {
          listener.error(null);
        }
      }
      @Override
      public void error(final String message) {
        listener.error(message);
      }
    });
  }

  private void requestAddressCompletion(final String text, final int locationType, final Double currentLat, final Double currentLon, final Double bias, final int timeout, final boolean google, final AddressCompletionListener listener) {
    Timber.i("requestAddressCompletion %s", text);
    // The public overloads have already applied forceLocation, so applying it again here gives the
    // same coordinates.
    final Double currentLon1 = (forceLocation != null) ? forceLocation.longitude : currentLon;
    final Double currentLat1 = (forceLocation != null) ? forceLocation.latitude : currentLat;
    if (completionTask != null) {
      completionTask.cancel();
    }
    // Without a network, the listener is called at once on the calling thread and no new task
    // replaces the one just cancelled.
    if (!appState.isNetworkAvailable()) {
      listener.error(context.getString(R.string.dialog_no_internet));
    } else {
      // The token and servlet URL are read from appState on each request, so changes between
      // requests take effect on the next one.
      completionTask = new AddressCompletionRequestTask(text, locationType, currentLat1, currentLon1, bias, timeout, appState.getServerRequestToken(), appState.getAddressCompletionServletUrl
              (google), appState.getNetworkLayer(), new AddressCompletionRequestTask.Listener() {
        @Override
        public void onSuccessResponse(final List<PAddressCompletion> addressCompletions) {
          listener.addressesReceived(addressCompletions);
        }

        @Override
        public void error(final String message) {
          listener.error(message);
        }
      });
      try {
        // THREAD_POOL_EXECUTOR throws RejectedExecutionException when it cannot accept another
        // task.
        completionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (final RejectedExecutionException ree) {
        //Client exceptions
        listener.error(context.getString(R.string.dialog_message_code_server));
      }
    }
  }

  @Override
  public void requestAddressLookup(final int searchRadius, final Double currentLat, final Double currentLon, final boolean red, final AddressLookupListener listener) {
    Timber.i("requestAddressLookup %s, %s", currentLat, currentLon);
    // Only the radius and coordinates are passed on to the server lookup.
    requestAddressLookupFromServer(searchRadius, currentLat, currentLon, listener);
  }

  private void requestAddressLookupFromServer(final int searchRadius, final Double currentLat, final Double currentLon, final AddressLookupListener listener) {
    if (!appState.isNetworkAvailable()) {
      listener.error(context.getString(R.string.dialog_no_internet));
    } else {
      final AddressLookupTask
              addressLookupTask =
              new AddressLookupTask(searchRadius, currentLat, currentLon, appState, new AddressLookupTask.Listener() {
                @Override
                public void onLookupResponse(final List<PPhoneAddress> response) {
                  listener.addressesReceived(response);
                }

                @Override
                public void onError(final int msgCode) {
                  final Handler h = new Handler(Looper.getMainLooper());
                  // The error message is posted to the main looper so the listener receives it on
                  // the UI thread. The success path calls the listener directly from whichever
                  // thread the task uses.
                  h.post(() -> listener.error(context.getString(msgCode)));
                }
              });
      try {
        addressLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (final RejectedExecutionException ree) {
        //Client exceptions
        listener.error(context.getString(R.string.dialog_message_code_server));
      }
    }
  }

  @Override
  public void resolveAddress(final PAddressCompletion addressCompletion, final AddressResolveListener listener) {
    Timber.i("resolveAddress %s", addressCompletion);
    if (!appState.isNetworkAvailable()) {
      listener.error(context.getString(R.string.dialog_no_internet));
    } else {
      AddressResolveTask addressResolveTask = new AddressResolveTask(addressCompletion, appState, new AddressResolveTask.Listener() {
        @Override
        public void onAddressForAddressCompletionResponse(final PPhoneAddress address) {
          // When the resolved address has no text, it takes the completion's text. AddressManager
          // keys its entries on this text.
          if (address.getText() == null || address.getText().isEmpty()) {
            address.setText(addressCompletion.getText());
          }
          listener.addressReceived(address);
        }

        @Override
        public void onError(final int msgCode) {
          // msgCode is a string resource id turned into the message here.
          listener.error(context.getString(msgCode));
        }
      });
      try {
        addressResolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (final RejectedExecutionException ree) {
        //Client exceptions
        listener.error(context.getString(R.string.dialog_message_code_server));
      }
    }
  }


  @Override
  public void resolveAddress(final PAddressReference addressReference, final String text, final AddressResolveListener listener) {
    Timber.i("resolveAddress %s", addressReference);
    if (!appState.isNetworkAvailable()) {
      listener.error(context.getString(R.string.dialog_no_internet));
    } else {
      AddressResolveTask addressResolveTask = new AddressResolveTask(addressReference, text, appState, new AddressResolveTask.Listener() {
        @Override
        public void onAddressForAddressCompletionResponse(final PPhoneAddress address) {
          if (address.getText() == null || address.getText().isEmpty()) {
            address.setText(text);
          }
          listener.addressReceived(address);
        }

        @Override
        public void onError(final int msgCode) {
          listener.error(context.getString(msgCode));
        }
      });
      try {
        addressResolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (final RejectedExecutionException ree) {
        //Client exceptions
        listener.error(context.getString(R.string.dialog_message_code_server));
      }
    }
  }
}
