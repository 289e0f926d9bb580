package com.velnenor.jms.message;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import com.garvivan.services.rcs.Geoloc;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.FileTransferLog;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfoLog;
import com.garvivan.services.rcs.history.HistoryLog;
import com.garvivan.services.rcs.history.HistoryService;
import com.garvivan.services.rcs.history.HistoryUriBuilder;
import com.velnenor.jms.ContentResolver;
import com.velnenor.jms.ConversationIdManager;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.file.FileManager;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides access to chat and file transfer messages history. The history is backed up by the Joyn
 * Stack.
 */
public final class MessageStorageManager implements ImMessageStorageApi {

    /**
     * Look-up table containing all possible returned fields from the Joyn Stack when fetching a
     * chat message.
     */
    private static final String[] CHATMESSAGE_PROJECTION = {
            "msg_id",
            "contact",
            "direction",
            "mime_type",
            "content",
            "location_picture",
            "timestamp",
            "timestamp_sent"
    };

    /**
     * Look-up table containing all relevant status and reason code fields from the Joyn Stack when
     * fetching a status for a chat message.
     */
    private static final String[] CHATMESSAGE_STATUS_AND_REASONCODE_PROJECTION = {
            "status",
            "reason_code"
    };

    /**
     * Look-up table containing all possible returned fields from the Joyn Stack when fetching a
     * file message.
     */
    private static final String[] FILETRANSFER_PROJECTION = {
            "ft_id",
            "contact",
            "direction",
            "mime_type",
            "file",
            "filename",
            "filesize",
            "timestamp",
            "timestamp_sent"
    };

    /**
     * Look-up table containing all relevant state and reason code fields from the Joyn Stack when
     * fetching a status for a file message.
     */
    private static final String[] FILETRANSFER_STATE_AND_REASONCODE_PROJECTION = {
            "state",
            "reason_code"
    };

    /**
     * Base URI to get history info from the chat and file transfer providers.
     */
    private static final Uri HISTORY_ENTRY_URI = new HistoryUriBuilder(HistoryLog.CONTENT_URI)
            .appendProvider(1)
            .appendProvider(2).build();

    /**
     * Look-up table containing all possible returned fields from the Joyn Stack when fetching a
     * history entry.
     */
    private static final String[] HISTORY_ENTRY_PROJECTION = {
            "provider_id",
            "id",
            "chat_id",
            "contact",
            "direction",
            "mime_type",
            "content",
            "filename",
            "filesize",
            "location_picture",
            "status",
            "reason_code",
            "read_status",
            "timestamp",
            "timestamp_sent",
            "timestamp_delivered",
            "timestamp_displayed",
            "expired_delivery"
    };

    /**
     * Look-up table containing the relevant history entry id field when fetching history entries.
     */
    private static final String[] HISTORY_ENTRY_ID_PROJECTION = {
            "id"
    };

    /**
     * Create a selection clause to get chat messages from a 'history entry' cursor. This selection
     * can be used independently, or as a building block in a more advanced selection clause
     * appropriate for the get message use case.
     * <p>
     * Getting chat messages from history is a special use case. Provider identifier and mime types
     * need to be evaluated to ensure that only chat messages and no other event types are returned.
     * <p>
     * In addition to this, this specific selection clause also prevents messages marked as spam to
     * be returned.
     */
    public static final StringBuilder HISTORY_ENTRY_CHAT_MESSAGE_SELECTION =
            new StringBuilder("provider_id=1")
                    .append(" AND ")
                    .append("mime_type")
                    .append(" IN ('text/plain")
                    .append("','application/geoloc")
                    .append("') AND reason_code<>")
                    .append(ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.toInt());

    /**
     * Create a selection clause to get file transfer messages from a 'history entry' cursor. This
     * selection can be used independently, or as a building block in a more advanced selection
     * clause appropriate for the get message use case.
     * <p>
     * In addition to the provider identifier, this specific selection clause also prevents file
     * transfer events rejected as spam or due to low space, max size, media failure or too many
     * file transfers to be returned.
     */
    public static final StringBuilder HISTORY_ENTRY_FILE_TRANSFER_SELECTION =
            new StringBuilder("provider_id=2")
                    .append(" AND reason_code NOT IN (")
                    .append(FileTransfer.ReasonCode.REJECTED_SPAM.toInt())
                    .append(",")
                    .append(FileTransfer.ReasonCode.REJECTED_LOW_SPACE.toInt())
                    .append(",")
                    .append(FileTransfer.ReasonCode.REJECTED_MAX_SIZE.toInt())
                    .append(",")
                    .append(FileTransfer.ReasonCode.REJECTED_MEDIA_FAILED.toInt())
                    .append(",")
                    .append(FileTransfer.ReasonCode.REJECTED_MAX_FILE_TRANSFERS.toInt())
                    .append(")");

    /**
     * Create a selection clause to get chat messages and group chat events from a 'history entry'
     * cursor. The mime type condition identifying a regular chat message is extended with the group
     * chat event mime type. Otherwise group chat events will not be returned.
     * <p>
     * In addition to this, this specific selection clause also prevents messages marked as spam to
     * be returned.
     */
    private static final StringBuilder HISTORY_ENTRY_CHAT_MESSAGE_AND_GROUP_CHAT_EVENTS_SELECTION =
            new StringBuilder("provider_id=1")
                    .append(" AND ")
                    .append("mime_type")
                    .append(" IN ('text/plain")
                    .append("','application/geoloc")
                    .append("','rcs/groupchat-event")
                    .append("') AND reason_code<>")
                    .append(ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.toInt());

    /**
     * Selection clause to get all chat and file transfer messages from the history.
     */
    private static final StringBuilder HISTORY_ENTRY_CHAT_MESSAGES_AND_FILE_TRANSFERS_SELECTION =
            new StringBuilder("((").append(HISTORY_ENTRY_CHAT_MESSAGE_SELECTION)
                    .append(") OR (").append(HISTORY_ENTRY_FILE_TRANSFER_SELECTION).append("))");

    /**
     * Selection clause to get all chat messages, group chat events and file transfer messages from
     * the history.
     */
    private static final StringBuilder
            HISTORY_ENTRY_TEXT_CHAT_MESSAGES_AND_GROUP_CHAT_EVENTS_AND_FILE_TRANSFERS_SELECTION =
            new StringBuilder("((")
                    .append(HISTORY_ENTRY_CHAT_MESSAGE_AND_GROUP_CHAT_EVENTS_SELECTION)
                    .append(") OR (")
                    .append(HISTORY_ENTRY_FILE_TRANSFER_SELECTION)
                    .append("))");

    /**
     * Selection clause returning chat messages whose content contains a certain string.
     */
    private static final String HISTORY_ENTRY_CONTAINING_SELECTION =
            new StringBuilder("(").append(HISTORY_ENTRY_CHAT_MESSAGE_SELECTION)
                    .append(" AND ")
                    .append("content")
                    .append(" LIKE ?)")
                    .append(" OR (")
                    .append(HISTORY_ENTRY_CHAT_MESSAGE_SELECTION)
                    .append(" AND ")
                    .append("content")
                    .append(" LIKE ?)")
                    .toString();

    /**
     * Selection clause returning chat and file transfer messages with expired delivery that have
     * not failed.
     */
    private static final String HISTORY_ENTRY_EXPIRED_DELIVERY_SELECTION =
            new StringBuilder(HISTORY_ENTRY_CHAT_MESSAGES_AND_FILE_TRANSFERS_SELECTION)
                    .append(" AND ")
                    .append("expired_delivery=1")
                    .append(" AND ")
                    .append("((provider_id=1 AND status<>"
                            + ChatLog.Message.Content.Status.FAILED.toInt()
                            + ") OR (provider_id=2 AND status<>"
                            + FileTransfer.State.FAILED.toInt() + "))")
                    .toString();

    /**
     * Selection clause to get all incoming unread chat and file transfer messages from the
     * history.
     */
    private static final String HISTORY_ENTRY_INCOMING_UNREAD_SELECTION =
            new StringBuilder(HISTORY_ENTRY_CHAT_MESSAGES_AND_FILE_TRANSFERS_SELECTION)
                    .append(" AND direction=")
                    .append(RcsService.Direction.INCOMING.toInt())
                    .append(" AND read_status=")
                    .append(RcsService.ReadStatus.UNREAD.toInt())
                    .toString();

    /**
     * Create a selection clause to get spam text chat messages and spam file transfer events from
     * history.
     */
    private static final String HISTORY_ENTRY_SPAM_SELECTION =
            "((provider_id=1 AND mime_type='text/plain' AND reason_code="
                    + ChatLog.Message.Content.ReasonCode.REJECTED_SPAM.toInt()
                    + ") OR (provider_id=2 AND reason_code="
                    + FileTransfer.ReasonCode.REJECTED_SPAM.toInt()
                    + "))";

    /**
     * Sorts the result on timestamp values from an earliest time to a latest time.
     */
    private static final String HISTORY_ENTRY_TIMESTAMP_ASC_ORDER =
            "timestamp ASC";

    /**
     * Selection clause to get all QUEUED chat and file transfer messages from the history.
     */
    private static final String HISTORY_ENTRY_QUEUED_SELECTION =
            new StringBuilder("((")
                    .append(HISTORY_ENTRY_CHAT_MESSAGE_SELECTION)
                    .append(" AND status=").append(ChatLog.Message.Content.Status.QUEUED.toInt())
                    .append(") OR (")
                    .append(HISTORY_ENTRY_FILE_TRANSFER_SELECTION)
                    .append(" AND status=").append(FileTransfer.State.QUEUED.toInt())
                    .append("))")
                    .toString();

    /**
     * Selection clause to get all FAILED chat and file transfer messages from the history.
     */
    private static final String HISTORY_ENTRY_FAILED_SELECTION =
            new StringBuilder("((")
                    .append(HISTORY_ENTRY_CHAT_MESSAGE_SELECTION)
                    .append(" AND status=").append(ChatLog.Message.Content.Status.FAILED.toInt())
                    .append(") OR (")
                    .append(HISTORY_ENTRY_FILE_TRANSFER_SELECTION)
                    .append(" AND status=").append(FileTransfer.State.FAILED.toInt())
                    .append("))")
                    .toString();

    /**
     * Look-up table containing all possible returned fields from the Joyn Stack when fetching a
     * message delivery status for a group chat message.
     */
    private static final String[] GROUP_MESSAGE_DELIVERY_PROJECTION = {
            "contact",
            "status",
            "reason_code",
            "timestamp_delivered",
            "timestamp_displayed"
    };

    /**
     * All message event listeners added to this aspect. Listeners subscribe using the
     * {@link #registerMessageEventListener} method.
     */
    public final Set<ImUserMessageEventListener> mListeners =
            Collections.synchronizedSet(new HashSet<ImUserMessageEventListener>());

    /**
     * The {@link ContentResolver} used to query the history providers.
     */
    public ContentResolver mContentResolver;

    /**
     * The {@link HistoryService} API providing handling of the Joyn history.
     */
    public HistoryService mRcsHistoryService;

    /**
     * The {@link ContactManager} API used for retrieving {@link ImContactId} objects from
     * {@code String} values.
     */
    public ContactManager mContactManager;

    /**
     * The {@link FileManager} API used for detecting resized files of file messages.
     */
    public FileManager mFileManager;

    /**
     * The {@link ImFileIconManager} API used for retrieving icon path of incoming file transfer.
     */
    public ImFileIconManager mFileIconManager;

    /**
     * Cache of {@link ImMessage} objects based on message ids, as used by the Joyn stack to
     * identify the messages.
     */
    public LruCache<String, ImMessage> mMessageByMsgIdCache =
            new LruCache<String, ImMessage>(512) {
                // Each entry counts as one against the 512 limit.
                @Override
                protected final int sizeOf(String key, ImMessage value) {
                    return 1;
                }
            };

    /**
     * The collection of file transfer progress data. This stored data will be retrieved and
     * be used for preparing progress data when dispatching file message in progress data updates.
     */
    public final Map<String, Long> mOngoingFileTransferProgress = new HashMap<String, Long>();

    private static float getHitRatio(LruCache<String, ImMessage> cache) {
        // The cache methods call this only after a failed get, so the miss count is at least one
        // and the divisor is never zero there.
        return (float) cache.hitCount() / (cache.hitCount() + cache.missCount());
    }

    /**
     * Appends a {@link ImConversationId} condition to a {@code StringBuilder} containing an
     * {@code SQL} expression.
     *
     * @param selection provided {@code StringBuilder} containing an {@code SQL} expression to
     *            append the {@link ImConversationId} object to
     * @param conversationId the {@link ImConversationId} object to append
     * @return the {@code StringBuilder} passed as selection argument plus the appended
     *         {@link ImConversationId} condition
     */
    private static StringBuilder appendConversationIdSelection(StringBuilder selection,
            ImConversationId conversationId) {
        // The clause starts with " AND ", so the selection passed in must already hold at least
        // one condition.
        selection.append(" AND ");
        selection.append("chat_id");
        selection.append('=');
        // The conversation id is quoted and escaped with sqlEscapeString because it is
        // concatenated into the clause instead of being bound as an argument.
        selection.append(DatabaseUtils.sqlEscapeString(conversationId.toString()));
        return selection;
    }

    /**
     * Appends an {@code id IN (...)} condition containing the specified message ids to a
     * selection for the history entry table.
     *
     * @param selection StringBuilder object into which the condition is appended
     * @param msgIds non-empty {@link Set} of message ids to be appended to the specified
     *            {@code selection}
     * @return the {@code selection} including the condition
     */
    private static StringBuilder appendMsgIds(StringBuilder selection, Set<String> msgIds) {
        // The first id is appended before the loop so that commas only go between ids. The caller
        // must pass a non-empty set, because next() on an empty iterator throws
        // NoSuchElementException.
        Iterator<String> iterator = msgIds.iterator();
        selection.append("id");
        selection.append(" IN (");
        selection.append(DatabaseUtils.sqlEscapeString(iterator.next()));
        while (iterator.hasNext()) {
            selection.append(',');
            selection.append(DatabaseUtils.sqlEscapeString(iterator.next()));
        }
        selection.append(')');
        return selection;
    }

    /**
     * Gets an user message from a 'history entry' cursor containing either chat messages, geoloc
     * messages or file transfer messages. Only one message, the current message that this cursor
     * points to, is retrieved.
     *
     * @param cursor 'history entry' cursor that is currently pointing to a user message
     * @return {@link ImUserMessage} representation of the current cursor position
     * @throws ImPersistentStorageException if the get operation fails or detected message type is
     *             not supported
     */
    private ImUserMessage asUserMessage(Cursor cursor) throws ImPersistentStorageException {
        // Only user message types are handled here. Group chat events reach the exception below.
        final ImMessageType type = asMessageType(cursor);
        switch (type) {
            case TEXT_MESSAGE:
                return asTextMessage(cursor);
            case FILE_MESSAGE:
                return asFileMessage(cursor);
            case GEOLOC_MESSAGE:
                return asGeolocMessage(cursor);
            default:
                break;
        }
        throw new ImPersistentStorageException("Unsupported user message type "
                + type + " detected!");
    }

    /**
     * Gets a history entry cursor for the message specified by it's message id.
     *
     * @param msgId id of the message
     * @return history entry cursor for the message specified by {@code msgId}
     * @throws ImPersistentStorageException if the get operation fails
     */
    private Cursor getHistoryEntryCursor(String msgId) throws ImPersistentStorageException {
        try {
            final String id = msgId.toString();
            // Bound as an argument, so the id needs no escaping. A null msgId throws on toString()
            // before the query runs.
            String selection = HISTORY_ENTRY_ID_PROJECTION[0] + "=?";
            return mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION, selection,
                    new String[] {id}, null);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Message with id '" + msgId
                    + "' could not be gotten from history!", e);
        }
    }

    /**
     * Get the message event listeners of a specific class.
     *
     * @param <T> the type of the listeners to be returned
     * @param clazz the class to filter listeners against
     * @return the list of message event listeners of a specific class
     */
    public final <T> List<T> getMessageEventListeners(Class<T> clazz) {
        if (LogUtil.DEBUG) {
            LogUtil.log("MessageEventListener(").add(mListeners.size()).add(")").flushAsVerbose();
        }
        // Iterating a synchronizedSet needs a manual lock on the set itself. Without it, a
        // concurrent register or unregister could throw ConcurrentModificationException.
        synchronized (mListeners) {
            List<T> list = new ArrayList<T>(mListeners.size());
            for (ImUserMessageEventListener listener : mListeners) {
                // isAssignableFrom also picks listeners that implement a subtype of clazz, so one
                // listener can appear in lists for several classes.
                if (clazz.isAssignableFrom(listener.getClass())) {
                    list.add((T) listener);
                }
            }
            return list;
        }
    }

    final void setOngoingFileTransferSize(String msgId, long fileSize) {
        mOngoingFileTransferProgress.put(msgId, fileSize);
    }

    final void clearOngoingFileTransferSize(String msgId) {
        mOngoingFileTransferProgress.remove(msgId);
    }

    @Override
    public final boolean isJmsAuthority(String authority) {
        return HistoryLog.CONTENT_URI.getAuthority().equals(authority);
    }

    /**
     * Task responsible for notifying all relevant observers about changes done to history entries
     * of the visible conversation. Dispatches a change each period until the data has remained
     * stable, aka not changed, for a certain period of time.
     */
    private TimerTask mCpNotificatorTask;

    /**
     * Timestamp containing time of last recorded
     * {@link #onContentProviderChange} for the selected
     * {@link #mVisibleConversation}.
     */
    private long mLastCpChange;

    /**
     * Notifies that something has happened to a conversation in history. Updates all registered
     * observers if the conversation is the visible one.
     *
     * @param conversationId the conversation whose data has changed in history
     */
    public final void onContentProviderChange(ImConversationId conversationId) {
        // Changes to any conversation other than the single observed one are dropped. While no
        // observer is registered, mVisibleConversation is null and every change is ignored.
        if(!conversationId.equals(mVisibleConversation)){
            return;
        }
        if(LogUtil.DEBUG){
            LogUtil.enter();
        }
        // Set timestamp of last registered change. This is to determine if the messages associated
        // with this conversation is stable, aka done changing...

        mLastCpChange = System.currentTimeMillis();

        // ... if a conversation notification task is not running in the background, start one.
        if (null != mCpNotificatorTask) {
            return;
        }
        // Conversation notificator task has been null up to now. Construct and start one.
        mCpNotificatorTask = new TimerTask() {
            /**
             * Notifies all observers of this conversation of any content provider changes. Stops
             * when no change has been recorded during a notification period.
             */
            @Override
            public final void run() {
                // The task stops once a full period has passed without a change. Example: with a
                // single change at t=0, runs at 0 and 350 still dispatch (0+350 < 350 is false).
                // The run at 700 cancels. One change therefore gives up to two dispatches.
                if (mLastCpChange + MessageStorageManager.CONVERSATION_NOTIFICATION_PERIOD
                        < System.currentTimeMillis()) {
                    // Clearing the field lets the next onContentProviderChange schedule a fresh
                    // task, since that method only starts a task while this field is null.
                    cancel();
                    mCpNotificatorTask = null;
                    return;
                }
                // Send notification(s) about change in content to the registered observers.
                for (ContentObserver messageObserver
                        : new ArrayList<ContentObserver>(mMessageObservers)) {
                   if(LogUtil.DEBUG){
                       LogUtil.log(messageObserver.toString()).add(".dispatchChange()")
                               .flushAsDebug();
                   }
                   messageObserver.dispatchChange(false, null);
                }
            }
        };
        // Run the task at a repeated rate.
        mCpObserverTimer.schedule(mCpNotificatorTask, 0,
                CONVERSATION_NOTIFICATION_PERIOD);
    }

    /**
     * Once the connection is lost no events keep the cached messages up to date, so they are
     * freed.
     *
     * @param connectionStatus the new connection status
     */
    public final void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus connectionStatus) {
        switch (connectionStatus) {
            case SERVICE_DISCONNECTED:
            case SERVICE_DISABLED:
                mMessageByMsgIdCache.evictAll();
                break;
            default:
                break;
        }
    }

    /**
     * Removes the specified message from cache to perhaps be reloaded again. Usage is encouraged
     * whenever arbitrary changes are done to the message or data associated with the message,
     * such as delete, status update and filesize.
     *
     * @param msgId id of message to be removed from cache. Expects id to represent a message
     *              available from the Joyn stack.
     */
    public final void removeMessageFromCache(String msgId) {
        mMessageByMsgIdCache.remove(msgId);
    }

    /**
     * Removes all messages associated with the specified {@code msgIds} from cache. This
     * method is typically called when messages have been deleted.
     *
     * @param msgIds {@link Set} of {@link String}s specifying message ids known by the Joyn stack
     * @see MessageStorageManager#removeMessageFromCache
     */
    public final void onMessagesDeleted(Set<String> msgIds) {
        for (String msgId : msgIds) {
            removeMessageFromCache(msgId);
        }
    }

    /**
     * Gets a {@link ImTextMessage} object corresponding to an incoming
     * group chat subject. The message has no message id and is not cached.
     *
     * @param timestamp timestamp for date of group chat subject message
     * @param contact identifier containing user info for the group chat owner
     * @param subject group chat subject as specified by the group chat owner
     * @return {@link ImTextMessage} object representing the group chat subject
     */
    public static ImTextMessage asIncomingGroupChatSubjectMessage(long timestamp,
            ImContactId contact, String subject) {
        // The null id keeps this message out of the cache, since it has no history entry to match.
        return new ImTextMessage(null,
                ImUserMessage.Direction.INCOMING,
                contact,
                timestamp,
                timestamp,
                "text/plain",
                subject);
    }

    /**
     * Creates an outgoing text message and stores it in the cache.
     *
     * @return {@link ImTextMessage} object representing the chat message
     */
    public final ImTextMessage asOutgoingMessage(long timestamp, long timestampSent,
            ImContactId contact, String msgId, String mimeType, String body) {
        ImTextMessage msg = new ImTextMessage(msgId,
                ImUserMessage.Direction.OUTGOING,
                contact,
                timestamp,
                timestampSent,
                mimeType,
                body);
        // The message is cached under the given id so that later lookups skip the provider query.
        // Putting a new message under an existing id replaces the old entry.
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Creates an incoming text message and stores it in the cache.
     *
     * @return {@link ImTextMessage} object representing the chat message
     */
    public final ImTextMessage asIncomingMessage(long timestamp, long timestampSent,
            ImContactId contact,
            String msgId, String mimeType, String body) {
        ImTextMessage msg = new ImTextMessage(msgId,
                ImUserMessage.Direction.INCOMING,
                contact,
                timestamp,
                timestampSent,
                mimeType,
                body);
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Creates an outgoing file message and stores it in the cache.
     *
     * @return {@link ImFileMessage} object representing the file transfer message
     */
    public final ImFileMessage asOutgoingMessage(long timestamp, long timestampSent,
            ImContactId contact,
            String msgId, String mimeType, Uri file, String filename, long filesize) {

        ImFileMessage msg = new ImFileMessage(msgId,
                ImUserMessage.Direction.OUTGOING,
                contact,
                timestamp,
                timestampSent,
                mimeType,
                file,
                filename,
                filesize);
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Creates an incoming file message and stores it in the cache.
     *
     * @return {@link ImFileMessage} object representing the file transfer message
     */
    public final ImFileMessage asIncomingMessage(long timestamp, long timestampSent,
            ImContactId contact,
            String msgId, String mimeType, Uri file, String filename, long filesize) {

        ImFileMessage msg = new ImFileMessage(msgId, ImUserMessage.Direction.INCOMING, contact,
                timestamp, timestampSent, mimeType, file, filename, filesize);
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Creates an outgoing geoloc message and stores it in the cache.
     *
     * @return {@link ImGeolocMessage} object representing the geoloc message
     */
    public final ImGeolocMessage asOutgoingMessage(long timestamp, long timestampSent,
            ImContactId contact,
            String msgId, String mimeType, Geoloc geoLocation, Uri locationPicture) {

        ImGeolocMessage msg = new ImGeolocMessage(locationPicture, msgId,
                ImUserMessage.Direction.OUTGOING, contact, timestamp, timestampSent, mimeType,
                geoLocation);
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Creates an incoming geoloc message and stores it in the cache.
     *
     * @return {@link ImGeolocMessage} object representing the geoloc message
     */
    public final ImGeolocMessage asIncomingMessage(long timestamp, long timestampSent,
            ImContactId contact,
            String msgId, String mimeType, Geoloc geoLocation, Uri locationPicture) {

        ImGeolocMessage msg = new ImGeolocMessage(locationPicture, msgId,
                ImUserMessage.Direction.INCOMING, contact, timestamp, timestampSent, mimeType,
                geoLocation);
        mMessageByMsgIdCache.put(msgId, msg);
        return msg;
    }

    /**
     * Checks if the file of the specified file message is a resized file, and if so, attempts to
     * ensure that this resized file is removed.
     *
     * @param fileMsgId id of file message to ensure associated resized file is deleted
     */
    public final void ensureResizedFileIsRemoved(String fileMsgId) {
        if (LogUtil.DEBUG) {
            LogUtil.log("File message ").add(fileMsgId).flushAsDebug();
        }
        try {
            final ImFileMessage fileMessage = getFileMessage(fileMsgId);
            // A message gone from storage is only logged, since there is no file left to check.
            if (fileMessage == null) {
                LogUtil.log("File message ").add(fileMsgId)
                        .add(" no longer present in storage.")
                        .flushAsWarning();
                return;
            }
            final Uri file = fileMessage.mFile;
            if (!mFileManager.isResizedFile(file)) {
                return;
            }
            if (LogUtil.DEBUG) {
                LogUtil.log("Attempting to ensure removal of resized file ").add(file).flushAsDebug();
            }
            // Only resized files are removed; the file itself stays when it is not a resized copy.
            FileManager.ensureFileIsRemoved(file);
        } catch (ImPersistentStorageException e) {
            LogUtil.log("Failed to ensure that any resized file associated to file message ")
                    .add(fileMsgId)
                    .add(" is no longer present in storage!")
                    .flushAsError(e);
        }
    }

    /**
     * Ensures that resized files of all specified file messages are removed.
     *
     * @param fileMsgIds ids of file messages
     * @see MessageStorageManager#ensureResizedFileIsRemoved(String)
     */
    public final void ensureResizedFilesAreRemoved(Set<String> fileMsgIds) {
        for (String fileMsgId : fileMsgIds) {
            ensureResizedFileIsRemoved(fileMsgId);
        }
    }

    /**
     * Content observers registered for the visible conversation. They are notified about changes
     * to the messages stored by the Joyn stack.
     */
    public final Set<ContentObserver> mMessageObservers =
            Collections.synchronizedSet(new HashSet<ContentObserver>());

    /**
     * Interval period in milliseconds between change notifications to the content observers. The
     * notifications stop once no change has been recorded for this period.
     */
    private static final int CONVERSATION_NOTIFICATION_PERIOD = 350;

    /**
     * Conversation that is currently observed. Only one conversation at a time can have content
     * observers registered.
     */
    private ImConversationId mVisibleConversation;

    /**
     * Timer responsible for running the {@link #mCpNotificatorTask} sending out change
     * notifications to the interested content observers on a repeated basis.
     */
    public Timer mCpObserverTimer = new Timer(getClass().getSimpleName() + "-CpObserverTimer",
        true);

    /**
     * Conversation id manager
     */
    public ConversationIdManager mConversationIdManager;

    @Override
    public final void registerMessageObserver(ContentObserver observer,
            ImConversationId conversationId) throws ImPermissionDeniedException {
        // The first registration fixes the visible conversation. Further observers are only
        // accepted for that same conversation.
        if (null == mVisibleConversation) {
            if (LogUtil.DEBUG) {
                LogUtil.log("Conversation ").add(conversationId).add(" (").add(
                        mMessageObservers.size()).add(") ").add(observer).flushAsDebug();
            }
            mVisibleConversation = conversationId;
            mMessageObservers.add(observer);
            return;
        }
        else if (!mVisibleConversation.equals(conversationId)) {
            // Observing a second conversation is refused until every observer of the current one
            // is unregistered.
            throw new ImPermissionDeniedException("ContentObserver for '"
                    + mVisibleConversation + "' already registered! "
                    + "Support limited to listening to one conversation at a time for now!");
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).add(" (").add(
                    mMessageObservers.size()).add(") ").add(observer).flushAsDebug();
        }
        mMessageObservers.add(observer);
        return;
    }

    @Override
    public final void unregisterMessageObserver(ContentObserver observer, ImConversationId id)
            throws ImPermissionDeniedException {
        if (null == mVisibleConversation) {
            throw new ImPermissionDeniedException("ContentObserver for '"
                    + id + "' is not registered!");
        }
        else if (!mVisibleConversation.equals(id)) {
            throw new ImPermissionDeniedException("ContentObserver for '"
                    + id + "' is not registered! currently listening to '"
                    + mVisibleConversation + "'. Please unregister listener(s)"
                    + " for that conversation firstly!");
        }
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(id).add(" (").add(
                    mMessageObservers.size()).add(") ").add(observer).flushAsDebug();
        }
        mMessageObservers.remove(observer);
        // When the last observer is removed, the conversation is released, so a different
        // conversation can be registered next.
        if (0 == mMessageObservers.size()) {
            mVisibleConversation = null;
        }
    }

    @Override
    public final void registerMessageEventListener(ImUserMessageEventListener messageListener) {
        if (LogUtil.DEBUG) {
            LogUtil.log("(").add(mListeners.size()).add(") ")
                    .add(messageListener).flushAsDebug();
        }
        if(messageListener==null){
            ErrorUtil.handleUnsupportedCase("Listener is not allowed to be null!");
        }else{
            mListeners.add(messageListener);
        }
    }

    @Override
    public final void unregisterMessageEventListener(ImUserMessageEventListener messageListener) {
        mListeners.remove(messageListener);
        if (LogUtil.DEBUG) {
            LogUtil.log("(").add(mListeners.size()).add(") ").add(messageListener)
                    .flushAsDebug();
        }
    }

    @Override
    public final Cursor getMessages(ImOne2OneConversationId conversationId)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in one2one conversation ").add(conversationId)
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(HISTORY_ENTRY_CHAT_MESSAGES_AND_FILE_TRANSFERS_SELECTION),
                        conversationId);
        try {
            return mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null, HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for one2one "
                    + "conversation '" + conversationId + "'!", e);
        }
    }

    @Override
    public final Cursor getMessages(ImGroupConversationId conversationId)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in group conversation ").add(conversationId)
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(
                                HISTORY_ENTRY_TEXT_CHAT_MESSAGES_AND_GROUP_CHAT_EVENTS_AND_FILE_TRANSFERS_SELECTION),
                        conversationId);
        try {
            return mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null, HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for group conversation '"
                            + conversationId + "'!",
                    e);
        }
    }

    @Override
    public final Cursor getFileMessages(ImOne2OneConversationId conversationId)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in one2one conversation ").add(conversationId)
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(HISTORY_ENTRY_FILE_TRANSFER_SELECTION),
                        conversationId);
        try {
            return mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null, HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for one2one "
                    + "conversation '" + conversationId + "'!", e);
        }
    }

    @Override
    public final Cursor getFileMessages(ImGroupConversationId conversationId)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in group conversation ").add(conversationId)
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(HISTORY_ENTRY_FILE_TRANSFER_SELECTION),
                        conversationId);
        try {
            return mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null,
                    HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for group conversation '"
                            + conversationId + "'!", e);
        }
    }

    @Override
    public final Cursor getMessages(Set<String> msgIds) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.enter();
        }
        // This check keeps appendMsgIds from being called with an empty set, which it cannot
        // handle.
        if (msgIds.isEmpty()) {
            throw new IllegalArgumentException("msgIds must not be empty. Specify at least one "
                    + "msgId. It makes no sense to look up nothing!");
        }
        StringBuilder selection = appendMsgIds(new StringBuilder(), msgIds);
        try {
            Cursor cursor = mContentResolver.query(
                    HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION, selection.toString(), null,
                    HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
            if (LogUtil.DEBUG) {
                LogUtil.log("Found ").add(cursor.getCount())
                        .add(" messages matching provided message ids.")
                        .flushAsDebug();
            }
            return cursor;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException(
                    "Failed to get messages based on message ids!", e);
        }
    }

    @Override
    public final Cursor getMessagesContaining(String containing)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.enter();
        }
        // The clause has two "?" placeholders, filled in order by the two selectionArgs entries
        // below.
        String selection = HISTORY_ENTRY_CONTAINING_SELECTION;
        // The two patterns match content that starts with the text, or a later word that starts
        // with it after a space. Example: "ab" gives "ab%" and "% ab%". Wildcards typed inside the
        // text are not escaped.
        String[] selectionArgs = {
                new StringBuilder(containing) //Content starting with the string
                        .append('%')
                        .toString(),
                new StringBuilder("% ") //A later word starting with the string
                        .append(containing).append('%')
                        .toString()
        };
        try {
            return mContentResolver.query(
                    HISTORY_ENTRY_URI,
                    MessageStorageManager.HISTORY_ENTRY_PROJECTION,
                    selection,
                    selectionArgs,
                    HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to search for messages!", e);
        }
    }

    @Override
    public final ImMessageType asType(Uri uri) throws ImPersistentStorageException {
        try {
            // getQueryParameter throws UnsupportedOperationException for opaque URIs, which is why
            // that exception is caught here. An unknown type name makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            String type = uri.getQueryParameter("t");
            if (null == type) {
                throw new ImPersistentStorageException("Failed to get type from uri '"
                        + uri.toString() + "'!");
            }
            return ImMessageType.valueOf(type);
        } catch (UnsupportedOperationException e) {
            throw new ImPersistentStorageException("Failed to get type from uri '"
                    + uri.toString() + "'!", e);
        }
    }

    @Override
    public final Cursor getMessage(Uri msgUri) throws ImPersistentStorageException {
        ImMessageType type = asType(msgUri);
        switch (type) {
            case TEXT_MESSAGE:
            case FILE_MESSAGE:
            case GEOLOC_MESSAGE:
            case GROUP_CHAT_EVENT_JOINED:
            case GROUP_CHAT_EVENT_LEFT:
                // Every supported type is looked up by its history id, taken from the "m"
                // parameter set by asUri.
                String msgId = msgUri.getQueryParameter("m");
                Cursor cursor = getHistoryEntryCursor(msgId);
                // On success the cursor is returned already placed on its first row. The caller
                // owns the cursor and must close it.
                if (!cursor.moveToFirst()) {
                    throw new ImPersistentStorageException("Message with id '" + msgId
                            + "' could not be found in history!");
                }
                return cursor;
        }
        throw new ImPersistentStorageException("Failed to retrieve message cursor from uri '"
                + msgUri.toString() + "' message type '" + type + "'!");
    }

    @Override
    public final String asMessageId(Uri msgUri) throws ImPersistentStorageException {
        return msgUri.getQueryParameter("m");
    }

    @Override
    public final Uri asUri(Cursor cursor) throws ImPersistentStorageException {
        // The type is resolved first so that only the listed message and event types get a URI.
        // Any other type ends in the exception below.
        ImMessageType type = asMessageType(cursor);
        switch (type) {
            case TEXT_MESSAGE:
            case FILE_MESSAGE:
            case GEOLOC_MESSAGE:
            case GROUP_CHAT_EVENT_JOINED:
            case GROUP_CHAT_EVENT_LEFT:
                // The URI carries the type name as "t" and the history id (column 1) as "m".
                // asType, asMessageId and getMessage read these same two parameters back, so the
                // keys must stay in step.
                return MessageStorageManager.HISTORY_ENTRY_URI
                    .buildUpon()
                    .appendQueryParameter("t", type.toString())
                    .appendQueryParameter("m", cursor.getString(1))
                    .build();
        }
        throw new ImPersistentStorageException("Unsupported message type '" + type + "'!");
    }

    @Override
    public final ImTextMessage getTextMessage(String msgId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(msgId).flushAsDebug();
        }
        // Try to get the message object from cache...
        ImTextMessage txtMsg;
        // Cache entries are shared by all message types under the same id. If the id maps to a
        // different message type, the cast throws ClassCastException.
        if (null != (txtMsg = (ImTextMessage) mMessageByMsgIdCache.get(msgId))) {
            return txtMsg;
        }
        // Message object is not cached. Query the chat message provider of the joyn stack.
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(ChatLog.Message.CONTENT_URI, msgId),
                    MessageStorageManager.CHATMESSAGE_PROJECTION, null, null, null);
            // A missing message gives null rather than an exception. A cursor that is still open
            // is closed in the finally block.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes here follow CHATMESSAGE_PROJECTION: 0 msg_id, 1 contact, 2 direction,
            // 3 mime_type, 4 content, 6 timestamp, 7 timestamp_sent.
            String uid = cursor.getString(0);
            ImUserMessage.Direction direction =
                    ConvertUtil.asUserMessageDirectionFromRcsServiceDirection(cursor.getInt(2));
            ImContactId contact;
            String conversationId = cursor.getString(1);
            if (conversationId != null) {
                // A null contact column leaves the contact null instead of failing.
                contact = mContactManager.asContactId(conversationId);
            } else {
                contact = null;
            }
            long deliveredTimestamp = cursor.getLong(6);
            long sentTimestamp = cursor.getLong(7);
            String mimeType = cursor.getString(3);
            String content = cursor.getString(4);
            txtMsg = new ImTextMessage(uid, direction, contact, deliveredTimestamp, sentTimestamp,
                    mimeType, content);
            // The message is cached under the requested id, while it is built with the id read
            // from the row.
            mMessageByMsgIdCache.put(msgId, txtMsg);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ")
                        .add(msgId)
                        .add(" (hitRatio ")
                        .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                        .add(")")
                        .flushAsDebug();
            }
            return txtMsg;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get text message '" + msgId
                    + "' from chat messages provider!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public final ImFileMessage getFileMessage(String msgId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(msgId).flushAsDebug();
        }
        // Try to get the message object from cache...
        ImFileMessage fileMsg;
        if (null != (fileMsg = (ImFileMessage) mMessageByMsgIdCache.get(msgId))) {
            return fileMsg;
        }
        // Message object is not cached. Query the file transfer provider of the joyn stack.
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(FileTransferLog.CONTENT_URI, msgId),
                    MessageStorageManager.FILETRANSFER_PROJECTION, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes here follow FILETRANSFER_PROJECTION: 0 ft_id, 1 contact, 2 direction,
            // 3 mime_type, 4 file, 5 filename, 6 filesize, 7 timestamp, 8 timestamp_sent.
            String uid = cursor.getString(0);
            ImUserMessage.Direction direction =
                    ConvertUtil.asUserMessageDirectionFromRcsServiceDirection(cursor.getInt(2));
            ImContactId contact;
            String conversationId = cursor.getString(1);
            if (conversationId != null) {
                contact = mContactManager.asContactId(conversationId);
            } else {
                contact = null;
            }
            long deliveredTimestamp = cursor.getLong(7);
            long sentTimestamp = cursor.getLong(8);
            String mimeType = cursor.getString(3);
            Uri file = Uri.parse(cursor.getString(4));
            String filename = cursor.getString(5);
            long filesize = cursor.getLong(6);
            fileMsg = new ImFileMessage(uid, direction, contact, deliveredTimestamp,
                    sentTimestamp, mimeType, file, filename, filesize);
            mMessageByMsgIdCache.put(msgId, fileMsg);
            if (LogUtil.DEBUG) {
                LogUtil.log("Cache miss for ")
                        .add(msgId)
                        .add(" (hitRatio ")
                        .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                        .add(")")
                        .flushAsDebug();
            }
            return fileMsg;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get file message '" + msgId
                    + "' from file transfer provider!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public final ImFileMessage.Status getFileMessageStatus(String msgId)
            throws ImPersistentStorageException {
        ImFileMessage.Status status;
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(msgId).flushAsDebug();
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(FileTransferLog.CONTENT_URI, msgId),
                    MessageStorageManager.FILETRANSFER_STATE_AND_REASONCODE_PROJECTION,
                    null,
                    null,
                    null);
            // Unlike getFileMessage, a missing transfer is an error here, not null.
            if (!cursor.moveToFirst()) {
                throw new ImPersistentStorageException("Failed to get file message '" + msgId
                        + "' from file transfer provider!");
            }
            // Column 0 is state and column 1 is reason_code in
            // FILETRANSFER_STATE_AND_REASONCODE_PROJECTION.
            status = ConvertUtil.asFileMessageStatusFromRcsHistoryEntry(cursor.getInt(0),
                    cursor.getInt(1));
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get file message '" + msgId
                    + "' from file transfer provider!");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return status;
    }

    @Override
    public final boolean isGroupMessage(Cursor cursor){
        // Column 2 is chat_id and column 3 is contact in HISTORY_ENTRY_PROJECTION. In a one-to-one
        // conversation the chat id equals the contact, so a difference marks a group message. A
        // null chat_id makes this throw a NullPointerException.
        return !cursor.getString(2).
                equals(cursor.getString(3));
    }

    @Override
    public final ImChatMessage.Status asTextMessageStatus(Cursor cursor) {
        // Columns 10 and 11 are status and reason_code in HISTORY_ENTRY_PROJECTION. The same pair
        // feeds every status and delivery status conversion below.
        return ConvertUtil.asTextMessageStatusFromRcsHistoryEntry(cursor.getInt(10),
                cursor.getInt(11));
    }


    @Override
    public final ImChatMessage.Status asGeolocMessageStatus(Cursor cursor) {
        return ConvertUtil.asGeolocMessageStatusFromRcsHistoryEntry(cursor.getInt(10),
                cursor.getInt(11));
    }

    @Override
    public final ImFileMessage.Status asFileMessageStatus(Cursor cursor) {
        return ConvertUtil.asFileMessageStatusFromRcsHistoryEntry(cursor.getInt(10),
                cursor.getInt(11));
    }

    @Override
    public final ImTextMessageDeliveryStatus asTextMessageDeliveryStatus(Cursor cursor)
            throws ImPersistentStorageException {
        int status = cursor.getInt(10);
        int reasonCode = cursor.getInt(11);
        return ConvertUtil.asTextMessageDeliveryStatusFromRcsHistoryEntry(status, reasonCode);
    }

    @Override
    public final ImGeolocMessageDeliveryStatus asGeolocMessageDeliveryStatus(Cursor cursor)
            throws ImPersistentStorageException {
        int status = cursor.getInt(10);
        int reasonCode = cursor.getInt(11);
        return ConvertUtil.asGeolocMessageDeliveryStatusFromRcsHistoryEntry(status, reasonCode);
    }

    @Override
    public final ImFileMessageDeliveryStatus asFileMessageDeliveryStatus(
            Cursor cursor) throws ImPersistentStorageException {
        int status = cursor.getInt(10);
        int reasonCode = cursor.getInt(11);
        return ConvertUtil.asFileMessageDeliveryStatusFromRcsHistoryEntry(status, reasonCode);
    }

    @Override
    public final Set<ImTextMessageDeliveryInfo> getGroupTextMessageDeliveryInfos(
            String msgId) throws ImPersistentStorageException{
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(msgId).flushAsDebug();
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(GroupDeliveryInfoLog.CONTENT_URI, msgId),
                    MessageStorageManager.GROUP_MESSAGE_DELIVERY_PROJECTION,
                    null,
                    null,
                    null);
            Set<ImTextMessageDeliveryInfo> msgDeliveryList =
                    new HashSet<ImTextMessageDeliveryInfo>();
            // Each row is one recipient. Columns follow GROUP_MESSAGE_DELIVERY_PROJECTION: 0
            // contact, 1 status, 2 reason_code, 3 delivered, 4 displayed. An id with no rows gives
            // an empty set.
            while (cursor.moveToNext()) {
                ImContactId contact =
                        mContactManager.asContactId(cursor.getString(0));
                ImTextMessageDeliveryStatus msgDeliveryStatus =
                        ConvertUtil.asTextMessageDeliveryStatusFromRcsGroupDeliveryInfo(
                                cursor.getInt(1),
                                cursor.getInt(2));
                long timestampDelivered = cursor.getLong(3);
                long timestampDisplayed = cursor.getLong(4);
                ImTextMessageDeliveryInfo item = new ImTextMessageDeliveryInfo(
                        contact, msgDeliveryStatus, timestampDelivered, timestampDisplayed);
                msgDeliveryList.add(item);
            }
            return msgDeliveryList;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException(
                    "Failed to get group text message delivery status "
                    + "from group chat delivery info provider for message '" + msgId + "'!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public final Set<ImFileMessageDeliveryInfo> getGroupFileMessageDeliveryInfos(
            String msgId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("msg ").add(msgId).flushAsDebug();
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(GroupDeliveryInfoLog.CONTENT_URI, msgId),
                    MessageStorageManager.GROUP_MESSAGE_DELIVERY_PROJECTION,
                    null,
                    null,
                    null);
            Set<ImFileMessageDeliveryInfo> msgDeliveryList =
                    new HashSet<ImFileMessageDeliveryInfo>();
            while (cursor.moveToNext()) {
                ImContactId contact =
                        mContactManager.asContactId(cursor.getString(0));
                ImFileMessageDeliveryStatus msgDeliveryStatus =
                        ConvertUtil.asFileMessageDeliveryStatusFromRcsGroupDeliveryInfo(
                                cursor.getInt(1),
                                cursor.getInt(2));
                long timestampDelivered = cursor.getLong(3);
                long timestampDisplayed = cursor.getLong(4);
                ImFileMessageDeliveryInfo item = new ImFileMessageDeliveryInfo(
                        contact, msgDeliveryStatus, timestampDelivered, timestampDisplayed);
                msgDeliveryList.add(item);
            }
            return msgDeliveryList;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException(
                    "Failed to get group file message delivery status "
                    + "from group chat delivery info provider for message '"
                    + msgId + "'!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public final boolean hasUserMessagesWithExpiredDelivery(ImOne2OneConversationId conversationId)
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in one2one conversation ").add(conversationId)
                    .add(" that has expired delivery.")
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(HISTORY_ENTRY_EXPIRED_DELIVERY_SELECTION),
                        conversationId);
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null, HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
            // Only whether a first row exists is checked; the cursor is always closed in the
            // finally block.
            return cursor.moveToFirst();
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for one2one "
                    + "conversation " + conversationId + " that has expirerd delivery!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final List<ImUserMessage> getUserMessagesWithExpiredDelivery(
            ImOne2OneConversationId conversationId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Get messages in one2one conversation ").add(conversationId)
                    .add(" that has expired delivery.")
                    .flushAsDebug();
        }
        StringBuilder selection =
                appendConversationIdSelection(
                        new StringBuilder(HISTORY_ENTRY_EXPIRED_DELIVERY_SELECTION),
                        conversationId);
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    selection.toString(), null, HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
            List<ImUserMessage> list = new ArrayList<ImUserMessage>();
            // asUserMessage throws ImPersistentStorageException for unsupported types. That
            // exception is not a RuntimeException, so it passes through unwrapped, and the finally
            // block still closes the cursor.
            while (cursor.moveToNext()) {
                list.add(asUserMessage(cursor));
            }
            return list;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Failed to get messages for one2one "
                    + "conversation " + conversationId + " that has expirerd delivery!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final boolean asExpiredDelivery(Cursor cursor) {
        // Column 17 is expired_delivery, stored as 1 for expired.
        return cursor.getInt(17) == 1;
    }

    @Override
    public final long asLocalTimestamp(Cursor cursor) {
        // Column 13 is timestamp, the same column used for ascending sort order.
        return cursor.getLong(13);
    }

    @Override
    public final ImMessageType asMessageType(Cursor cursor)
            throws ImPersistentStorageException{
        // The order of checks matters. The provider id is tested first, because a file transfer
        // row also has a mime type, and that mime type must not be taken for text or geoloc.
        int providerId = cursor.getInt(0);
        // First of all, is this a file transfer message?
        if (2 == providerId) {
            return ImMessageType.FILE_MESSAGE;
        }
        // Ok... Is it any other kind of message?
        String mimeType = cursor.getString(5);
        if ("text/plain".equals(mimeType)) {
            return ImMessageType.TEXT_MESSAGE;
        }
        // Is it geoloc message
        if ("application/geoloc".equals(mimeType)) {
            return ImMessageType.GEOLOC_MESSAGE;
        }
        // Is it a group chat event message?
        int status = cursor.getInt(10);
        ImMessageType type = ConvertUtil.asGroupChatEventFromRcsGroupChatEvent(status);
        // A null here means the row matches no known type. Callers such as asUserMessage and asUri
        // rely on this throwing, not returning null.
        if (null == type) {
            throw new ImPersistentStorageException("Detected unsupported rcs message at "
                      + "cursor position:"
                      + " providerId " + providerId
                      + " mimeType " + mimeType
                      + " rcsStatus " + status);
        }
        return type;
    }

    @Override
    public final boolean isUserMessageRead(Cursor cursor) throws ImPersistentStorageException {
        // Column 12 is read_status.
        return RcsService.ReadStatus.READ.toInt() == cursor.getLong(12);
    }

    @Override
    public final ImTextMessage asTextMessage(Cursor cursor) throws ImPersistentStorageException {
        // Try to get the message object from cache...
        ImTextMessage txtMsg;
        // Column 1 is the history id, which is the same key used by the cache and by the "m" URI
        // parameter.
        String uid = cursor.getString(1);
        if (null != (txtMsg = (ImTextMessage) mMessageByMsgIdCache.get(uid))) {
            return txtMsg;
        }
        // Message object is not cached. Generate one from all the content of the cursor...

        ImUserMessage.Direction direction =
                ConvertUtil.asUserMessageDirectionFromRcsServiceDirection(cursor.getInt(4));
        ImContactId contact;
        String conversationId = cursor.getString(3);
        if (conversationId != null) {
            contact = mContactManager.asContactId(conversationId);
        } else {
            contact = null;
        }
        long deliveredTimestamp = cursor.getLong(13);
        long sentTimestamp = cursor.getLong(14);
        String mimeType = cursor.getString(5);
        String content = cursor.getString(6);
        txtMsg = new ImTextMessage(uid, direction, contact, deliveredTimestamp,
                sentTimestamp, mimeType, content);

        mMessageByMsgIdCache.put(uid, txtMsg);
        if (LogUtil.DEBUG) {
            LogUtil.log("Cache miss for ")
                    .add(uid)
                    .add(" (hitRatio ")
                    .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                    .add(")")
                    .flushAsDebug();
        }
        return txtMsg;
    }

    @Override
    public final ImGeolocMessage asGeolocMessage(Cursor cursor)
            throws ImPersistentStorageException {
        // Try to get the message object from cache...
        ImGeolocMessage geolocMessage;
        String uid = cursor.getString(1);
        if (null != (geolocMessage = (ImGeolocMessage) mMessageByMsgIdCache.get(uid))) {
            return geolocMessage;
        }
        // Message object is not cached. Generate one from all the content of the cursor...

        // Resolve the shared location picture from the file path.
        Uri locationPicture = null;
        // Column 9 is location_picture. An empty or null path, or a failing service, leaves the
        // picture null, and the message is still built.
        String filepath = cursor.getString(9);
        try {
            if(!TextUtils.isEmpty(filepath)){
                locationPicture= mRcsHistoryService.getSharedLocationPicture(Uri.parse(filepath));
            }
        } catch (RcsServiceException e) {
            LogUtil.log("Unable to get shared location picture").flushAsError(e);
        }
        ImUserMessage.Direction direction =
                ConvertUtil.asUserMessageDirectionFromRcsServiceDirection(cursor.getInt(4));
        ImContactId contact;
        String conversationId = cursor.getString(3);
        if (conversationId != null) {
            contact = mContactManager.asContactId(conversationId);
        } else {
            contact = null;
        }
        long deliveredTimestamp = cursor.getLong(13);
        long sentTimestamp = cursor.getLong(14);
        String mimeType = cursor.getString(5);
        // For geoloc rows the content column holds the encoded location that Geoloc parses.
        Geoloc geoLocation = new Geoloc(cursor.getString(6));

        geolocMessage = new ImGeolocMessage(locationPicture, uid, direction, contact,
                deliveredTimestamp, sentTimestamp, mimeType, geoLocation);

        mMessageByMsgIdCache.put(uid, geolocMessage);
        if (LogUtil.DEBUG) {
            LogUtil.log("Cache miss for ")
                    .add(uid)
                    .add(" (hitRatio ")
                    .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                    .add(")")
                    .flushAsDebug();
        }
        return geolocMessage;
    }

    @Override
    public final ImFileMessage asFileMessage(Cursor cursor)
            throws ImPersistentStorageException {
        ImFileMessage fileMsg;
        // Try to get the message object from cache...
        String UUidMsg = cursor.getString(1);
        if (null != (fileMsg = (ImFileMessage) mMessageByMsgIdCache.get(UUidMsg))) {
            return fileMsg;
        }
        // Message object is not cached. Generate one from all the content of the cursor...

        ImUserMessage.Direction direction =
                ConvertUtil.asUserMessageDirectionFromRcsServiceDirection(cursor.getInt(4));
        ImContactId contact;
        String conversationId = cursor.getString(3);
        if (conversationId != null) {
            contact = mContactManager.asContactId(conversationId);
        } else {
            contact = null;
        }
        long deliveredTimestamp = cursor.getLong(13);
        long sentTimestamp = cursor.getLong(14);
        String mimeType = cursor.getString(5);
        // For file rows the content column holds the file URI; columns 7 and 8 are filename and
        // filesize.
        Uri file = Uri.parse(cursor.getString(6));
        String filename = cursor.getString(7);
        long filesize = cursor.getLong(8);
        fileMsg = new ImFileMessage(UUidMsg, direction, contact, deliveredTimestamp,
                sentTimestamp, mimeType, file, filename, filesize);
        mMessageByMsgIdCache.put(UUidMsg, fileMsg);
        if (LogUtil.DEBUG) {
            LogUtil.log("Cache miss for ")
                    .add(UUidMsg)
                    .add(" (hitRatio ")
                    .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                    .add(")")
                    .flushAsDebug();
        }
        return fileMsg;
    }

    @Override
    public final ImGroupChatEventMessage asGroupChatEventMessage(Cursor cursor)
            throws ImPersistentStorageException {
        ImGroupChatEventMessage groupChatEvent;
        String uid = cursor.getString(1);
        if (null != (groupChatEvent = (ImGroupChatEventMessage) mMessageByMsgIdCache.get(uid))) {
            return groupChatEvent;
        }
        // Message object is not cached. Generate one from all the content of the cursor...
        int rcsStatus = cursor.getInt(10);
        // A status that is not a group chat event gives a null type, and switching on null throws
        // NullPointerException before the exception below is reached.
        ImMessageType type = ConvertUtil.asGroupChatEventFromRcsGroupChatEvent(rcsStatus);
        switch (type) {
            case GROUP_CHAT_EVENT_JOINED:
                groupChatEvent = new ImGroupChatJoinedMessage(
                        mContactManager.asContactId(cursor.getString(3)),
                        cursor.getLong(13));
                mMessageByMsgIdCache.put(uid, groupChatEvent);
                if (LogUtil.DEBUG) {
                    LogUtil.log("Cache miss for ")
                            .add(uid)
                            .add(" (hitRatio ")
                            .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                            .add(")")
                            .flushAsDebug();
                }
                return groupChatEvent;
            case GROUP_CHAT_EVENT_LEFT:
                groupChatEvent = new ImGroupChatLeftMessage(
                        mContactManager.asContactId(cursor.getString(3)),
                        cursor.getLong(13));
                mMessageByMsgIdCache.put(uid, groupChatEvent);
                if (LogUtil.DEBUG) {
                    LogUtil.log("Cache miss for ")
                            .add(uid)
                            .add(" (hitRatio ")
                            .add(Float.valueOf(getHitRatio(mMessageByMsgIdCache)))
                            .add(")")
                            .flushAsDebug();
                }
                return groupChatEvent;
        }
        throw new ImPersistentStorageException("Detected unsupported rcs group chat event "
                 + "message at cursor position:"
                 + " rcsStatus " + rcsStatus);
    }

    @Override
    public final ImConversationId asConversationId(Cursor cursor) {
        // Column 2 is chat_id and column 3 is contact. Both are passed on to choose between a
        // one-to-one and a group conversation id.
        String chatId = cursor.getString(2);
        String myContactId = cursor.getString(3);
        return mConversationIdManager.asConversationId(chatId, myContactId);
    }

    @Override
    public final Long getOngoingFileTransferSize(String messageId) {
        return mOngoingFileTransferProgress.get(messageId);
    }

    @Override
    public final Uri getFileIcon(String fileId) throws ImPersistentStorageException {
        return mFileIconManager.getFileIcon(fileId);
    }

    @Override
    public final List<Pair<ImConversationId, ImUserMessage>> getIncomingUnreadUserMessages()
            throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.enter();
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(HISTORY_ENTRY_URI, HISTORY_ENTRY_PROJECTION,
                    HISTORY_ENTRY_INCOMING_UNREAD_SELECTION, null,
                    HISTORY_ENTRY_TIMESTAMP_ASC_ORDER);
            List<Pair<ImConversationId, ImUserMessage>> messages =
                    new ArrayList<Pair<ImConversationId, ImUserMessage>>();
            // Each message is paired with its conversation in ascending timestamp order. An
            // unsupported row aborts the whole list.
            while (cursor.moveToNext()) {
                Pair<ImConversationId, ImUserMessage> message;
                message = new Pair<ImConversationId, ImUserMessage>(asConversationId(cursor),
                        asUserMessage(cursor));
                messages.add(message);
            }
            return messages;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Incoming unread messages could not be retrieved "
                            + "from eventlog!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public final void registerFileIconListener(ImFileIconListener listener) {
        mFileIconManager.mListeners.add(listener);
    }

    @Override
    public final void unregisterFileIconListener(ImFileIconListener listener) {
        mFileIconManager.mListeners.remove(listener);
    }

    public MessageStorageManager(ContentResolver contentResolver, HistoryService rcsHistoryService,
            ContactManager contactManager, FileManager fileManager, ImFileIconManager fileIconManager,
            ConversationIdManager conversationIdManager) {
        mContentResolver = contentResolver;
        mRcsHistoryService = rcsHistoryService;
        mContactManager = contactManager;
        mFileManager = fileManager;
        mFileIconManager = fileIconManager;
        mConversationIdManager = conversationIdManager;
    }
}
