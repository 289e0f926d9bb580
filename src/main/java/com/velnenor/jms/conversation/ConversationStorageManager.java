/*
 * Reads conversation data for the messaging layer from the RCS history and group-chat content
 * providers and tells registered observers when that data changes. getConversations runs one
 * history query covering chat messages, file transfers and group chats, newest first, and turns
 * the newest row of each conversation into an ImConversation, with MessageStorageManager building
 * the message and getSubject supplying group subjects. Group subjects are cached in
 * mGroupConversationSubjects, which getSubject fills on a miss and getConversations refreshes for
 * entries already cached. onContentProviderChange starts a periodic timer task that keeps
 * dispatching to every registered ContentObserver until no new change has arrived for a short
 * while.
 */
package com.velnenor.jms.conversation;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garvivan.services.rcs.Geoloc;
import com.garvivan.services.rcs.RcsService;
import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.history.HistoryLog;
import com.garvivan.services.rcs.history.HistoryService;
import com.garvivan.services.rcs.history.HistoryUriBuilder;
import com.velnenor.jms.ContentResolver;
import com.velnenor.jms.ConversationIdManager;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ContactManager;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImUserMessage;
import com.velnenor.jms.message.MessageStorageManager;
import com.velnenor.jms.util.ErrorUtil;
import com.velnenor.jms.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @brief A manager for accessing conversation content in storage.
 * 
 */
public final class ConversationStorageManager {
    
    /**
     * Column order matters: getSubjectFromStorage reads index 0 as the subject and getParticipants
     * reads index 1 as the comma-separated participant list.
     */
    private final static String[] GROUP_CHAT_PROJECTION = new String[] {
        "subject",
        "participants"
    };
    
    /**
     * Adds provider ids 1, 2 and 0 to the history URI, matching the three cases that
     * getConversations handles when it switches on the provider_id column.
     */
    private final static Uri HISTORY_CONTENT_URI = new HistoryUriBuilder(HistoryLog.CONTENT_URI)
    .appendProvider(1).appendProvider(2).appendProvider(0).mUriBuilder.build();

    /**
     * the list of columns we need from the history CP for building conversation lists
     */
    private final static String[] HISTORY_PROJECTION =
        new String[] {
          "provider_id",
          "timestamp",
          "timestamp_sent",
          "chat_id",
          "contact",
          "direction",
          "id",
          "mime_type",
          "content",
          "filename",
          "filesize",
          "location_picture"
    };

    /**
     * the where statement for a history entry representing a conversation with subject (where
     * contact is the conversation)
     */
    private final static StringBuilder HISTORY_ENTRY_GROUP_CHAT_SELECTION = new StringBuilder(
            "provider_id=0").append(" AND ")
            .append("reason_code").append(" NOT IN (")
            .append(GroupChat.ReasonCode.REJECTED_SPAM.toInt()).append(",")
            .append(GroupChat.ReasonCode.REJECTED_MAX_CHATS.toInt())
            .append(")");

    /**
     * the where statement for conversation entries from the history CP
     */
    private final static String HISTORY_ENTRY_CONVERSATION_SELECTION =
            "(" + MessageStorageManager.HISTORY_ENTRY_CHAT_MESSAGE_SELECTION + ") OR ("
            + MessageStorageManager.HISTORY_ENTRY_FILE_TRANSFER_SELECTION + ") OR ("
            + HISTORY_ENTRY_GROUP_CHAT_SELECTION + ")";

    /**
     * the default order for getting conversations from the history CP
     */
    private final static String HISTORY_TIMESTAMP_DESC_ORDER =
            "timestamp DESC";

    /**
     * A container for caching the subject of a group chat
     */
    static final class SubjectHolder {

        /**
         * the cached subject. Can be {@code null}
         */
        final String mSubject;

        /**
         * The holder lets the cache tell a stored null subject apart from a missing entry, since
         * Map.get returns null for both.
         */
        SubjectHolder(String subject) {
            this.mSubject = subject;
        }
    }

    /**
     * cache for RCS group chat subjects
     */
    public Map<ImGroupConversationId, SubjectHolder> mGroupConversationSubjects =
            new HashMap<ImGroupConversationId, SubjectHolder>();

    /**
     * Used for every query in this class, both group chat rows and history rows.
     */
    public ContentResolver mContentResolver;

    /**
     * Used only to resolve the picture of a shared location in getConversations.
     */
    public HistoryService mRcsHistoryService;

    /**
     * Builds the incoming and outgoing message objects attached to each conversation in
     * getConversations.
     */
    public MessageStorageManager mMessageStorageManager;

    /**
     * Turns a raw contact string into an ImContactId for group authors and group participants.
     */
    public ContactManager mContactManager;

    /**
     * Maps a history row's chat_id and contact columns to the conversation id used for
     * deduplication.
     */
    public ConversationIdManager mConversationIdManager;

    /**
     * Only stores the collaborators; no query runs and no observer is registered until the methods
     * below are called.
     */
    public ConversationStorageManager(ContentResolver contentResolver, HistoryService rcsHistoryService,
            MessageStorageManager messageStoregManager, ConversationIdManager conversationIdManager, ContactManager contactManager) {
        mContentResolver = contentResolver;
        mRcsHistoryService = rcsHistoryService;
        mMessageStorageManager = messageStoregManager;
        mConversationIdManager = conversationIdManager;
        mContactManager = contactManager;
    }

    /**
     * get the author of a message in the specified conversation
     * 
     * @param conversationId the id of the conversation the message is sent in
     * @param senderContactId the contact id of the sender
     * @return a {@link ImContactId} instance for the author of a message
     */
    private ImContactId getAuthor(ImConversationId conversationId, String senderContactId) {
        // In a group chat the author is the row's contact, converted through the contact manager;
        // in a one-to-one chat the author is always the peer of the conversation, and
        // senderContactId is ignored.
        if (conversationId.isGroupId())
            return mContactManager.asContactId(senderContactId);
        else
            return conversationId.asOne2OneId();
    }

    /**
     * get the recipient of a message in the specified conversation
     * 
     * @param conversationId the id of the conversation the message is sent in
     * @return a {@link ImContactId} instance for the recipient of a message. {@code null} for a group
     *         chat conversation
     */
    private static ImContactId getRecipient(ImConversationId conversationId) {
        // Outgoing group messages get a null recipient, so message builders must accept null here.
        if (conversationId.isGroupId())
            return null;
        else
            return conversationId.asOne2OneId();
    }

    /**
     * get the subject of a conversation
     * 
     * @param conversationId the id of the conversation to get the subject for
     * @return {@link String} representing the subject. Can be {@code null} for an one-2-one
     *         conversation
     * @throws ImPersistentStorageException
     *             if the subject cannot be retrieved because of problems with the database
     */
    private String getSubject(ImConversationId conversationId) throws ImPersistentStorageException {
        // One-to-one conversations never hit storage and return null; group ids go through the
        // cached lookup below.
        if (conversationId.isGroupId())
            return getSubject(conversationId.asGroupId());
        else
            return null;
    }

    /**
     * Queries the single group chat row addressed by appending the conversation id to the group
     * chat URI and returns its first column. A missing row raises ImPersistentStorageException; a
     * RuntimeException raised here is wrapped by the caching getSubject.
     */
    private String getSubjectFromStorage(ImGroupConversationId conversationId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).flushAsDebug();
        }

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(ChatLog.GroupChat.CONTENT_URI, conversationId.toString()),
                    GROUP_CHAT_PROJECTION, null, null, null);
            // Only the first row is read; the URI addresses one chat, so more rows are not
            // expected.
            if (cursor.moveToFirst())
                return cursor.getString(0);
            else
                throw new ImPersistentStorageException("Group chat " + conversationId
                        + " does not exist in storage!");
        } finally {
            // The cursor is closed on every path, including the not-found exception and the early
            // return.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Checks the cache first and returns a cached subject even when it is null. On a miss it loads
     * from storage and caches the result, null included; failures are not cached, so the next call
     * retries the query.
     */
    final String getSubject(ImGroupConversationId conversationId)
            throws ImPersistentStorageException {
        SubjectHolder subjectMapping = mGroupConversationSubjects.get(conversationId);
        if (subjectMapping != null)
            return subjectMapping.mSubject;

        try {
            final String subject = getSubjectFromStorage(conversationId);
            mGroupConversationSubjects.put(conversationId, new SubjectHolder(subject));
            return subject;
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException("Unable to get subject for GroupConversation "
                    + conversationId + "!", e);
        }
    }
    
    /**
     * Loads the participant column of one group chat row and decodes it into contact ids mapped to
     * statuses. Nothing is cached, so each call queries the provider again.
     */
    final Map<ImContactId, ImConversationApi.ImParticipantStatus> getParticipants(ImGroupConversationId conversationId) throws ImPersistentStorageException {
        if (LogUtil.DEBUG) {
            LogUtil.log("Conversation ").add(conversationId).flushAsDebug();
        }

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Uri.withAppendedPath(ChatLog.GroupChat.CONTENT_URI, conversationId.toString()),
                    GROUP_CHAT_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                // The column is a comma-separated list of "contact=status" pairs, for example
                // "a=1,b=2" yields two entries with statuses parsed from 1 and 2.
                final String[] participants = cursor.getString(1).split(",");
                final Map<ImContactId, ImConversationApi.ImParticipantStatus> contactStates =
                        new HashMap<ImContactId, ImConversationApi.ImParticipantStatus>(participants.length);
                for (String participant : participants) {
                    // Index 0 is the contact and index 1 the integer status. A pair without "="
                    // makes participantInfo[1] throw, and a non-numeric status makes parseInt
                    // throw; neither is wrapped by this method.
                    final String[] participantInfo = participant.split("=");
                    // If the same contact appears twice, the later pair replaces the earlier one
                    // in the map.
                    contactStates.put(mContactManager.asContactId(participantInfo[0]),
                            ConvertUtil.asParticipantStatus(GroupChat.ParticipantStatus.valueOf(Integer
                                    .parseInt(participantInfo[1]))));
                }
                return contactStates;
            } else
                throw new ImPersistentStorageException("Group chat " + conversationId
                        + " does not exist in storage!");
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds the conversation list from one history query ordered by timestamp, newest first.
     * Because rows arrive newest first, the first row seen for a conversation id is its latest
     * entry, and later rows for that id are skipped. The list is fully built before the cursor
     * closes, so the returned iterator does not depend on the cursor. A RuntimeException during
     * the scan is wrapped in ImPersistentStorageException.
     */
    final Iterator<ImConversation> getConversations() throws ImPersistentStorageException {
        if (LogUtil.DEBUG)
            LogUtil.enter();

        Cursor cursor = null;
        try {
            cursor =
                    mContentResolver
                            .query(
                                    HISTORY_CONTENT_URI,
                                    HISTORY_PROJECTION,
                                    HISTORY_ENTRY_CONVERSATION_SELECTION,
                                    null,
                                    HISTORY_TIMESTAMP_DESC_ORDER
                                    );

            // a set to add all handled conversations to, in order to display
            // only the latest item of each one in the list
            final Set<ImConversationId> completeList = new HashSet<ImConversationId>();

            // build return list
            final List<ImConversation> conversationList = new ArrayList<ImConversation>();
            // Columns are read by their index in HISTORY_PROJECTION: 0 provider, 1 timestamp, 2
            // sent timestamp, 3 chat id, 4 contact, 5 direction, 6 id, 7 mime type, 8 content, 9
            // filename, 10 file size, 11 location picture.
            while (cursor.moveToNext()) {
                final String chatId = cursor.getString(3);
                final String contact = cursor.getString(4);
                final ImConversationId conversationId = mConversationIdManager.asConversationId(chatId, contact);
                // Deduplication relies on ImConversationId equality. The id is marked as handled
                // before the row is checked, so a newest row that produces no entry, such as an
                // unknown mime type or provider, leaves that conversation out of the result even
                // if older rows would have matched.
                if (!completeList.contains(conversationId)) {
                    completeList.add(conversationId);
                } else {
                    continue;
                }

                final long timestamp = cursor.getLong(1);
                // Direction is stored as an int and converted with RcsService.Direction.valueOf
                // before the per-type switches branch on it.
                final RcsService.Direction direction = RcsService.Direction.valueOf(cursor.getInt(5));
                // Provider 1 rows are chat messages, 2 are file transfers and 0 are group chat
                // entries, matching the selection clauses combined in
                // HISTORY_ENTRY_CONVERSATION_SELECTION.
                switch (cursor.getInt(0)) {
                    case 1:
                        final String messageId = cursor.getString(6);
                        final String mimeType = cursor.getString(7);
                        final long timestampSent = cursor.getLong(2);
                        switch (direction) {
                            case INCOMING:

                                // Only text/plain and application/geoloc messages produce a
                                // conversation; for plain text, column 8 holds the message body.
                                if ("text/plain".equals(mimeType)) {
                                    conversationList
                                            .add(new ImConversation(
                                                    conversationId,
                                                    timestamp,
                                                    ImUserMessage.Direction.INCOMING,
                                                    getSubject(conversationId),
                                                    mMessageStorageManager
                                                            .asIncomingMessage(
                                                                    timestamp,
                                                                    timestampSent,
                                                                    getAuthor(conversationId, contact),
                                                                    messageId,
                                                                    mimeType,
                                                                    cursor.getString(8)
                                                                    )
                                                    )
                                                    );
                                } else if ("application/geoloc".equals(mimeType)) {
                                    // The picture is resolved only when location_picture is
                                    // non-empty. If the history service fails, the error is logged
                                    // and the entry is still added with a null picture.
                                    Uri picture = null;
                                    final String locImage = cursor.getString(11);
                                    try {
                                        picture = !TextUtils.isEmpty(locImage) ? mRcsHistoryService
                                                .getSharedLocationPicture(Uri.parse(locImage)) : null;
                                    } catch (RcsServiceException e) {
                                        LogUtil.log("Unable to get shared location picture")
                                                .flushAsError(e);
                                    }
                                    // For geolocation messages, column 8 holds the serialized
                                    // location, which is handed to the Geoloc constructor.
                                    conversationList
                                            .add(new ImConversation(
                                                    conversationId,
                                                    timestamp,
                                                    ImUserMessage.Direction.INCOMING,
                                                    getSubject(conversationId),
                                                    mMessageStorageManager
                                                            .asIncomingMessage(
                                                                    timestamp,
                                                                    timestampSent,
                                                                    getAuthor(conversationId, contact),
                                                                    messageId,
                                                                    mimeType,
                                                                    new Geoloc(cursor.getString(8)),
                                                                    picture
                                                                    )
                                                    )
                                                    );
                                }
                                break;
                            // Outgoing entries carry a recipient instead of an author; for group
                            // chats getRecipient returns null.
                            case OUTGOING:
                                if ("text/plain".equals(mimeType)) {
                                    conversationList
                                            .add(new ImConversation(
                                                    conversationId,
                                                    timestamp,
                                                    ImUserMessage.Direction.OUTGOING,
                                                    getSubject(conversationId),
                                                    mMessageStorageManager
                                                            .asOutgoingMessage(
                                                                    timestamp,
                                                                    timestampSent,
                                                                    getRecipient(conversationId),
                                                                    messageId,
                                                                    mimeType,
                                                                    cursor.getString(8)
                                                                    )
                                                    )
                                                    );
                                } else if ("application/geoloc".equals(mimeType)) {
                                    Uri picture = null;
                                    final String locImage = cursor.getString(11);
                                    try {
                                        picture = !TextUtils.isEmpty(locImage) ? mRcsHistoryService
                                                .getSharedLocationPicture(Uri.parse(locImage)) : null;
                                    } catch (RcsServiceException e) {
                                        LogUtil.log("Unable to get shared location picture")
                                                .flushAsError(e);
                                    }
                                    conversationList
                                            .add(new ImConversation(
                                                    conversationId,
                                                    timestamp,
                                                    ImUserMessage.Direction.OUTGOING,
                                                    getSubject(conversationId),
                                                    mMessageStorageManager
                                                            .asOutgoingMessage(
                                                                    timestamp,
                                                                    timestampSent,
                                                                    getRecipient(conversationId),
                                                                    messageId,
                                                                    mimeType,
                                                                    new Geoloc(cursor.getString(8)),
                                                                    picture
                                                                    )
                                                    )
                                                    );
                                }
                                break;
                            // An unexpected direction is passed to ErrorUtil and no entry is
                            // added, but the conversation id stays marked as handled.
                            default:
                                ErrorUtil.handleUnsupportedCase("Unsupported chat message direction detected " + direction);
                        }
                        break;
                    case 2:
                        // For file transfers, column 8 holds a URI string, which is used as the
                        // thumbnail of the file message.
                        final Uri thumbnail = Uri.parse(cursor.getString(8));
                        final String filename = cursor.getString(9);
                        final long fileSize = cursor.getLong(10);
                        final String fileTranferId = cursor.getString(6);
                        final String fileMimeType = cursor.getString(7);
                        final long ftTimestampSent = cursor.getLong(2);
                        switch (direction) {
                            case INCOMING:
                                // The file message is built from the transfer id, mime type,
                                // thumbnail, filename and size read above, with the same author
                                // rule as chat messages.
                                conversationList.add(new ImConversation(conversationId, timestamp,
                                        ImUserMessage.Direction.INCOMING,
                                        getSubject(conversationId),
                                        mMessageStorageManager.asIncomingMessage(timestamp,
                                                ftTimestampSent,
                                                getAuthor(conversationId, contact),
                                                fileTranferId, fileMimeType, thumbnail, filename,
                                                fileSize)));
                                break;
                            case OUTGOING:
                                conversationList.add(new ImConversation(conversationId, timestamp,
                                        ImUserMessage.Direction.OUTGOING,
                                        getSubject(conversationId),
                                        mMessageStorageManager.asOutgoingMessage(timestamp,
                                                ftTimestampSent,
                                                getRecipient(conversationId), fileTranferId,
                                                fileMimeType, thumbnail, filename, fileSize)));
                                break;
                            default:
                                ErrorUtil.handleUnsupportedCase("Unsupported file transfer direction detected " + direction);
                                break;
                        }
                        break;
                    // A group chat row stands for the chat itself, and its content column holds
                    // the subject rather than a message body.
                    case 0:
                        final String groupChatSubject = cursor.getString(8);
                        final ImGroupConversationId groupConversationId = conversationId.asGroupId();
                        final SubjectHolder subjectMapping =
                                mGroupConversationSubjects.get(groupConversationId);
                        // The cache is refreshed only for ids already cached, so the newest
                        // subject from history replaces a stale one. Ids not yet cached stay
                        // uncached and are loaded by getSubject later.
                        if (subjectMapping != null) {
                            mGroupConversationSubjects.put(groupConversationId, new SubjectHolder(
                                    groupChatSubject));
                        }
                        
                        switch (direction) {
                            case INCOMING:
                                // Group chat entries carry no message, so null is passed as the
                                // last argument.
                                conversationList.add(new ImConversation(conversationId, timestamp,
                                        ImUserMessage.Direction.INCOMING, groupChatSubject, null));
                                break;
                            case OUTGOING:
                                conversationList.add(new ImConversation(conversationId, timestamp,
                                        ImUserMessage.Direction.OUTGOING, groupChatSubject, null));
                                break;
                            default:
                                ErrorUtil.handleUnsupportedCase("Unsupported group chat direction detected " + direction);
                        }
                        break;
                    // Provider ids other than 0, 1 and 2 add nothing, though the conversation id
                    // has already been recorded above.
                    default:
                        // not doing anything for unsupported conversation types.
                }
            }

            return conversationList.iterator();
        } catch (RuntimeException e) {
            throw new ImPersistentStorageException(
                    "Failed to get conversations from history provider!", e);
        } finally {
            // Runs after the return value is computed, so the cursor is closed whether the scan
            // succeeded or failed.
            if (cursor != null)
                cursor.close();
            if (LogUtil.DEBUG) {
                LogUtil.exit();
            }
        }
    }

    /**
     * The current set of observers for content provider change events
     */
    public final Set<ContentObserver> mConversationsObservers = new CopyOnWriteArraySet<ContentObserver>();

    /**
     * The copy-on-write set ignores duplicate observers and lets the timer thread iterate over a
     * snapshot while other threads add or remove observers.
     */
    final void registerConversationObserver(ContentObserver observer) {
        mConversationsObservers.add(observer);
    }

    /**
     * Removing an observer that is not registered has no effect.
     */
    final void unregisterConversationObserver(ContentObserver observer) {
        mConversationsObservers.remove(observer);
    }
    
    /**
     * Non-null while a notification task is scheduled; onContentProviderChange uses it to avoid
     * starting a second task.
     */
    private TimerTask mCpNotificatorTask;
    
    /**
     * Wall-clock time in milliseconds of the latest onContentProviderChange call, read by the
     * timer task to decide when to stop.
     */
    private long mLastCpChange;
    
    /**
     * A daemon timer, so its thread does not keep the process alive. Its single thread runs every
     * notification task.
     */
    private Timer mCpObserverTimer = new Timer(getClass().getSimpleName() + "-CpObserverTimer", true);

    /**
     * Delay in milliseconds between runs of the notification task; Timer.schedule with a period
     * uses fixed delays, so drift can stretch it.
     */
    private static final long CP_CHANGE_OBSERVER_TASK_PERIOD = 350L;
    
    /**
     * Quiet period in milliseconds after the last change, after which the task stops dispatching.
     */
    private static final long CP_CHANGE_OBSERVER_TASK_WAIT_THRESHOLD = 350L;
    
    /**
     * Iterate throu all {@link #mConversationsObservers} and notify them that the content provider was changed.
     * 
     * <p>
     * The first call to this method will start {@link #mCpNotificatorTask}, more calls to this method will just update {@link #mLastCpChange}
     * </p>
     * 
     * @see {@link #mCpNotificatorTask}
     */
    public final void onContentProviderChange() {
        // Each call only records the change time; a task is scheduled only when none is running.
        // The task dispatches on every run until more than 350 ms pass without a new change. For
        // example, with one change at t=0, runs at 0 and 350 both dispatch, since 0+350 is not
        // below 350, and the run at about 700 cancels. A change at 500 keeps it alive through the
        // run at 700.
        if (LogUtil.DEBUG)
            LogUtil.enter();
        mLastCpChange = System.currentTimeMillis();
        if (mCpNotificatorTask != null) {
            return;
        }
        mCpNotificatorTask = new TimerTask() {
            
            @Override
            public final void run() {
                // Strictly greater-than: a run exactly 350 ms after the last change still
                // dispatches.
                if (mLastCpChange+CP_CHANGE_OBSERVER_TASK_WAIT_THRESHOLD<System.currentTimeMillis()) {
                    // Only this task is cancelled, not the timer. Clearing the field lets the next
                    // change schedule a fresh TimerTask, since a cancelled TimerTask cannot be
                    // scheduled again.
                    this.cancel();
                    mCpNotificatorTask = null;
                } else {
                    for (ContentObserver observer : mConversationsObservers) {
                        if (LogUtil.DEBUG) LogUtil.log(observer.toString()).add(".dispatchChange()").flushAsDebug();
                        // Dispatches with selfChange false and no URI, so observers learn only
                        // that something changed and must query again, for example through
                        // getConversations.
                        observer.dispatchChange(false, null);
                    }
                }
            }
            
        };
        // A delay of 0 makes the first dispatch happen right after the first change, with later
        // runs spaced by the period.
        mCpObserverTimer.schedule(mCpNotificatorTask, 0, CP_CHANGE_OBSERVER_TASK_PERIOD);
    }

}
