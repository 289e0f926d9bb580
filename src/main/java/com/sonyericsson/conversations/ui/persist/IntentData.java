/*
 * Turns an incoming Android intent into the conversation to open, optional data to prefill the
 * composer, and an optional message to focus. parse branches on the action (SENDTO or VIEW, SEND,
 * SEND_MULTIPLE). Each branch fills a SendIntentData and either resolves a conversation directly
 * from conversation extras or collects participants from the data URI, extras or a direct-share
 * shortcut ID. Participants are then turned into a conversation through the ConversationManager.
 * If none results, thread-id and chat-id extras are tried last. Send data is dropped unless some
 * step marked it as relevant.
 */
package com.sonyericsson.conversations.ui.persist;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.conversation.ThreadIdInfo;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.UiConfig;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for parsing id and default send data from an external intent.
 */
public final class IntentData {

    /**
     * Gates the debug log written when the contact data query fails.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;
    /**
     * Null when nothing in the intent led to a conversation.
     */
    public final Conversation conversation;
    /**
     * Null when parse judged the intent to carry nothing to send; launcher intents also leave it
     * null.
     */
    public SendIntentData sendIntentData;
    /**
     * Set only on the thread/chat fallback path, and only when a conversation was found and the
     * intent has a Uri "view_msg_uri" extra.
     */
    public final Uri focusMessageUri;

    /**
     * Contains data that will be used when sending a message.
     */
    public static final class SendIntentData {

        /**
         * List of content Uris to send.
         */
        public ArrayList<Uri> contentUris = new ArrayList<Uri>();

        /**
         * Subject of text message.
         */
        public String subject;

        /**
         * Body of text message.
         */
        public String body;

        /**
         * A Uri to an existing/sent message that should be forwarded.
         */
        public Uri forwardedMessageUri;

        /**
         * The thread ID from the message which will be forwarded.
         */
        public long forwardThreadId;

        /**
         * The sending technology to force, UNKNOWN if none is forced.
         */
        public Composer.SendingTechnology forcedSendingTechnology;

        /**
         * Id of a scheduled draft, or -1 if none.
         */
        public long scheduledDraftId;

        /**
         * A Uri to an existing/sent message that is being replied to all recipients of.
         */
        public Uri replyAllMessageUri;

        /**
         * Without RCS configured, sending is forced to XMS; otherwise UNKNOWN leaves the choice
         * open. scheduledDraftId is left at zero here and is set only on the SENDTO/VIEW path of
         * parse, to -1 when there is no "draft_id" extra.
         */
        SendIntentData() {
            if (!UiConfig.isRcseConfigured()) {
                forcedSendingTechnology = Composer.SendingTechnology.XMS;
            } else {
                forcedSendingTechnology = Composer.SendingTechnology.UNKNOWN;
            }
        }
    }

    /**
     * Private, so instances come only from parse.
     */
    private IntentData(Conversation conversation, SendIntentData sendIntentData, Uri focusMessageUri) {
        this.conversation = conversation;
        this.sendIntentData = sendIntentData;
        this.focusMessageUri = focusMessageUri;
    }

    /**
     * Reads a shortcut ID of the form "type:value". For example, "one2one:+4612" yields one
     * participant "+4612", and "xms-group:42" yields the participants of thread 42. It returns
     * null when the extra is missing, has no colon, or has an unknown type. Only the part after
     * the first colon is used, so in "one2one:a:b" the trailing ":b" is ignored. A non-numeric
     * group value makes Long.parseLong throw.
     */
    private static List<Participant> getParticipantsFromDirectShare(Context context, Intent intent) {
        List<Participant> participants = null;

        if (intent.hasExtra("android.intent.extra.shortcut.ID")) {
            String shortcutId = intent.getStringExtra("android.intent.extra.shortcut.ID");
            if (shortcutId != null) {
                String[] shortcutId_parts = shortcutId.split(":");
                // if the ID does not contains an ":" ignore it.
                if (shortcutId_parts.length >= 2) {
                    String conversationType = shortcutId_parts[0] + ":";

                    switch (conversationType) {
                        case "one2one:":
                            participants = new ArrayList<>();
                            participants.add(new Participant(shortcutId_parts[1]));
                            break;
                        case "xms-group:":
                            // A separate manager built from the given context, not the shared one
                            // from ApiHolder.
                            ConversationManager conversationManager = new ConversationManager(context, null);
                            participants = conversationManager.getParticipantsFromThreadId(Long.parseLong(shortcutId_parts[1]));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return participants;
    }

    /**
     * forwardThreadId becomes -1 when the intent has no "source_thread_id".
     */
    private static void extractForwardData(Intent intent, SendIntentData sendData) {
        sendData.forwardedMessageUri = intent.getParcelableExtra("msg_uri");
        sendData.forwardThreadId = intent.getLongExtra(
                "source_thread_id", -1L);
    }

    /**
     * Leaves body untouched when the text extra is null or empty, so any earlier value survives.
     */
    private static void extractSendDataBodyFromTextExtra(Intent intent, SendIntentData sendData) {
        CharSequence body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(body)) {
            sendData.body = body.toString();
        }
    }

    /**
     * Parse an intent.
     *
     * @param context Context to use.
     * @param intent Intent to use data from.
     * @param emptyParsing If false, launcher intents give an empty conversation; if true, the
     *                     send data is always kept.
     *
     * @return Newly created IntentData object with parsed data.
     */
    public static IntentData parse(Context context, Intent intent, boolean emptyParsing) {
        String action = intent.getAction();
        SendIntentData sendData = new SendIntentData();
        Conversation conversation = null;
        Uri focusMessageUri = null;
        // With emptyParsing true the send data is kept even if no branch below marks it.
        boolean shouldSetSendData = emptyParsing;
        List<Participant> participants = null;

        ConversationManager manager = ApiHolder.getApis().getConversationManager();

        // A launcher intent short-circuits everything: a conversation for thread -1, with no send
        // data and no focus message.
        if (!emptyParsing && isLauncherIntent(intent)) {
            conversation = manager.reuseOrCreateConversation(-1L);
            return new IntentData(conversation, null, null);
        }

        if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            // Explicit "conversation_id" or shortcut "conversation_type" extras win, and they also
            // skip participant resolution below.
            conversation = getConversation(intent, manager);

            extractForwardData(intent, sendData);
            // A forwarded message alone is enough to keep the send data.
            if (sendData.forwardedMessageUri != null) {
                shouldSetSendData = true;
            }
            // "sms_body" takes precedence; EXTRA_TEXT is read only when it is absent.
            sendData.body = intent.getStringExtra("sms_body");
            if (sendData.body == null) {
                extractSendDataBodyFromTextExtra(intent, sendData);
            }
            sendData.scheduledDraftId = intent.getLongExtra("draft_id", -1L);

            // For a shortcut intent with a mailto data URI and no body yet, everything after the
            // first colon becomes the body, for example "mailto:abc" gives "abc".
            if(intent.hasExtra("android.intent.extra.shortcut.ID")
                    && sendData.body == null && intent.getData() != null
                    && intent.getData().toString().contains("mailto")){
                String body = intent.getData().toString();
                sendData.body = body.substring(body.indexOf(':') + 1);
            }
            // Handle Intents sending a single attachment
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                sendData.contentUris.add(streamUri);
            }
            // The body or attachments found so far decide whether send data is kept.
            if (sendData.body != null || !sendData.contentUris.isEmpty()) {
                shouldSetSendData = true;
            }

            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                boolean isTargetScheme = false;
                // The "...to" and mailto schemes count as targets. Plain sms and mms are accepted
                // in the same branch below.
                if ("smsto".equalsIgnoreCase(scheme) || "mmsto".equalsIgnoreCase(scheme)
                        || "mailto".equalsIgnoreCase(scheme)) {
                    isTargetScheme = true;
                }
                if (isTargetScheme || "sms".equalsIgnoreCase(scheme)
                        || "mms".equalsIgnoreCase(scheme)) {
                    // A shortcut ID takes precedence over the addresses in the URI.
                    if (intent.hasExtra("android.intent.extra.shortcut.ID")) {
                        participants = getParticipantsFromDirectShare(context, intent);
                    } else {
                        String dataString = data.toString();
                        // Example: "smsto:123;456?subject=Hi&body=a%20b" gives addresses
                        // "123;456", subject "Hi" and body "a b". A query body overrides any
                        // "sms_body" or text extra read earlier. Each pair is split on "=", so
                        // only the text up to a second "=" in a value is kept.
                        String addresses = dataString.substring(dataString.indexOf(':') + 1);
                        int query = addresses.indexOf('?');
                        if (query >= 0) {
                            String options = addresses.substring(query + 1);
                            addresses = addresses.substring(0, query);
                            String[] args = options.split("&");
                            for (String arg : args) {
                                String[] pair = arg.split("=");
                                if (pair.length >= 2) {
                                    if (pair[0].equals("subject")) {
                                        sendData.subject = Uri.decode(pair[1]);
                                    }
                                    if (pair[0].equals("body")) {
                                        sendData.body = Uri.decode(pair[1]);
                                    }
                                }
                            }
                        }
                        String decodedAddresses = Uri.decode(addresses);
                        // Addresses may be separated by commas or semicolons. Entries that are
                        // blank after trimming are skipped, so "1, ,2" gives two participants.
                        String[] addrArray = decodedAddresses.split("[,;]");
                        participants = new ArrayList<>(addrArray.length);
                        for (String address : addrArray) {
                            address = address.trim();
                            if (!TextUtils.isEmpty(address)) {
                                participants.add(new Participant(address));
                            }
                        }
                    }
                    // A reply all over the "mms[to]" or "mailto" schemes must
                    // send xms
                    Parcelable replyAllUri =
                            intent.getParcelableExtra("reply_all_msg_uri");
                    // The scheme is read from the intent, which reports the data URI's scheme. sms
                    // and smsto reply-alls keep the default sending technology, because only mms,
                    // mmsto and mailto count as multi-participant.
                    if (replyAllUri != null && (replyAllUri instanceof Uri)) {
                        String scheme2 = intent.getScheme();
                        boolean isMultiParticipantUri = "mms".equalsIgnoreCase(scheme2) ||
                                "mmsto".equalsIgnoreCase(scheme2) ||
                                "mailto".equalsIgnoreCase(scheme2);
                        if (isMultiParticipantUri) {
                            sendData.forcedSendingTechnology = Composer.SendingTechnology.XMS;
                            sendData.replyAllMessageUri = (Uri) replyAllUri;
                        }
                    }
                    // Any sms, mms or mailto style URI keeps the send data, even when it holds
                    // nothing.
                    shouldSetSendData = true;
                } else if ("content".equals(scheme)
                        && data.toString().startsWith(
                        ContactsContract.Data.CONTENT_URI.toString())) {
                    // A contacts data row URI yields one participant from its phone number. It
                    // also changes the intent's type as a side effect.
                    participants = getParticipantsFromUriAndSetType(context, intent);
                }
            }
            else {
                // Without a data URI, the "address" extra may list several addresses separated by
                // ';'. Empty pieces are skipped.
                String address = intent.getStringExtra("address");

                if (!TextUtils.isEmpty(address)) {
                    participants = new ArrayList<>();
                    for (String singleAddress : address.split(";")) {
                        if (!TextUtils.isEmpty(singleAddress)) {
                            participants.add(new Participant(singleAddress));
                        }
                    }
                }
            }
        }
        else if (Intent.ACTION_SEND.equals(action)) {
            // SEND never consults conversation extras, so its conversation comes only from
            // shortcut participants or the fallback below. The body may be null here.
            extractForwardData(intent, sendData);
            sendData.body = intent.getStringExtra(Intent.EXTRA_TEXT);

            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                sendData.contentUris.add(uri);
            }

            participants = getParticipantsFromDirectShare(context, intent);

            shouldSetSendData = true;
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // SEND_MULTIPLE attaches all stream URIs and the text, but only when the text is
            // non-empty.
            conversation = getConversation(intent, manager);

            /*
             * Handle multiple items
             */
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uris =
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null && !uris.isEmpty()) {
                    sendData.contentUris.addAll(uris);
                }
            }

            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                extractSendDataBodyFromTextExtra(intent, sendData);
            }
            participants = getParticipantsFromDirectShare(context, intent);

            shouldSetSendData = true;
        }

        /*
         * Create or reuse the conversation from the participants.
         */
        if (conversation == null && participants != null) {
            // One participant reuses an existing one-to-one thread when the manager finds one (id
            // other than -1), and otherwise creates a new conversation. An empty list creates
            // nothing and falls through to the fallback.
            int numberOfParticipants = participants.size();
            if (numberOfParticipants == 1) {
                String address = participants.get(0).getAddress();
                long threadId = manager.getThreadIdFromOne2OneParticipantAddress(address);
                if (threadId == -1L) {
                    conversation = manager.createConversationFromParticipants(participants);
                }
                else {
                    conversation = manager.reuseOrCreateConversation(threadId, participants);
                }
            }
            else {
                if (numberOfParticipants > 1) {
                    conversation = manager.createConversationFromParticipants(participants);
                }
            }
        }

        // Fallback when nothing above produced a conversation. The "thread_id" extra is tried
        // first, then the id at the end of a Telephony threads URI, for example ".../threads/15"
        // gives 15. A URI whose last segment does not parse leaves -1.
        if (conversation == null) {
            long threadId = intent.getLongExtra("thread_id", -1L);
            if (threadId == -1L) {
                Uri uri = intent.getData();
                if (uri != null && uri.toString().startsWith(Telephony.Threads.CONTENT_URI.toString())) {
                    try {
                        threadId = ContentUris.parseId(uri);
                    } catch (RuntimeException e) {
                        threadId = -1L;
                    }
                }
            }
            // The "chatID" extra is compared by reference against the NONE id below.
            ImConversationId imConversationId =
                    (ImConversationId) intent.getSerializableExtra("chatID");

            // With both a thread id and a chat id, the chat id is treated as one-to-one. A thread
            // alone reuses that thread. A chat id alone picks a group or one-to-one conversation
            // by its own kind.
            if (threadId != -1L && imConversationId != ConversationId.IM_CONVERSATION_ID_NONE) {
                conversation = manager.reuseOrCreateConversation(threadId, imConversationId.asOne2OneId());
            }else if(threadId != -1L){
                conversation = manager.reuseOrCreateConversation(threadId);
            }
            else if (imConversationId != ConversationId.IM_CONVERSATION_ID_NONE) {
                if (imConversationId.isGroupId()) {
                    conversation = manager.reuseOrCreateConversation(imConversationId.asGroupId());
                }
                else {
                    conversation = manager.reuseOrCreateConversationAndGetThreadId(imConversationId.asOne2OneId());
                }
            }
            // The focus message is honoured only when this fallback found a conversation.
            if (conversation != null) {
                Parcelable viewUri = intent.getParcelableExtra("view_msg_uri");
                if (viewUri != null && (viewUri instanceof Uri)) {
                    focusMessageUri = (Uri) viewUri;
                }
            }
        }
        // Send data not marked relevant by any step is discarded, so callers see null rather than
        // an empty object.
        if (!shouldSetSendData) {
            sendData = null;
        }
        return new IntentData(conversation, sendData, focusMessageUri);
    }

    /**
     * "conversation_id" is checked before "conversation_type". The result is null when neither
     * extra is present.
     */
    private static Conversation getConversation(Intent intent, ConversationManager conversationManager) {
        Conversation conversation = null;
        if (intent.hasExtra("conversation_id")) {
            ConversationId conversationId = (ConversationId) intent.getSerializableExtra("conversation_id");
            conversation = conversationManager.reuseOrCreateConversation(conversationId);
        } else if (intent.hasExtra("conversation_type")) {
            ConversationId convId = getConversationIdFromShortcutIntent(intent);
            conversation = conversationManager.reuseOrCreateConversation(convId);
        }
        return conversation;
    }

    /**
     * Builds a conversation id from pinned-shortcut extras. The "conversation_type" int is used as
     * an ordinal into ConversationId.Type.values(), so it must match that enum's order.
     */
    private static ConversationId getConversationIdFromShortcutIntent(Intent intent) {
        long threadId = intent.getLongExtra("thread_id", -1L);
        String chatId = intent.getStringExtra("chat_key");
        String address = intent.getStringExtra("address");
        String recipientIds = intent.getStringExtra("recipient_ids");
        // Only the XMS case uses this address/recipients/thread bundle.
        ThreadIdInfo threadIdInfo = new ThreadIdInfo(address, recipientIds, threadId);
        int conversationType = intent.getIntExtra("conversation_type", -1);
        ConversationId.Type type = ConversationId.Type.values()[conversationType];

        switch (type) {
            // Combines the thread id with a one-to-one IM id derived from the "chat_key" contact.
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
                return GenericConversationId.fromThreadIdAndImConversationId(threadId,
                        ApiHolder.getApis().getImConversationApi()
                                .asOne2OneConversationId(contactApi.asContactId(chatId)));

            // Group chats are identified by the chat key alone; the thread id is not used.
            case JOYN_GROUP_CONVERSATION:
                ImConversationId conversationId =
                        ApiHolder.getApis().getImConversationApi().asGroupConversationId(chatId);
                return GenericConversationId.fromImConversationIdOnly(conversationId);

            case XMS_CONVERSATION:
                return GenericConversationId.fromThreadIdInfo(threadIdInfo);
            default:
                // Any other type is reported as unsupported and maps to CONVERSATION_ID_NONE.
                ErrorUtil.handleUnsupportedCase("Unsupported conversation type " + type);
                return GenericConversationId.CONVERSATION_ID_NONE;
        }
    }


    /**
     * Reads only the first row's phone number and MIME type. It sets the intent's type to that
     * MIME type and returns a one-element list. It returns null when the cursor is null or empty,
     * or when the query throws SQLiteException, which is only logged under DEBUG. The cursor is
     * closed in every case.
     */
    private static List<Participant> getParticipantsFromUriAndSetType(Context context, Intent intent) {
        Cursor phoneCursor = null;
        List<Participant> participants = null;

        try {
            phoneCursor = context.getContentResolver().query(intent.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.MIMETYPE},
                    null, null, null, null);

            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                String address = phoneCursor.getString(phoneCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                String contentType = phoneCursor.getString(phoneCursor.getColumnIndex(
                        ContactsContract.Data.MIMETYPE));
                Participant participant = new Participant(address);
                participants = new ArrayList<>(1);
                participants.add(participant);
                intent.setType(contentType);
            }
        } catch (SQLiteException e) {
            if (DEBUG) {
                LogUtil.log("Failed to get number from contact Uri ").add(
                        intent.getData().toString()).flushAsDebug();
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        return participants;
    }

    /**
     * True only for ACTION_MAIN with the LAUNCHER category. The null check covers intents that
     * have no categories.
     */
    public static boolean isLauncherIntent(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER);
    }
}
