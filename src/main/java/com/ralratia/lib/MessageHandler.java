/*
 * Dispatches batches of server responses to the booking, vehicle-location and payment managers
 * according to each header's response type, and acknowledges messages back through the server
 * message manager. Most types hand the manager a MessageProcessedListener built with the server
 * message id, and the ack is sent only from its success callback, so a message whose handling
 * reports failure stays unacknowledged. External booking status updates take a separate path: the
 * vehicle location is checked, swapped for the last stored one when its coordinates are NaN,
 * forwarded to the location manager, and then used for an ETA check against the current booking's
 * pickup point.
 */
package com.ralratia.lib;

import android.os.Handler;
import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PBookingStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.PNotificationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PRequestLogsResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocationResponse;
import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.CustomerMessage;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.messages.MessageHandlerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.core.provider.VehicleLocationManagerInterface;
import com.ralratia.lib.provider.VehicleLocationMonitor;
import com.ralratia.lib.provider.VehicleLocationMonitorInterface;
import com.ralratia.lib.ui.RalraTiaActivity;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import timber.log.Timber;

public class MessageHandler implements MessageHandlerInterface
{
    private BookingManagerInterface bookingManager;
    private VehicleLocationManagerInterface vehicleLocationManager;
    private MessageManagerInterface serverMessageManager;
    private PaymentManagerInterface paymentManager;

    /**
     * Used only for the ETA check in externalBookingStatusReceived.
     */
    private VehicleLocationMonitor monitor;
    /**
     * Receives vehicle arrival notifications and the popover for stored customer messages.
     */
    private RalraTiaActivity activity;
    private DataStoreInterface dataStore;
    /**
     * Holds the last vehicle location with real coordinates, used to replace a later update whose
     * coordinates are NaN.
     */
    private AppStateInterface appState;

    /**
     * Sends the report built when the server asks for logs.
     */
    private ProblemReportInterface problemReporter;

    /**
     * Only stores the collaborators; none is checked for null here, and each is dereferenced later
     * when its message type arrives.
     */
    public MessageHandler(BookingManagerInterface bookingManager,
                          VehicleLocationManagerInterface vehicleLocationManager,
                          MessageManagerInterface serverMessageManager,
                          PaymentManagerInterface paymentManager,
                          VehicleLocationMonitor monitor,
                          RalraTiaActivity activity,
                          DataStoreInterface dataStore,
                          AppStateInterface appState,
                          ProblemReportInterface problemReporter
    )
    {
        this.bookingManager = bookingManager;
        this.vehicleLocationManager = vehicleLocationManager;
        this.serverMessageManager = serverMessageManager;
        this.paymentManager = paymentManager;

        this.monitor = monitor;
        this.activity = activity;
        this.dataStore = dataStore;
        this.appState = appState;
        this.problemReporter = problemReporter;
    }


    /**
     * Messages are handled one at a time in the collection's iteration order, each inside its own
     * try, so an exception such as a failed cast to the concrete response class is logged and the
     * loop moves on; that message is never acknowledged.
     */
    @Override
    public void processMessages(Collection<PResponse> messages)
    {
        Iterator<PResponse> responses = messages.iterator();
        while (responses.hasNext())
        {
            PResponse message = responses.next();
            Timber.i("Processing message of type: %s", message.getHeader().getResponseType());
            try
            {
                // A null response type makes the string switch throw, which the catch below logs
                // like any other failure.
                switch (message.getHeader().getResponseType())
                {
                    case "newBooking":
                        PNewBookingResponse newBookingResponse = (PNewBookingResponse) message;
                        // Only successful responses are passed to the booking manager; a response
                        // whose header is not OK is acknowledged straight away without creating
                        // anything.
                        if (newBookingResponse.getHeader().isOk())
                        {
                            // messageId inside the callback is the server message id given to the
                            // listener's constructor; processingFailed does nothing, so a booking
                            // that the manager fails to create leaves the message unacknowledged.
                            this.bookingManager.bookingCreateReceived(newBookingResponse.getBooking(), newBookingResponse.getBookingId(), newBookingResponse.getFleetId(), newBookingResponse.getServerId(), newBookingResponse.getHeader().getMessageId(), newBookingResponse.getHeader().getMessageTime(), new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                                @Override
                                public void processingSuccessful()
                                {
                                    MessageHandler.this.serverMessageManager.ackMessage(messageId);
                                }

                                @Override
                                public void processingFailed() {

                                }
                            });
                        }
                        else
                        {
                            this.serverMessageManager.ackMessage(message.getHeader().getServerMessageId());
                        }
                        break;
                    case "cancelBooking":
                        PCancelBookingResponse cancelBookingResponse = (PCancelBookingResponse) message;
                        this.bookingManager.bookingCancelReceived(message.getHeader().getMessageTime(), cancelBookingResponse.getServerId(), cancelBookingResponse.getFleetId(), cancelBookingResponse.getBookingId(), new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    case "bookingStatus":
                        PBookingStatusResponse bookingStatusResponse = (PBookingStatusResponse) message;
                        this.bookingManager.bookingStatusReceived(message.getHeader().getMessageTime(), bookingStatusResponse.getBookingStatus(), new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    case "bookingMessage":
                        PBookingMessageResponse bookingMessageResponse = (PBookingMessageResponse) message;
                        this.bookingManager.bookingMessageReceived(bookingMessageResponse, new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    // Location updates are handled synchronously without a listener, and are
                    // acknowledged only when the header asks for it.
                    case "vehicleLocation":
                        PVehicleLocationResponse vehicleLocationResponse = (PVehicleLocationResponse) message;
                        this.vehicleLocationManager.locationReceived(vehicleLocationResponse.getVehicleLocation());
                        if (vehicleLocationResponse.getHeader().isAcknowledgementRequired())
                        {
                            this.serverMessageManager.ackMessage(message.getHeader().getServerMessageId());
                        }
                        break;
                    case "paymentAuthorisation":
                        PPaymentAuthorisationResponse paymentAuthorisationResponse = (PPaymentAuthorisationResponse) message;
                        this.paymentManager.paymentAuthorisationResponseReceived(paymentAuthorisationResponse, new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    case "paymentChargeStatus":
                        PPaymentChargeStatusResponse paymentChargeStatusResponse = (PPaymentChargeStatusResponse) message;
                        this.paymentManager.paymentChargeStatusResponseReceived(paymentChargeStatusResponse, new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    case "notificationMessage":
                        PNotificationResponse notificationResponse = (PNotificationResponse) message;
                        storeCustomerMessage(notificationResponse, new MessageProcessedListener(message.getHeader().getServerMessageId()) {
                            @Override
                            public void processingSuccessful() {
                                MessageHandler.this.serverMessageManager.ackMessage(messageId);
                            }

                            @Override
                            public void processingFailed() {

                            }
                        });
                        break;
                    // Log requests are never acknowledged here; the report is sent asynchronously
                    // by logsRequested.
                    case "requestLogs":
                        logsRequested((PRequestLogsResponse) message);
                        break;
                    // An unsupported type is still acknowledged, so it is marked handled rather
                    // than left pending.
                    default:
                        Timber.i("Unexpected message type received: %s", message.getHeader().getResponseType());
                        this.serverMessageManager.ackMessage(message.getHeader().getServerMessageId());
                        break;
                }
            }
            catch (Exception e)
            {
                Timber.e(e, "Failed to process message");
            }
        }
    }


    /**
     * Reads both fields on the calling thread and posts the report to the main looper. Null fields
     * become "Unknown"; for example requestedBy null and reason "crash" gives "Logs requested by:
     * Unknown, reason: crash".
     */
    @Override
    public void logsRequested(PRequestLogsResponse message)
    {
        String requestedBy = message.getRequestedBy();
        String reason = message.getReason();

        new Handler(Looper.getMainLooper()).post(()->{
            problemReporter.sendProblemReport("Logs requested by: "+(requestedBy==null?"Unknown":requestedBy)+", reason: "+(reason==null?"Unknown":reason), null, new Date());
        });
    }


    /**
     * A null message or a message without a vehicle location is ignored entirely.
     */
    @Override
    public void externalBookingStatusReceived(RExternalBookingStatus message)
    {
        if (message != null)
        {
            PVehicleLocation vehicleLocation = message.getVehicleLocation();
            if (vehicleLocation != null)
            {
                // Only locations with real coordinates are remembered as the last known position.
                if (locationIsValid(vehicleLocation))
                {
                    appState.setLastVehicleLocation(vehicleLocation);
                }
                else
                {
                    // For a location with NaN coordinates, the stored one is substituted only when
                    // it belongs to the same vehicle and fleet. Example: stored vehicle 12 in
                    // fleet 3 and an update for vehicle 12 in fleet 3 with NaN latitude gets the
                    // stored position; an update for vehicle 13 keeps its NaN location.
                    vehicleLocation = appState.getLastVehicleLocation();
                    if (vehicleLocation != null && vehicleLocation.getVehicleId() == message.getVehicleLocation().getVehicleId() && vehicleLocation.getFleetId() == message.getVehicleLocation().getFleetId())
                    {
                        message.setVehicleLocation(vehicleLocation);
                    }
                }
                // The location is forwarded whether or not a substitute was found.
                this.vehicleLocationManager.locationReceived(message.getVehicleLocation());

                Booking current = this.bookingManager.getCurrentBooking();
                PGPSCoordinates destination = null;
                // The pickup point is the ETA target; every link of the chain is checked so a
                // booking without pickup coordinates simply skips the ETA check.
                if (current != null && current.getBooking() != null && current.getBooking().getPickup() != null && current.getBooking().getPickup().getGpsCoordinates() != null)
                {
                    destination = current.getBooking().getPickup().getGpsCoordinates();
                }
                if (destination != null)
                {
                    // ETA is computed only while the booking is in the Booked state.
                    if (current.getStatus() == PhoneBookingStatus.Booked)
                    {
                        monitor.getEta(message, destination.getLatitude(), destination.getLongitude(), new VehicleLocationMonitorInterface.Listener() {
                            @Override
                            public void completed(boolean arrived) {
                                if (arrived)
                                {
                                    // The arrival flag is read when the callback fires, not when
                                    // the request was made, so a notification that happened in
                                    // between suppresses a second one; cancelled and error
                                    // outcomes are ignored.
                                    if (!current.isArrivalNotified())
                                    {
                                        activity.notifyVehicleArrival(current.getIdentifier());
                                    }
                                }
                            }

                            @Override
                            public void cancelled() {

                            }

                            @Override
                            public void error() {

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only NaN is rejected, so a position of 0,0 or an infinite coordinate still counts as valid.
     */
    private boolean locationIsValid(PVehicleLocation message)
    {
        return message != null && !Double.isNaN(message.getVehicleLatitude()) && !Double.isNaN(message.getVehicleLongitude());
    }


    /**
     * Writes the notification as a customer message built from header and notification fields. On
     * completion the listener is told of success first, which acknowledges the message, and then
     * the popover shows the stored fleet name and text; on a data store exception the listener's
     * failure path runs, which in processMessages sends no ack.
     */
    private void storeCustomerMessage(final PNotificationResponse message, final MessageProcessedListener listener)
    {
        this.dataStore.addCustomerMessage(this, message.getHeader().getMessageId(), message.getHeader().getServerID(), message.getNotification().getFleetId(), message.getNotification().getFleetName(), message.getHeader().getMessageTime(), message.getNotification().getMessage(), message.getNotification().getCode(), false, new DataStoreInterface.RequestListener<CustomerMessage>() {
            @Override
            public void onException(DataStoreException e) {
                listener.processingFailed();
            }

            @Override
            public void onComplete(CustomerMessage item) {
                listener.processingSuccessful();
                activity.showPopover(item.getFleetName(), item.getText(), null, null);
            }
        });
    }
}
