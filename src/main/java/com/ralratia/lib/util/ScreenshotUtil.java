/*
 * Downloads and caches a static map image for each booking in a file named by a fixed prefix plus
 * the booking identifier. getAndSaveStaticImage starts a StaticMapRequestTask only when that
 * filename is not already in inProgressSet and the file does not exist. Listeners from later calls
 * for the same filename are kept in waitingListeners until the task's callback runs.
 * getBookingImage and deleteBookingImage read and remove these files through ImageUtil. setContext
 * has to be called first, because the stored context supplies the colour and the files directory.
 */
package com.ralratia.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.ralratia.lib.R;
import com.ralratia.lib.async.StaticMapRequestTask;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.data.Booking;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class ScreenshotUtil {

    private static final String FILE_PREFIX = "map_";

    private static Context context;
    /**
     * Filenames whose download has been started and whose completion callback has not yet run.
     */
    private static Set<String> inProgressSet = new HashSet<>();
    /**
     * Listeners of calls made while their file's download was pending; that download calls them back.
     */
    private static Map<String, List<Listener>> waitingListeners = new HashMap<>();

    public static void setContext(Context c) {
        context = c;
    }

    public static void getAndSaveStaticImage(Booking booking, AppStateInterface asi, Listener listener) {
        // Download map for booking. No-op if booking is null.
        Timber.i("getAndSaveStaticImage for booking %s", booking);

        if (booking == null) {
            return;
        }

        File directory = asi.getInternalFilesDir();
        long bookingID = booking.getBookingId();
        String identifier = booking.getIdentifier();
        String filename = FILE_PREFIX + identifier;
        File file = new File(directory, filename);
        String uri = asi.getStaticMapRequestUrl(booking.getServerId());

        // A download starts only if none is pending for this file, the file is not yet saved, and
        // a request URL is available.
        if (!inProgressSet.contains(filename) && !file.exists() && uri != null) {
            // The colour's RGB bits are ORed with 0x1000000 so the hex string always has seven
            // digits, and substring(1) then keeps six with leading zeros. For example 0xFF0000AA
            // gives "10000aa", then "0000aa", and finally "0x0000aaff".
            int primaryColour = ContextCompat.getColor(context, R.color.colorPrimary);

            // Primary colour passed to the map request as a hex string
            String styles = "0x" + Integer.toHexString(0x1000000 | (primaryColour & 0xFFFFFF)).substring(1) + "ff";

            StaticMapRequestTask task = new StaticMapRequestTask(uri, asi.getServerRequestToken(),
                    booking.getFleetId(), bookingID, file, styles, asi.getNetworkLayer(), success -> {
                // Removed first so that a later call can start a new request if the file was not
                // saved.
                inProgressSet.remove(filename);

                if (!success) {
                    Timber.e("Error saving bitmap");
                }

                if (listener != null) {
                    listener.onComplete();
                }
                // Removing the list ensures each waiting listener is called only once, and waiting
                // listeners are called whether or not the save succeeded.
                List<Listener> waiting = waitingListeners.remove(filename);
                if (waiting != null) {
                    for (Listener other : waiting) {
                        other.onComplete();
                    }
                }
            });

            try {
                // The filename is marked before execution and unmarked if the executor rejects the
                // task, so a later call can retry. The listener is not called in that case.
                inProgressSet.add(filename);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // runs in parallel with other tasks
            } catch (RejectedExecutionException e) {
                inProgressSet.remove(filename);
                Timber.e(e, "Error saving static map image");
            }
        } else if (inProgressSet.contains(filename)) {
            // The download under way calls back once the file is saved.
            if (listener != null) {
                // The list is created for the first waiter on a filename.
                waitingListeners.computeIfAbsent(filename, name -> new ArrayList<>()).add(listener);
            }
        } else if (listener != null) {
            // This is reached when the file already exists or no URL was available, so the
            // listener is called straight away without a download.
            listener.onComplete();
        }
    }

    public static Bitmap getBookingImage(String identifier) {
        // Reads from the files directory of the context given to setContext.
        return ImageUtil.getImage(FILE_PREFIX + identifier, context);
    }

    public static void deleteBookingImage(String identifier) {
        ImageUtil.deleteImage(FILE_PREFIX + identifier, context);
    }

    public interface Listener {
        void onComplete();
    }
}
