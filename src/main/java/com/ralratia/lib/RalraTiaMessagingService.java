package com.ralratia.lib;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages and hands them to the app's NotificationHandler, which exists once a
 * user is signed in.
 */
public class RalraTiaMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationHandler notificationHandler = ((RalraTiaApp) getApplication()).getNotificationHandler();
        if (notificationHandler != null) {
            notificationHandler.handleMessage(message.getNotification(), message.getData());
        }
    }
}
