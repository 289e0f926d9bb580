/*
 * Keeps three in-memory lists of conversation items: drafts, SMS/MMS threads and IM conversations.
 * It loads them from the drafts store, the telephony threads provider and the IM conversation
 * service, and tells registered listeners whenever a list is replaced. init reads the persisted
 * "have conversations" flag, registers a drafts listener, a content observer on the telephony
 * threads URI and, when an IM API is present, an IM conversation observer, then starts a full
 * reload on a background thread. Each change notification goes through its own Throttler, which
 * runs the matching reload runnable on the AsyncTask pool at most once per 350 ms and defers
 * bursts through a main-looper Handler. After every reload, onConversationItemsUpdated recomputes
 * and persists whether any conversation exists, schedules the shortcuts job and calls each
 * listener; cleanup undoes the registrations made by init.
 */
package com.sonyericsson.conversations.conversation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.draft.DraftsListener;
import com.sonyericsson.conversations.jobs.ConversationShortcutsJobService;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.CanonicalAddressesUtil;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.conversation.ImConversation;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Callers must call init before relying on the cached lists and cleanup when done. The getters
 * return the live cache lists, each of which stays null until the first load of that kind has
 * finished.
 */
public final class ConversationItemManager implements ConversationItemApi {

    /**
     * Passed as the selection arguments of the thread query, whose where clause has no
     * placeholders.
     */
    private static final String[] NO_SELECTION_ARGS = null;
    private Context mApplicationContext;
    private ImMessageStorageApi mImMessageStorageApi;
    private DraftsApi mDraftsApi;
    private ImConversationApi mImConversationApi;
    private ImContactApi mImContactApi;
    private ContactManager mContactManagerApi;
    private SharedPreferences mSharedPreferences;

    /**
     * Bound to the main looper, so deferred Throttler retries run on the main thread even when
     * update was called from a pool thread. A retry only re-checks the window and hands the task
     * to the pool; it never loads data itself.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private XmsContentObserver mXmsContentObserver;
    private JoynContentObserver mJoynContentObserver;

    /**
     * Reloads only the drafts list and then notifies; mDraftThrottler runs it on an AsyncTask pool
     * thread.
     */
    private Runnable mDraftRunnable = new Runnable() {
        @Override
        public final void run() {
            mDraftsItemCache = loadDraftItems(mDraftsApi);
            onConversationItemsUpdated();
        }
    };

    /**
     * Re-queries the thread provider and replaces the XMS list. The cursor is closed in finally
     * even if loading throws, and a null cursor makes loadXmsItems return null.
     */
    private Runnable mXmsRunnable = new Runnable() {
        @Override
        public final void run() {
            Cursor conversations = null;
            try {
                conversations = queryXmsThreads(mApplicationContext);
                mXmsItemCache = loadXmsItems(conversations);
                onConversationItemsUpdated();
            } finally {
                if (conversations != null) {
                    conversations.close();
                }
            }
        }
    };

    /**
     * On a service failure this path hands the exception to ErrorUtil as terminal rather than only
     * logging it, and listeners are not notified for that attempt.
     */
    private Runnable mImRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                mImItemCache = loadImItems(mImConversationApi);
                onConversationItemsUpdated();
            } catch (ImServiceException e) {
                ErrorUtil.handleTerminalCheckedException(
                        "Failed to get im conversation items",
                        e);
            }
        }
    };

    /**
     * Each source has its own throttler, so a burst of draft changes does not hold back an XMS or
     * IM reload. All three share the main-thread handler for retries.
     */
    private Throttler mXmsThrottler = new Throttler(mHandler, mXmsRunnable);
    private Throttler mImThrottler = new Throttler(mHandler, mImRunnable);
    private Throttler mDraftThrottler = new Throttler(mHandler, mDraftRunnable);
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while
     * onConversationItemsUpdated iterates over a snapshot.
     */
    private Set<ContentChangedListener> mContentChangedListeners =
            new CopyOnWriteArraySet<ContentChangedListener>();
    /**
     * Replaced as a whole on each reload. Null means this source has not loaded yet or, for IM,
     * that no IM API was given; isConversationItemsLoaded relies on this.
     */
    public List<ConversationItem> mImItemCache = null;
    public List<ConversationItem> mXmsItemCache = null;
    private List<ConversationItem> mDraftsItemCache = null;
    /**
     * Built lazily by getXmsProjection and reused for every thread query.
     */
    private String[] mProjection = null;
    private DraftsListener mDraftsListener;
    /**
     * Volatile because pool threads write it while haveConversations may be read from any thread.
     * init seeds it from preferences, so it has a value before the first load completes.
     */
    private volatile boolean mHaveConversations = false;

    /**
     * Only stores collaborators and looks up the default preferences; nothing is registered or
     * loaded until init. imConversationApi may be null, which turns off IM loading and observation
     * throughout.
     */
    public ConversationItemManager(Context applicationContext,
            ImMessageStorageApi imMessageStorageApi, DraftsApi draftsApi,
            ImConversationApi imConversationApi, ImContactApi imContactApi,
            final ContactManager contactManagerApi) {
        mApplicationContext = applicationContext;
        mImMessageStorageApi = imMessageStorageApi;
        mDraftsApi = draftsApi;
        mImConversationApi = imConversationApi;
        mImContactApi = imContactApi;
        mContactManagerApi = contactManagerApi;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
    }

    /**
     * Builds the six thread columns once and caches them. loadXmsItems reads these same names, and
     * they match the columns ConversationItemMergeAndSorter.asCursor looks up, so every index it
     * needs exists when this projection is passed there.
     */
    @Override
    public final String[] getXmsProjection() {
        if (mProjection != null) {
            return mProjection;
        }

        List<String> projections = new ArrayList<String>();
        projections.add(Telephony.BaseMmsColumns._ID);
        projections.add("recipient_ids");
        projections.add("snippet");
        projections.add("snippet_cs");
        projections.add(Telephony.Sms.TYPE);
        projections.add("date");

        mProjection = new String[projections.size()];
        mProjection = projections.toArray(mProjection);

        return mProjection;
    }

    /**
     * Initialize the logic, should be called at startup.
     */
    public final void init() {
        // Restores the last known value so haveConversations answers before any load finishes; the
        // first run defaults to false.
        mHaveConversations = mSharedPreferences
                .getBoolean("pref_key_have_conversations", false);
        // Listeners and observers are registered before the reload is queued, so a change during
        // the first load still triggers a throttled reload.
        registerDraftListener(mDraftsApi);
        registerXmsContentObserver(mApplicationContext);

        if (mImConversationApi != null) {
            registerImContentListener(mImConversationApi);
        }

        reloadAllConversationItems();
    }

    /**
     * Loads all three sources in one background task, in the order drafts, XMS, IM, then notifies
     * once. An IM failure is only logged: the drafts and XMS lists already assigned are kept, the
     * IM list keeps its previous value, and listeners are still notified.
     */
    @Override
    public final void reloadAllConversationItems() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Cursor conversations = null;
                try {
                    mDraftsItemCache = loadDraftItems(mDraftsApi);
                    conversations = queryXmsThreads(mApplicationContext);
                    mXmsItemCache = loadXmsItems(conversations);
                    if (mImConversationApi != null) {
                        mImItemCache = loadImItems(mImConversationApi);
                    }
                } catch (ImServiceException e) {
                    LogUtil.e("Failed to get conversation items for joyn", e);
                } finally {
                    if (conversations != null) {
                        conversations.close();
                    }
                }
                onConversationItemsUpdated();
                // Initiate an async full contact resolve
                IntentFactory.getFactory();
                // Runs after listeners have been notified, so they receive the new lists before
                // the updater service is started.
                Intent personMapUpdaterIntent =
                        IntentFactory.getPersonMapUpdaterIntent(mContactManagerApi.mAppCtx);
                mContactManagerApi.mAppCtx.startService(personMapUpdaterIntent);
            }
        });

    }

    /**
     * Cleanup before this logic goes away.
     */
    public final void cleanup() {
        unregisterDraftListener(mDraftsApi);
        if (mImConversationApi != null) {
            unregisterImContentListener(mImConversationApi);
        }
        unregisterXmsContentObserver(mApplicationContext);
    }

    @Override
    public final void addContentChangedListener(ContentChangedListener listener) {
        mContentChangedListeners.add(listener);
    }

    @Override
    public final void removeContentChangedListener(ContentChangedListener listener) {
        mContentChangedListeners.remove(listener);
    }

    @Override
    public final boolean isConversationItemsLoaded() {
        // True once either XMS or IM has loaded; drafts are not counted. A null XMS cursor with no
        // IM API therefore keeps this false.
        return mImItemCache != null || mXmsItemCache != null;
    }

    @Override
    public final List<ConversationItem> getDraftItems() {
        // Returns the live list, not a copy; it is null before the first draft load.
        return mDraftsItemCache;
    }

    @Override
    public final List<ConversationItem> getImItems() {
        return mImItemCache;
    }

    @Override
    public final List<ConversationItem> getXmsItems() {
        return mXmsItemCache;
    }

    /**
     * Returns true if at least one conversation is available.
     */
    @Override
    public final boolean haveConversations() {
        return mHaveConversations;
    }

    /**
     * Picks the name by conversation type. XMS uses display names and combined XMS/IM one-to-one
     * uses an alias list. A group IM prefers its subject, then a no-participants string or the
     * alias list. NO_CONVERSATION formats the address in italics.
     */
    @Override
    public final SpannableStringBuilder getConversationName(ConversationId conversationId,
            List<Participant> participants, String address, int snippetType) {
        SpannableStringBuilder filteredName;
        switch (conversationId.getType()) {

            case XMS_CONVERSATION:
                filteredName = ParticipantUtils.getDisplayName(mApplicationContext, participants);
                break;

            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                filteredName = ParticipantUtils.getUserAliasFormattedList(mApplicationContext,
                        participants);
                break;

            case JOYN_GROUP_CONVERSATION:
                String subject = null;
                // The subject comes from the global ApiHolder rather than the injected IM API. A
                // service failure leaves subject null, so the participant-based fallback below is
                // used.
                try {
                    subject = ApiHolder.getApis().getImConversationApi()
                            .getSubject(conversationId.getImConversationId().asGroupId());
                } catch (ImServiceException e) {
                    LogUtil.e("Unable to determine group conversation subject for conversation");
                }
                if (TextUtils.isEmpty(subject)) {
                    if (participants.size() == 0) {
                        String notificationText = mApplicationContext.getString(
                                R.string.conversations_strings_rcs_actionbar_group_no_participants_txt);
                        filteredName = new SpannableStringBuilder(notificationText);
                    } else {
                        filteredName = ParticipantUtils.getUserAliasFormattedList(mApplicationContext,
                                participants);
                    }
                } else {
                    filteredName = new SpannableStringBuilder(subject);
                }
                break;

            case NO_CONVERSATION:
                filteredName = new SpannableStringBuilder();
                if (!TextUtils.isEmpty(address)) {
                    boolean isPhoneNumber = AddressUtil.isValidPhoneNumber(address);

                    // A "one2one:" key or a valid phone number formats the address as a single
                    // participant. Any other non-empty address formats the whole participant list
                    // instead.
                    if (conversationId.getKey().startsWith("one2one:")
                            || isPhoneNumber) {
                        filteredName.append(ParticipantUtils.getFormatted(mApplicationContext,
                                new Participant(address)));
                    } else {
                        filteredName = ParticipantUtils.getFormattedList(mApplicationContext,
                                participants);
                    }
                    // The italic span covers the whole name and is set only in this branch; an
                    // empty address leaves the builder empty with no span.
                    filteredName.setSpan(new StyleSpan(Typeface.ITALIC), 0, filteredName.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;

            default:
                ErrorUtil.handleUnsupportedCase(String
                        .format("Cannot get Conversation name for type '%s'",
                                conversationId.getType()));
                filteredName = new SpannableStringBuilder();
                break;
        }
        // Applied after every branch. For example, a draft whose NO_CONVERSATION address is empty
        // yields an empty builder, which then gets the draft-no-recipient text; non-draft items
        // stay empty.
        if (TextUtils.isEmpty(filteredName)
                && snippetType == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
            filteredName.append(mApplicationContext
                    .getString(R.string.conversations_strings_conversationlist_conversation_draft_no_recipient_txt));
        }
        return filteredName;
    }

    private void registerXmsContentObserver(Context applicationContext) {
        mXmsContentObserver = new XmsContentObserver();
        // Descendants are included, so a change under any URI below Threads.CONTENT_URI also
        // triggers an XMS reload.
        applicationContext.getContentResolver().registerContentObserver(Telephony.Threads.CONTENT_URI,
                true, mXmsContentObserver);

    }

    private void unregisterXmsContentObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(mXmsContentObserver);
        mXmsContentObserver = null;
    }

    private void registerImContentListener(ImConversationApi conversationApi) {
        mJoynContentObserver = new JoynContentObserver();

        conversationApi.registerConversationObserver(mJoynContentObserver);
    }

    private void unregisterImContentListener(ImConversationApi conversationApi) {
        conversationApi.unregisterConversationObserver(mJoynContentObserver);
        mJoynContentObserver = null;
    }

    private void registerDraftListener(DraftsApi draftsApi) {
        mDraftsListener = new DraftsListenerImpl();

        draftsApi.registerListener(mDraftsListener);
    }

    private void unregisterDraftListener(DraftsApi draftsApi) {
        draftsApi.unregisterListener(mDraftsListener);
        mDraftsListener = null;
    }

    /**
     * Never returns null: a null draft list yields an empty list. onConversationItemsUpdated
     * depends on this, because it calls isEmpty on the drafts cache without a null check.
     */
    private List<ConversationItem> loadDraftItems(DraftsApi draftsApi) {
        List<Draft> drafts = draftsApi.getAllDrafts();
        List<ConversationItem> draftItems = new ArrayList<ConversationItem>();
        if (drafts != null) {
            for (Draft draft : drafts) {
                ConversationItem item = new ConversationItem();
                item.conversationId = draft.getConversationId();
                item.date = draft.getTimestamp();
                item.snippetType = Telephony.Sms.MESSAGE_TYPE_DRAFT;
                // The subject is preferred as the snippet and the body text is used only when the
                // subject is empty.
                item.snippet = TextUtils.isEmpty(draft.getSubject()) ? draft.getBodyText()
                        : draft.getSubject();
                // Only "indeterminate:" and "one2one:" drafts carry an address; other keys get
                // empty address and recipient ids. With exactly one participant the raw address is
                // used and recipientIds stays empty; otherwise the address is the formatted list
                // and recipientIds is built with ":" as separator.
                if (draft.getConversationId().getKey()
                        .startsWith("indeterminate:")
                        || draft.getConversationId().getKey()
                                .startsWith("one2one:")) {
                    List<Participant> participants = draft.getParticipants();
                    if (participants.size() == 1) {
                        item.address = participants.get(0).getAddress();
                        item.recipientIds = "";
                    } else {
                        // No participants gives an empty address rather than formatting an empty
                        // list.
                        item.address = participants.isEmpty() ? "" : ParticipantUtils
                                .getFormattedList(mApplicationContext, participants).toString();
                        item.recipientIds = ParticipantUtils.formatAddresses(participants, ":");
                    }
                } else {
                    item.address = "";
                    item.recipientIds = "";
                }
                draftItems.add(item);
            }
        }
        return draftItems;
    }

    private void onConversationItemsUpdated() {
        // True when any of the three lists is non-empty; null XMS or IM lists count as empty. The
        // drafts cache is expected to be set before this runs.
        boolean anyConversations = (mXmsItemCache != null && !mXmsItemCache.isEmpty())
                || !mDraftsItemCache.isEmpty() ||
                (mImItemCache != null && !mImItemCache.isEmpty());

        // Preferences are written only when the value flips, for example false to true when the
        // first conversation appears, not on every reload. apply writes asynchronously.
        if (anyConversations != mHaveConversations) {
            mHaveConversations = anyConversations;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("pref_key_have_conversations", mHaveConversations);
            editor.apply();
        }

        // The job is scheduled on every update, even when the flag did not change. Listeners are
        // then called on the thread running this method, which for every reload path is an
        // AsyncTask pool thread.
        ConversationShortcutsJobService.scheduleJob(9);
        for (ContentChangedListener listener : mContentChangedListeners) {
            listener.onConversationItemChanged();
        }
    }

    // Get the current XMS threads, with latest first
    private Cursor queryXmsThreads(Context context) {
        // Keeps threads that have a snippet or a date, newest first, so the XMS list comes out in
        // descending date order.
        return context.getContentResolver().query(
                TelephonyExtra.SIMPLE_THREADS_CONTENT_URI,
                getXmsProjection(),
                "snippet NOT NULL OR date NOT NULL",
                NO_SELECTION_ARGS,
                "date DESC");
    }

    /**
     * A null cursor returns null, which callers store as "not loaded". Each row is mapped to an
     * item with a canonical address, a conversation id, and the snippet type and SIM from the
     * per-thread newest-message map.
     */
    private List<ConversationItem> loadXmsItems(Cursor conversations) {
        if (conversations == null) {
            return null;
        }
        // Presized for 100 rows; it is trimmed at the end when fewer were read, so a small inbox
        // holds no spare capacity.
        List<ConversationItem> xmsItems = new ArrayList<ConversationItem>(100);
        int idIndex = conversations.getColumnIndex(Telephony.BaseMmsColumns._ID);
        int recipientIndex = conversations.getColumnIndex("recipient_ids");
        int snippetIndex = conversations.getColumnIndex("snippet");
        int snippetCsIndex = conversations.getColumnIndex("snippet_cs");
        int dateIndex = conversations.getColumnIndex("date");
        HashMap<String, String> canonicalAddresses = CanonicalAddressesUtil
                .getAddressesForRecipient(mApplicationContext);

        HashMap<Long, ArrayList<Integer>> subIdMsgTypeMap = MessageUtil
                .getNewestXmsMessageSubIdMsgTypeInThread(mApplicationContext);

        while (conversations.moveToNext()) {
            ConversationItem item = new ConversationItem();
            long id = conversations.getLong(idIndex);
            item.recipientIds = conversations.getString(recipientIndex);
            item.snippet = conversations.getString(snippetIndex);
            item.snippetCharset = conversations.getInt(snippetCsIndex);
            item.date = conversations.getLong(dateIndex);

            // With an empty address map the address stays null, which makes isOne2One false below.
            if (!canonicalAddresses.isEmpty()) {
                item.address = canonicalAddresses.get(conversations.getString(recipientIndex));
            }

            ThreadIdInfo threadIdInfo;
            threadIdInfo = new ThreadIdInfo(item.address, item.recipientIds, id);

            ConversationId conversationId;
            // One-to-one only when the thread is not a group, has an address, RCS is configured
            // and the address is a valid URI or number. Such threads get an id combining the
            // thread id with an IM one-to-one id; the rest get one from the thread info alone.
            boolean isOne2One = !threadIdInfo.mIsGroup
                    && threadIdInfo.mAddress != null
                    && UiConfig.isRcseConfigured()
                    && ParticipantUtils.isValidUriOrNumber(threadIdInfo.mAddress);
            if (isOne2One) {
                ImOne2OneConversationId convId = ApiHolder.getApis()
                        .getImConversationApi()
                        .asOne2OneConversationId(mImContactApi.asContactId(threadIdInfo.mAddress));
                conversationId = GenericConversationId
                        .fromThreadIdAndImConversationId(threadIdInfo.mThreadId, convId);
            } else {
                conversationId = GenericConversationId.fromThreadIdInfo(threadIdInfo);
            }

            item.conversationId = conversationId;

            if (subIdMsgTypeMap != null && !subIdMsgTypeMap.isEmpty()) {
                ArrayList<Integer> subIdMsgType = subIdMsgTypeMap
                        .get(item.conversationId.getThreadId());
                if (subIdMsgType != null) {
                    // The first entry is a kind code: 0 maps to inbox, 1 to draft, and any other
                    // value to sent. The second entry is stored as the SIM used. Threads missing
                    // from the map keep the item's default snippetType and simUsed.
                    switch (subIdMsgType.get(0)) {
                        case 0:
                            item.snippetType = Telephony.Sms.MESSAGE_TYPE_INBOX;
                            break;
                        case 1:
                            item.snippetType = Telephony.Sms.MESSAGE_TYPE_DRAFT;
                            break;
                        default:
                            item.snippetType = Telephony.Sms.MESSAGE_TYPE_SENT;
                            break;
                    }
                    item.simUsed = subIdMsgType.get(1);
                }
            }
            xmsItems.add(item);
        }

        if (xmsItems.size() < 100) {
            ((ArrayList<ConversationItem>) xmsItems).trimToSize();
        }
        return xmsItems;
    }

    /**
     * Walks the service iterator once. recipientIds is null and the charset is 0 for every IM
     * item. A group uses its subject as the address, and a one-to-one uses its contact id string.
     * The snippet is set only when the last message is a text message and stays null otherwise.
     */
    private static List<ConversationItem> loadImItems(ImConversationApi conversationApi)
            throws ImServiceException {
        List<ConversationItem> conversationItems = new ArrayList<ConversationItem>();
        Iterator<ImConversation> conversations = conversationApi.getConversations();
        while (conversations.hasNext()) {
            ImConversation conversation = conversations.next();

            ImConversationId conversationId = conversation.mConversationId;
            ConversationItem item = new ConversationItem();
            item.recipientIds = null;

            ImUserMessage lastMessage = conversation.mImUserMessage;
            if (lastMessage != null) {
                if (lastMessage instanceof ImTextMessage) {
                    item.snippet = ((ImTextMessage) lastMessage).mText;
                }
            }

            // Any direction other than INCOMING maps to sent.
            item.snippetType = conversation.mDirection == ImUserMessage.Direction.INCOMING ?
                    Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT;
            item.snippetCharset = 0;

            item.address = conversationId.isGroupId() ?
                    conversation.mSubject : conversationId.asOne2OneId().toString();

            item.date = conversation.mLocalTimestamp;
            ConversationId convId = GenericConversationId
                    .fromImConversationIdOnly(conversationId);
            item.conversationId = convId;
            conversationItems.add(item);
        }
        return conversationItems;
    }

    /**
     * Save and delete both hand off to the AsyncTask pool, which then calls the draft throttler.
     * Scheduled-draft deletions trigger no reload.
     */
    final class DraftsListenerImpl implements DraftsListener {
        @Override
        public final void onDraftSaved() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mDraftThrottler.update();
                }
            });
        }

        @Override
        public final void onDraftDeleted() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mDraftThrottler.update();
                }
            });
        }

        @Override
        public final void onScheduledDraftDeleted() {
            // we don't care
        }
    }

    final class JoynContentObserver extends ContentObserver {

        JoynContentObserver() {
            // The no-argument Handler binds to the looper of the thread constructing the observer,
            // which is init's caller. That thread must have a looper, and onChange is delivered
            // there.
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            mImThrottler.update();
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // For a ContentObserver, true means it also wants change notifications that it caused
            // itself.
            return true;
        }
    }

    final class XmsContentObserver extends ContentObserver {

        XmsContentObserver() {
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            mXmsThrottler.update();
        }
    }

    /**
     * Leading-edge throttle: the first call runs the task at once, and calls inside the 350 ms
     * window replace any pending retry with one at mTime + 350. Example: calls at 1000, 1100 and
     * 1200 run the task at 1000 and once more at 1350.
     */
    static final class Throttler {
        private Handler mHandler;
        /**
         * The retry goes back through update rather than running mTask directly, so the window is
         * re-checked and mTime refreshed.
         */
        private Runnable mUpdateRunnable = new Runnable() {
            @Override
            public final void run() {
                update();
            }
        };

        private Runnable mTask;
        private long mTime;

        Throttler(Handler handler, Runnable runnable) {
            mHandler = handler;
            mTask = runnable;
            // Far enough in the past that the first update passes the 350 ms check, even when
            // uptime is near zero.
            mTime = -10000;
        }

        /**
         * Update, and make sure the runnable is not called more than once per
         * 350 ms.
         */
        final void update() {
            long now = SystemClock.uptimeMillis();
            if (now >= (mTime + 350)) {
                mTime = now;
                AsyncTask.execute(mTask);
            } else {
                // Wait a little and call later.
                mHandler.removeCallbacks(mUpdateRunnable);
                // postAtTime takes an uptimeMillis timestamp, the same clock as now above.
                mHandler.postAtTime(mUpdateRunnable, (mTime + 350));
            }
        }
    }
}
