/*
 * Handles push notification data whose "message" entry is itself a JSON string, and routes it by
 * that inner responseType. Vehicle location and log request pushes are handed to the server
 * message manager and suppress a fetch; any other type shows a system notification when the main
 * activity is not in the foreground, and triggers a fetch of unread messages when it is. Until
 * setActivityContext supplies a context, app is null and handleMessage never fetches.
 */
package com.ralratia.lib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.ralratia.lib.async.MessageManagerInterface;
import com.ralratia.lib.core.notifications.NotificationInterface;
import com.ralratia.lib.ui.login.LoginActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NotificationHandler implements NotificationInterface
{
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_RESPONSE_TYPE = "responseType";
    
    /**
     * Derived from the context; null until a non-null context is set.
     */
    private  RalraTiaApp app = null;
    private Context context;
    private NotificationManager notificationManager;
    private MessageManagerInterface serverMessageManager;

    public NotificationHandler(MessageManagerInterface serverMessageManager)
    {
        this.serverMessageManager = serverMessageManager;
    }

    /**
     * Passing null clears all three fields, which stops fetching and lets clearAll skip its work.
     */
    public void setActivityContext(Context context)
    {
        this.context = context;
        this.app = this.context != null ? (RalraTiaApp) this.context.getApplicationContext():null;
        this.notificationManager = this.context != null ? (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE):null;
    }

    /**
     * Returns whether unread messages should be fetched. Both keys are read with getString, so a
     * payload missing either one throws even for the vehicle location and log request types.
     */
    private boolean parseMessage(JSONObject messageJson) throws JSONException
    {
        String responseType = messageJson.getString(KEY_RESPONSE_TYPE);
        String message = messageJson.getString(KEY_MESSAGE);
        switch (responseType)
        {
            case "vehicleLocation":
                this.serverMessageManager.vehiclePushReceived(messageJson);
                return false;
            case "requestLogs":
                this.serverMessageManager.requestLogsReceived(messageJson);
                return false;

            default:
                if (message != null && !this.app.isMainActivityForeground())
                {
                    sendNotification(message);
                }
                return true;
        }
    }

    /**
     * The outcome depends only on the data map; fetching also needs app set and the main activity
     * in the foreground.
     */
    public void handleMessage(RemoteMessage.Notification notification, Map data)
    {
        boolean fetchMessages = handleData(data);

        if (this.app != null && this.app.isMainActivityForeground() && fetchMessages)
        {
            this.serverMessageManager.fetchUnreadMessages();
        }
    }

    /**
     * Defaults to true, so a payload with no message entry or one that fails to parse still leads
     * to a fetch. Example: a message entry holding
     * {"responseType":"vehicleLocation","message":"x"} returns false.
     */
    private boolean handleData(Map data)
    {
        boolean fetchMessages = true;
        try
        {
            JSONObject dataJson = new JSONObject(data);
            Timber.i("Notification data: %s", dataJson.toString());
            if (dataJson.opt(KEY_MESSAGE) != null)
            {
                String message = dataJson.getString(KEY_MESSAGE);
                fetchMessages = this.parseMessage(new JSONObject(message));
                Timber.i("Received notification message: %s", dataJson.toString());
            }
            else
            {
                Timber.w("Failed to parse notification data: %s", dataJson.toString());
            }
        }
        catch (Exception e)
        {
            Timber.w(e, "Failed to parse notification data");
        }
        return fetchMessages;
    }

    private void sendNotification(String message){
        Uri defaultNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Create a new intent which will be fired when user taps the notification in the status bar
        Intent intent = new Intent(context, LoginActivity.class);
        // Brings an existing login activity to the front instead of starting a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.tray_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultNotificationSoundUri)
                .setGroup("1")
                .setGroupSummary(true)
                .setOnlyAlertOnce(true);

        // The fixed id 0 replaces any earlier notification, so only the latest message is shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * The null check covers the case where no context has been set; any other failure is only
     * logged.
     */
    @Override
    public void clearAll() {
    try
        {
            if (notificationManager != null)
            {
                notificationManager.cancelAll();
            }
        }
        catch (Exception e)
        {
            Timber.e(e, "Failed to clear notification data");
        }
    }

}
