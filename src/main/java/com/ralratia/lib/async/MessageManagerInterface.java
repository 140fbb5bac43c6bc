package com.ralratia.lib.async;

import org.json.JSONObject;

/**
 * Fetches and acknowledges the server's messages, and takes those that arrive by push.
 */
public interface MessageManagerInterface {

    void fetchUnreadMessages();

    /**
     * Unless forced, a fetch soon after the last one is skipped.
     */
    void fetchExternalBookingStatus(boolean force);

    void vehiclePushReceived(JSONObject json);

    void ackMessage(long messageId);

    void requestLogsReceived(JSONObject jsonObject);
}
