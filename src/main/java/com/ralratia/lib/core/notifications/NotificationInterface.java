package com.ralratia.lib.core.notifications;

/**
 * Shows the app's status-bar notifications.
 */
public interface NotificationInterface {

    /**
     * Removes every notification the app has shown.
     */
    void clearAll();
}
