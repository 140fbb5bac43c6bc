/*
 * Assembles an HTML problem report from values the caller sets one by one, then appends it to a
 * caller-supplied StringBuilder in build. Version, device id and environment come from the app
 * state passed to the constructor, and device make, model and Android release come from Build. The
 * booking sections and the stack trace appear only when their values were set. Any other value
 * left unset prints as "null".
 */
package com.ralratia.lib;

import android.os.Build;

import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.BookingRequest;
import com.ralratia.lib.core.data.BookingWithMessages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;

/**
 * Writes one problem report as HTML: the message, app and device details, the stored booking
 * requests and bookings, and the stack trace of the cause.
 */
public class LogsMessageBuilder {

    /**
     * Supplies the version name and code, the device id and the environment when build runs.
     */
    private final AppStateInterface appState;
    private String message;
    private Date timestamp;
    private Collection<BookingRequest> bookingRequests;
    private Collection<BookingWithMessages> bookingsWithMessages;
    private Throwable throwable;
    private String googlePlayServicesAvailability;
    private String googlePlayServicesVersion;

    /**
     * No setter is required before build, and each one can be called again to replace its value.
     */
    public LogsMessageBuilder(AppStateInterface appState) {
        this.appState = appState;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setBookingRequests(Collection<BookingRequest> bookingRequests) {
        this.bookingRequests = bookingRequests;
    }

    public void setBookingsWithMessages(Collection<BookingWithMessages> bookingsWithMessages) {
        this.bookingsWithMessages = bookingsWithMessages;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setGooglePlayServicesAvailability(String googlePlayServicesAvailability) {
        this.googlePlayServicesAvailability = googlePlayServicesAvailability;
    }

    public void setGooglePlayServicesVersion(String googlePlayServicesVersion) {
        this.googlePlayServicesVersion = googlePlayServicesVersion;
    }

    public void build(StringBuilder builder) {
        // A null message or timestamp is appended as the text "null".
        builder.append("<p>").append(message).append("</p>\n");
        builder.append("Time: ").append(timestamp).append("<br/>\n");
        builder.append("App version: ").append(appState.getVersionName()).append(" (").append(appState.getVersionCode()).append(")<br/>\n");
        // Describes the device the report is built on, not the device where the stored data came
        // from.
        builder.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append("<br/>\n");
        builder.append("Device id: ").append(appState.getDeviceId()).append("<br/>\n");
        builder.append("Environment: ").append(appState.getEnvironment()).append("<br/>\n");
        builder.append("Play services: ").append(googlePlayServicesAvailability)
                .append(", version ").append(googlePlayServicesVersion).append("<br/>\n");
        // A null collection leaves out the whole section, while an empty one prints only the
        // heading.
        if (bookingRequests != null) {
            builder.append("<h3>Booking requests</h3>\n");
            for (BookingRequest request : bookingRequests) {
                builder.append(request).append("<br/>\n");
            }
        }
        if (bookingsWithMessages != null) {
            builder.append("<h3>Bookings</h3>\n");
            for (BookingWithMessages booking : bookingsWithMessages) {
                // Each row holds the identifier, status text, booking and messages, separated by
                // single spaces.
                builder.append(booking.booking.getIdentifier()).append(' ').append(booking.booking.getStatusStr()).append(' ')
                        .append(booking.booking.getBooking()).append(' ').append(booking.messages).append("<br/>\n");
            }
        }
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            // printStackTrace writes the full trace, including any chain of causes, into the
            // string.
            throwable.printStackTrace(new PrintWriter(trace));
            // The pre element keeps the trace's line breaks and indentation in HTML.
            builder.append("<h3>Cause</h3>\n<pre>").append(trace).append("</pre>\n");
        }
    }
}
