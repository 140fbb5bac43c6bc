/*
 * Turns booking events from the booking manager and message handler into dialogs and popovers on
 * the main activity. The two listener fields are created with the handler and handed out through
 * getters for registration. Each callback returns early unless the main activity is in the
 * foreground and the given activity is not destroyed. Unseen cancellations show one alert at a
 * time, and unseen no-shows show a popover with a dial button when the booking has a fleet number.
 * Completions lead to a summary check, and driver-sent messages appear as popovers titled with the
 * booking id.
 */
package com.ralratia.lib.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braromex.smartMove.common.ralratia.json.PBookingMessage;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.bookings.BookingMessageHandlerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.BookingMessage;
import com.ralratia.lib.core.model.PhoneBookingStatus;
import com.ralratia.lib.ui.util.ToastUtil;

import timber.log.Timber;

/**
 * Class to manage incoming booking status updates and booking messages.
 */
public class UiMessageHandler
{
	private RalraTiaApp application;
	private RalraTiaActivity context;
	private BookingManagerInterface bookingManager;
	private AlertDialog alert;

	public UiMessageHandler(RalraTiaApp application, RalraTiaActivity context, BookingManagerInterface bookingManager)
	{
		this.application = application;
		this.context = context;
		this.bookingManager = bookingManager;
	}

	public BookingManagerInterface.StatusUpdateListener getBookingUpdateListener()
	{
		return bookingUpdateListener;
	}

	public BookingMessageHandlerInterface.BookingMessageReceivedListener getBookingMessageReceivedListener()
	{
		return bookingMessageReceivedListener;
	}
	private BookingManagerInterface.StatusUpdateListener bookingUpdateListener = new BookingManagerInterface.StatusUpdateListener()
	{
		@Override
		public void bookingStatusUpdated(String token, PhoneBookingStatus status, boolean seen)
		{
			Timber.i("bookingStatusUpdated");
			if (!application.isMainActivityForeground() || context.isDestroyed()) {
				return;
			}
			
			// The seen flag suppresses a repeat alert for a cancellation the user has already
			// seen.
			if (PhoneBookingStatus.Cancelled == status && !seen)
			{
				showAlertDialog(context.getString(R.string.dialog_title_booking_cancelled),
						context.getString(R.string.dialog_booking_cancelled));
			}
			else if (PhoneBookingStatus.NoShow == status && !seen)
			{
				// The booking may be absent for the token; then no contact action is attached and
				// the popover shows only its text.
				Booking booking = bookingManager.getBooking(token);
				String destinationPhone = (booking != null) ? booking.getFleetPhoneNumber() : null;
				context.showPopover(
						context.getString(R.string.dialog_title_booking_cancelled),
						context.getString(R.string.dialog_booking_cancelled),
						destinationPhone != null ?
								new FleetContactListener(booking.getFleetPhoneNumber(), context.getString(R.string.button_contact))
								: null, context.getString(R.string.button_contact));
			}
			else if (PhoneBookingStatus.Complete == status && !context.checkIfPaymentRequired())
			{
				context.checkIfSummaryRequired();
			}
		}
	};
	
	private BookingMessageHandlerInterface.BookingMessageReceivedListener bookingMessageReceivedListener = new BookingMessageHandlerInterface.BookingMessageReceivedListener()
	{
		@Override
		public void bookingMessageReceived(BookingMessage bookingMessage)
		{
			// Only messages whose sender equals the string form of the Driver enum constant are
			// shown; all others are dropped.
			if (application.isMainActivityForeground() && PBookingMessage.Sender.Driver.toString().equals(bookingMessage.getSender()) && !context.isDestroyed()) {
				context.showPopover(Integer.toString(bookingMessage.getBookingId()), bookingMessage.getMessageText(), null, null);
			}
		}
	};

	private void showAlertDialog(String title, String message)
	{
		// Skips the dialog entirely when the activity reports it is not alive.
		if (!context.isAlive())
			return;

		// Dismiss any previously shown alert before showing a new one.
		if (alert != null) {
			alert.dismiss();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
		builder.setTitle(title)
			   .setMessage(message)
			   .setNeutralButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
		// Kept so the next alert can dismiss this one.
		alert = builder.create();
		alert.show();
	}



	private class FleetContactListener extends PopWindowActionListener
	{
		private String phoneNumber;

		private FleetContactListener(String phoneNumber, String buttonText) {
			super(buttonText);
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void onClick(View v)
		{
			// Any exception from building or launching the dial intent is caught and shown as a
			// short toast instead of propagating.
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
				context.launchIntent(intent);
			} catch (Exception ex) {
				ToastUtil.makeAndShowToast(context, "The fleet phone number is invalid", Toast.LENGTH_SHORT);
			}
		}
	}


}
