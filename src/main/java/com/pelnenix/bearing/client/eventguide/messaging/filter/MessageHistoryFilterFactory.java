/*
 * Builds the message history filter for a channel from an integer type code, and maps a filter
 * back to its code. filterFromType sends code 1 to the pending filter, code 2 to the last-message
 * filter and every other code to the full filter. typeForFilter returns 0, 1 or 2 for those filter
 * classes and -1 for any other. The pending filter needs the channel's stored, encrypted history
 * for the other party of the current user, and falls back to an end value of -1 when that history
 * cannot be used.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class MessageHistoryFilterFactory {
    private static final String TAG = MessageHistoryFilterFactory.class.getSimpleName();

    protected static MessageHistoryFilter buildPendingHistoryFilter(MessagingChannel channel) {
        // The other party is found relative to the current user's oid; null means the channel
        // names none, which skips the disk read and logs an error.
        String recipientOid = channel.getOtherOid(User.getInstance().getOid());
        MessageHistory history;
        if (recipientOid != null) {
            history = new MessageHistory(channel.getName());
            try {
                // read decrypts the stored file and sets the history; a false result (no cipher,
                // no file or a failed read) falls through to the -1 default.
                if (history.read(recipientOid)) {
                    MessageHistory.TimeToken startToken = history.getStartToken();
                    MessageHistory.TimeToken endToken = history.getEndToken();

                    // Only the end token is used; it stays null when the stored text did not match
                    // the [[...],start,end] layout checked by isValid.
                    if (endToken != null) {
                        return new PendingMessagesHistoryFilter(channel.getName(), endToken.getValue());
                    }
                }
            } catch (InvalidKeyException | IllegalArgumentException | NoSuchAlgorithmException | NoSuchPaddingException | IOException ex) {
                // A missing history file is an expected case and is not logged; other failures are
                // logged and still end in the -1 default.
                if (ex != null && !(ex instanceof FileNotFoundException)) {
                    CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter", ex);
                }
            }
        } else {
            CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter - other attendee oid is not defined for channel = " + channel);
        }

        // no usable message history, fall back to an end token of -1
        return new PendingMessagesHistoryFilter(channel.getName(), -1L);
    }

    protected static MessageHistoryFilter buildLastMessageHistoryFilter(MessagingChannel channel) {
        return new LastMessageHistoryFilter(channel.getName(), 1);
    }

    protected static MessageHistoryFilter buildFullMessageHistoryFilter(MessagingChannel channel) {
        return new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
    }

    public static MessageHistoryFilter filterFromType(MessagingChannel channel, int messageHistoryType) {
        if (channel == null) {
            CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
            return null;
        }

        MessageHistoryFilter filter;
        // Code 0 and any unrecognised value fall into default and yield the full filter, so
        // filterFromType with 0 matches the 0 that typeForFilter gives a full filter.
        switch(messageHistoryType) {
            case 1:
                filter = buildPendingHistoryFilter(channel);
                break;
            case 2:
                filter = buildLastMessageHistoryFilter(channel);
                break;
            default:
                filter = buildFullMessageHistoryFilter(channel);
        }

        return filter;
    }

    public static int typeForFilter(MessageHistoryFilter filter) {
        if (filter instanceof MessageHistoryFilter.FullMessageHistoryFilter) {
            return 0;
        } else if (filter instanceof PendingMessagesHistoryFilter) {
            return 1;
        } else if (filter instanceof LastMessageHistoryFilter) {
            return 2;
        }
        // A null filter fails every instanceof test and also lands here.
        return -1;
    }
}
