package com.ralratia.lib.core.messages;

import com.braromex.smartMove.common.ralratia.json.PRequestLogsResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;

import java.util.Collection;

/**
 * Handles the messages fetched from the server: the inbox, external booking statuses and log
 * requests.
 */
public interface MessageHandlerInterface {

    void processMessages(Collection<PResponse> messages);

    void logsRequested(PRequestLogsResponse message);

    void externalBookingStatusReceived(RExternalBookingStatus message);

    /**
     * Told once a message has been handled, so it can be acknowledged by its server message id.
     */
    abstract class MessageProcessedListener {
        protected final long messageId;

        public MessageProcessedListener(long messageId) {
            this.messageId = messageId;
        }

        public abstract void processingSuccessful();

        public abstract void processingFailed();
    }
}
