/*
 * Decides which actions a single message offers and carries them out on mContext.
 * getDefaultMessageOptions builds a bit mask from the message type, its direction and whether any
 * SIM is active. The first constructor stores that mask, and the is...Visible methods test its
 * bits. The second constructor describes one object inside a message, such as a link or an
 * attachment. It records the object's URI, its scheme and a mime type resolved from the slideshow,
 * the content resolver or the DRM client, and the context menu builders and onMenuItemClick later
 * read these. Long-running work is handed to AsyncTasks, a thread, the transaction service and
 * media scanner connections, which report back through listeners and toasts.
 */
package com.sonyericsson.conversations.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.messages.DeleteMessagesTask;
import com.sonyericsson.conversations.messages.dialogs.ResendUndeliveredMessageDialog;
import com.sonyericsson.conversations.messages.util.MessageResenderTask;
import com.sonyericsson.conversations.messages.util.XmsMessageSenderUtil;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.SlideshowActivity;
import com.sonyericsson.conversations.ui.SomcProgressDialog;
import com.sonyericsson.conversations.ui.controller.MessageStatusController;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.sonyericsson.conversations.util.VCardUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.conversations.proxy.ITelephonyManagerProxy;
import com.velnenor.conversations.proxy.ProxyManager;
import com.velnenor.conversations.transaction.TransactionService;
import com.velnenor.conversations.transaction.TransactionSettings;
import com.velnenor.conversations.util.MediaUtil;
import android.database.sqlite.SqliteWrapper;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class is used to control actions that can be performed on a message. These actions
 * includes forwarding message, copy text, etc.
 */
public class MessageActionsController implements MenuItem.OnMenuItemClickListener {
    /**
     * Flags combined in mOptions. Each is a distinct power of two, so they can be ORed and tested
     * with &; for example, COPYTOCLIPBOARD | DELETE is 0x60.
     */
    private static final int OPTION_RESEND = 1;
    private static final int OPTION_DOWNLOAD = 2;
    private static final int OPTION_FORWARD = 4;
    private static final int OPTION_REPLY_ALL = 8;
    private static final int OPTION_REPLY = 0x10;
    private static final int OPTION_COPYTOCLIPBOARD = 0x20;
    private static final int OPTION_DELETE = 0x40;

    /**
     * Several paths cast this to Activity: copyMessage, resendJoynAsXms, the progress dialog and
     * the write-settings dialog. Those paths need an Activity context.
     */
    public Context mContext = null;
    public Message mMessage;
    public int mOptions;
    /**
     * Taken from the message in the constructor; it stays null when no message is given.
     */
    public Uri mMessageUri = null;
    private ConversationId mConversationId;
    /**
     * Set only by the object constructor, and only when no mime type was passed in. The link menu,
     * viewObject and sendMessageToNumber branch on it.
     */
    private String mScheme = null;
    private Uri mObjectUri = null;
    private String mMimeType = null;
    /**
     * Public flag set by checkWriteSettingsAndSetAudioRingtone when the write-settings dialog is
     * shown instead of setting the ringtone at once.
     */
    public boolean mSetRingtoneOnPermissionResult;

    /**
     * Read and replaced only inside the synchronized showProgressDialog and dismissProgressDialog.
     */
    private SomcProgressDialog mPd = null;

    /**
     * When non-null, it replaces mContext in deleteMessage and replaces the activity for the SIM
     * query in CopySimMessagesTask.
     */
    static Context sMockContext;
    /**
     * Told after a delete whether the whole content was deleted. It is called even when the count
     * is zero.
     */
    public DeleteListener mDeleteListener = null;

    /**
     * Receives the results of the save tasks started from the SAVE_OBJECT menu item.
     */
    private SaveMessageContentListener mSaveListener =
            new SaveMessageContentListener() {

        @Override
        public void onMessageContentSaved(File resultFile) {
            // Asks the media scanner to index the saved file, so it shows up in media apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(resultFile));
            mContext.sendBroadcast(intent);
            // Chooses the toast wording by whether the file lies on removable storage or on
            // internal storage.
            if (!Environment.isExternalStorageRemovable(resultFile)) {
                ToastUtil.showToast(mContext,
                        R.string.conversations_strings_action_messagecontent_saved_internal_storage_txt,
                        Toast.LENGTH_LONG, 0);
            } else {
                ToastUtil.showToast(mContext,
                        R.string.conversations_strings_action_messagecontent_saved_txt,
                        Toast.LENGTH_LONG, 0);
            }
        }

        @Override
        public void onMessageContentSaveException() {
            ToastUtil.showLongToastAtTop(mContext,
                    R.string.conversations_strings_action_messagecontent_save_error_txt);
        }
    };

    /**
     * Default constructor for MessageActionsController.
     *
     * @param context The context to use.
     * @param conversationId The conversation key that the message is part of
     * @param message The message object for the current message.
     * @param options The actions that are available for the message.
     */
    public MessageActionsController(Context context, ConversationId conversationId,
            Message message, int options) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Must not pass null context to the constructor.");
        }
        mContext = context;
        mConversationId = conversationId;
        mMessage = message;
        // A null message is allowed; mMessageUri then stays null.
        if (mMessage != null) {
            mMessageUri = message.getUri();
        }
        mOptions = options;
    }

    /**
     * Default constructor for MessageActionsController.
     *
     * @param context The context to use.
     * @param objectUri The object model uri for the current message.
     * @param mimeType The mime type of the object.
     * @param conversationId The conversation key that the message is part of
     * @param message The message object for the current message.
     */
    public MessageActionsController(Context context, ConversationId conversationId,
            Message message, Uri objectUri, String mimeType) throws IllegalArgumentException {
        // Options are 0, so the option-based buttons are all hidden for object controllers.
        this(context, conversationId, message, 0);

        if (objectUri == null) {
            throw new IllegalArgumentException("Must not pass a null uri to the constructor.");
        }

        mObjectUri = objectUri;
        mMimeType = mimeType;

        // Resolves the type only when none was given. For content URIs, it first looks the URI up
        // in the MMS slideshow and then asks the content resolver. Other schemes, such as tel or
        // mailto, keep a null type and only record mScheme.
        if (TextUtils.isEmpty(mMimeType)) {
            mScheme = mObjectUri.getScheme();
            if (mScheme != null && mScheme.startsWith("content")) {
                mMimeType = getMimeType(mObjectUri);
                if (TextUtils.isEmpty(mMimeType)) {
                    ContentResolver contentResolver = context.getContentResolver();
                    if (contentResolver != null) {
                        mMimeType = contentResolver.getType(mObjectUri);
                    }
                }
            }
        }

        // If the mime type is a protected DRM-type, convert to original.
        String originalMimeType = null;
        // If the DRM client can handle the object, the protected type is replaced by the original
        // type, so later type checks see the real media kind. An IllegalArgumentException from the
        // client is only logged, and the current type is kept.
        try {
            DrmManagerClient drmManagerClient = new DrmManagerClient(context);
            if (drmManagerClient.canHandle(mObjectUri, mMimeType)) {
                originalMimeType = drmManagerClient.getOriginalMimeType(mMimeType);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w("Could not convert mime type (" + mMimeType + ") for uri (" + mObjectUri
                    + ").");
        }

        if (originalMimeType != null) {
            mMimeType = originalMimeType;
        }
    }

    /**
     * Create the default set of message options.
     *
     * @param message the message for which to get options.
     * @return Returns the available message options. Returns zero if message is null.
     */
    public static int getDefaultMessageOptions(Message message) {
        // Starts from no options and ORs in flags by message kind; a null message gets 0.
        int options = 0;

        if (message == null) {
            LogUtil.w("message is null, no option can be found");
            return options;
        }
        // when there is no active sim card
        if (SubscriptionUtil.getInstance().getActiveSubscriptionIds().isEmpty()) {
            if (message instanceof MmsMessage) {
                MmsMessage mmsMessage = (MmsMessage) message;
                // can only perform action which will not involve resends of MMs
                if (mmsMessage.isDownloaded()) {
                    // Copy is offered only when getMessageContent finds text in the slides.
                    options = (getMessageContent(message) != null) ? OPTION_COPYTOCLIPBOARD
                            : 0;
                    if (mmsMessage.isReceivedMessage()) {
                        options |= OPTION_DELETE;
                        // Reply is added only for a received MMS with multiple recipients.
                        if (mmsMessage.fetchParticipantsInfo().mHasMultipleRecipiants) {
                            options |= OPTION_REPLY;
                        }
                    }
                } else { // the mms is not downloaded
                    // An MMS that is not yet downloaded offers nothing here, because downloading
                    // needs a SIM.
                    options = 0;
                }
            } else if (message instanceof JoynMessage) {
                JoynMessage joynMessage = (JoynMessage) message;
                if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE
                        && getMessageContent(message) != null) {
                    options = OPTION_COPYTOCLIPBOARD;
                } else {
                    options = 0;
                }
            } else { // for SMS message
                // SMS and any other kind: a received message gets copy and delete, and any other
                // message only copy.
                if (message.isReceivedMessage()) {
                    options = OPTION_COPYTOCLIPBOARD | OPTION_DELETE;
                } else {
                    options = OPTION_COPYTOCLIPBOARD;
                }
            }
            return options;
        }

        // Resend applies to a sent message that is still in the outbox or whose deliveryStatus
        // equals 3.
        if (message.isSentMessage()
                && (message.box == Sms.MESSAGE_TYPE_OUTBOX || message.deliveryStatus == 3)) {
            options |= OPTION_RESEND;
        }
        if (message instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) message;
            // An undownloaded MMS only gets download, plus resend if it qualified above.
            if (!mmsMessage.isDownloaded()) {
                options |= OPTION_DOWNLOAD;
            } else {
                options |= (getMessageContent(message) != null) ? OPTION_COPYTOCLIPBOARD : 0;
                options |= OPTION_FORWARD;
                if (mmsMessage.isReceivedMessage()) {
                    options |= OPTION_DELETE;
                    if (mmsMessage.fetchParticipantsInfo().mHasMultipleRecipiants) {
                        options |= OPTION_REPLY;
                        // Reply-all is added only when group MMS is disabled in MmsConfig.
                        options |= !MmsConfig.getGroupMmsEnabled() ? OPTION_REPLY_ALL : 0;
                    }
                }
            }
        } else if (message instanceof JoynMessage) {
            JoynMessage joynMessage = (JoynMessage) message;
            // A Joyn text offers copy when it has data, and it always offers forward.
            if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.TEXT_MESSAGE) {
                options |= (getMessageContent(message) != null) ? OPTION_COPYTOCLIPBOARD : 0;
                options |= OPTION_FORWARD;
            } else if (joynMessage.mImMsgType == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
                if (message.isSentMessage()) {
                    options |= OPTION_FORWARD;
                } else if (message.isReceivedMessage()
                        && joynMessage.getImFileMessageStatus() == ImFileMessage.Status.TRANSFERRED) {
                    options |= OPTION_FORWARD;
                }
            }
        } else {
            // SMS always gets copy and forward, plus delete when received; for example, a received
            // SMS with an active SIM yields 0x20 | 0x04 | 0x40 = 0x64.
            options |= OPTION_COPYTOCLIPBOARD;
            options |= OPTION_FORWARD;
            if (message.isReceivedMessage()) {
                options |= OPTION_DELETE;
            }
        }

        return options;
    }

    /**
     * @return If the slideshow can be visible.
     */
    public final boolean isPlaySlideshowVisible() {
        // Only an MMS can play a slideshow, and the slideshow model decides whether it can.
        if (mMessage instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) mMessage;
            SlideshowModel slideshow;
            try {
                slideshow = mmsMessage.getSlideshow();
                // A slideshow that fails to load is logged and treated as not playable.
                return slideshow.canPlaySlideShow();
            } catch (MmsException e) {
                LogUtil.w("isPlaySlideshowVisible - failed to get the slideshow for message: "
                        + mMessageUri);
            }
        }
        return false;
    }

    /**
     * Searches every slide of the MMS slideshow for media whose URI equals objectUri and returns
     * that media's content type. It returns null when there is no message, the message is not MMS,
     * the slideshow fails to load or nothing matches.
     */
    private String getMimeType(Uri objectUri) {
        if (mMessage == null || objectUri == null) {
            return null;
        }
        String type = null;
        SlideshowModel slideshow = null;
        if (mMessage instanceof MmsMessage) {
            try {
                slideshow = ((MmsMessage) mMessage).getSlideshow();
            } catch (MmsException e) {
                if (MmsConfig.DEBUG) {
                    LogUtil.d("Exception occurred when try to get MMS slide show.");
                }
            }
        }
        if (slideshow != null) {
            ListIterator<SlideModel> iter = slideshow.listIterator();
            while (iter.hasNext()) {
                SlideModel slide = iter.next();
                for (MediaModel mediaModel : slide) {
                    if (objectUri.equals(mediaModel.getUri())) {
                        type = mediaModel.getContentType();
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * @return Returns true if should draw resend.
     */
    public boolean isResendVisible() {
        // Needs the resend bit, a conversation that is not a Joyn group, and, for Joyn messages,
        // an IM service that is not disabled.
        return ((mOptions & OPTION_RESEND) != 0) && !isGroupConversation()
                && !(mMessage instanceof JoynMessage && isJoynServiceDisabled());
    }

    /**
     * @return Returns true if Joyn message should be allowed to resent as a SMS.
     */
    public boolean isResendAsSmsVisible() {
        // Received messages are never resent.
        if ((mMessage.isReceivedMessage())) {
            return false;
        }
        // Only one-to-one Joyn text messages qualify, and canResendJoynMessageAsXms has the final
        // say.
        if (mMessage instanceof JoynMessage && isJoynTextMessage() && !isGroupConversation()) {
            return canResendJoynMessageAsXms();
        }
        return false;
    }

    /**
     * @return Returns true if Joyn message should be allowed to resend as a MMS.
     */
    public boolean isResendAsMmsVisible() {
        if ((mMessage.isReceivedMessage())) {
            return false;
        }
        // Only one-to-one Joyn file messages qualify, and their file must also be content that MMS
        // supports.
        if (mMessage instanceof JoynMessage && isJoynFileMessage() && canResendJoynMessageAsXms()
                && !isGroupConversation()) {
            return isSupportedMmsContent();
        }
        return false;
    }

    private boolean isGroupConversation() {
        // Requires a non-null mConversationId; this method is used by every resend visibility
        // check.
        return mConversationId.getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION;
    }

    private boolean canResendJoynMessageAsXms() {
        // A message that was already delivered is never offered for a resend over SMS or MMS.
        if (MessageStatusController.messageIsDelivered(mMessage)) {
            return false;
        }
        // Also requires that this app is the default SMS app and that at least one subscription is
        // active.
        if ((ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp)
                && !SubscriptionUtil.getInstance().getActiveSubscriptionIds().isEmpty()) {
            return true;
        }
        return false;
    }

    private boolean isJoynTextMessage() {
        // Callers must have checked that mMessage is a JoynMessage before calling this, since the
        // cast would otherwise fail.
        return ((JoynMessage) mMessage).mImMsg instanceof ImTextMessage;
    }

    private boolean isJoynFileMessage() {
        return ((JoynMessage) mMessage).mImMsg instanceof ImFileMessage;
    }

    /**
     * Checks if the Joyn service (ImService) is disabled.
     *
     * @return True if the Joyn service is disabled, false otherwise.
     */
    private static boolean isJoynServiceDisabled() {
        ImEnvironmentApi imEnvironmentApi = ApiHolder.getApis().getImEnvironmentApi();
        // A missing environment API counts as not disabled.
        return imEnvironmentApi != null
                && imEnvironmentApi.getConnectionStatus()
                        == ImEnvironmentApi.ConnectionStatus.SERVICE_DISABLED;
    }

    private boolean isSupportedMmsContent() {
        // Called only after isJoynFileMessage, so both casts match the message.
        ImFileMessage fileMessage = (ImFileMessage) (((JoynMessage) mMessage).mImMsg);
        Uri fileUri = fileMessage.mFile;
        // With no file URI, there is nothing to check, and the content is reported as unsupported.
        if (fileUri == null) {
            return false;
        }
        return MessageUtil.isSupportedMmsContent(mContext, fileUri);
    }

    /**
     * @return Returns true if should draw download button.
     */
    public boolean isDownloadVisible() {
        // Tests only the download bit set by getDefaultMessageOptions.
        return ((mOptions & OPTION_DOWNLOAD) != 0);
    }

    /**
     * @return Returns true if should draw forward button.
     */
    public boolean isForwardVisible() {
        return ((mOptions & OPTION_FORWARD) != 0);
    }

    /**
     * @return Returns true if should draw copy button.
     */
    public boolean isCopyVisible() {
        return ((mOptions & OPTION_COPYTOCLIPBOARD) != 0);
    }

    /**
     * Starts the given intent, showing a toast if no activity can handle it.
     */
    private void performAction(Intent intent) {
        // Lets IntentFactory set an explicit target package based on mMimeType before starting the
        // intent. If no activity can handle it, a toast is shown instead of crashing.
        try {
            intent = IntentFactory.getFactory().setExplicitPackageForContent(mContext, intent,
                    mMimeType);
            /* Execute an action */
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showShortToastAtTop(mContext,
                    R.string.conversations_strings_action_messagecontent_toast_unknown_object_txt);
        }
    }

    /**
     * Sends a Joyn message again as SMS (for text) or MMS (for a file) in the same conversation.
     * Afterwards it clears the message's delivery expiration if the message was undelivered, or
     * deletes the Joyn copy otherwise. It requires an Activity context when the undelivered dialog
     * is shown.
     */
    public void resendJoynAsXms() {
        ConversationManager conversationManager = ApiHolder.getApis().getConversationManager();
        Conversation conversation = conversationManager.getCachedConversation(mConversationId);

        // The send needs a conversation with an SMS thread. With no cached conversation, one is
        // created using the conversation id's string as the participant. A cached one whose thread
        // id is -1 is recreated from its first participant.
        if (conversation == null) {
            conversation = conversationManager
                    .reuseOrCreateConversationAndGetOrCreateThreadId(
                            mConversationId.getImConversationId().asOne2OneId(),
                            new Participant(mConversationId.toString()));
        } else if (conversation.getId().getThreadId() == -1) {
            List<Participant> participants = conversation.getParticipants();
            conversation = conversationManager
                    .reuseOrCreateConversationAndGetOrCreateThreadId(
                            mConversationId.getImConversationId().asOne2OneId(),
                            participants.get(0));
        }
        // Shows the undelivered-message dialog only when the setting asks for it and this message
        // is undelivered.
        if (ApiHolder.getApis().getSettingsManager().shouldShowResendUndeliveredMessageDialog()
                && ((JoynMessage) mMessage).mIsUndeliveredMessage) {
            FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            ResendUndeliveredMessageDialog resendDialog =
                    (ResendUndeliveredMessageDialog) fragmentManager
                            .findFragmentByTag("resend-joyn-as-xms-dialog");
            // The lookup by tag reuses an existing dialog fragment, so repeated taps do not add a
            // second one.
            if (resendDialog == null) {
                resendDialog = new ResendUndeliveredMessageDialog();
                Bundle args = new Bundle();
                args.putSerializable("imOne2OneConversationId",
                        mConversationId.getImConversationId().asOne2OneId());
                resendDialog.setArguments(args);
            }
            if (!resendDialog.isVisible() && !resendDialog.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(resendDialog, "resend-joyn-as-xms-dialog");
                transaction.commit();
            }
        }

        ImConversationApi imConversationApi = ApiHolder.getApis().getImConversationApi();
        JoynMessage joynMessage = ((JoynMessage) mMessage);
        ImMessage imMessage = joynMessage.mImMsg;
        if (isJoynTextMessage()) {
            ImTextMessage imTextMessage = (ImTextMessage) imMessage;
            String imTextMessageId = imTextMessage.getId();
            try {
                // The Joyn message is cleared or deleted only after the send returns without an
                // exception. Any listed exception is logged, and the Joyn message is left as it
                // was.
                sendTextMessageAsSmsMessage(imTextMessage, conversation);
                if (joynMessage.mIsUndeliveredMessage) {
                    Set<String> set = new HashSet<String>();
                    set.add(imTextMessageId);
                    imConversationApi.clearMessageDeliveryExpiration(set);
                } else {
                    imConversationApi.deleteTextMessage(conversation.getId()
                            .getImConversationId(), imTextMessageId);
                }
            } catch (MmsException e) {
                LogUtil.log("TextMessage could not be converted to SmsMessage: ")
                        .add(imTextMessageId).flushAsError(e);
            } catch (ImServiceException e) {
                LogUtil.log("Undelivered TextMessage ").add(imTextMessageId)
                        .add(" could not be deleted").flushAsError();
            }
        } else if (isJoynFileMessage()) {
            ImFileMessage imFileMessage = (ImFileMessage) imMessage;
            String imFileMessageId = imFileMessage.getId();
            try {
                sendFileMessageAsMmsMessage(imFileMessage, conversation);
                if (joynMessage.mIsUndeliveredMessage) {
                    Set<String> set = new HashSet<String>();
                    set.add(imFileMessageId);
                    imConversationApi.clearFileTransferDeliveryExpiration(set);
                } else {
                    imConversationApi.deleteFileMessage(conversation.getId()
                            .getImConversationId(), imFileMessageId);
                }
            } catch (MmsException | ResizeException e) {
                LogUtil.log("File transfer '").add(imFileMessageId)
                        .add("' failed to convert to MmsMessage").flushAsError(e);
            } catch (IllegalArgumentException e) {
                LogUtil.log("Could not extract file information for msg '")
                        .add(imFileMessageId).add("'!").flushAsError(e);
            } catch (IOException e) {
                LogUtil.log("Could not extract file size for msg '")
                        .add(imFileMessage.getId()).add("'!").flushAsError(e);
            } catch (ImServiceException e) {
                LogUtil.log("Undelivered FileMessage ").add(imFileMessageId)
                        .add(" could not be deleted").flushAsError();
            }
        }
    }

    /**
     * Wraps the file in a one-slide MMS draft whose size limit comes from MmsConfig. The draft
     * uses the subscription of slot 0 and is sent as a regular message in the given conversation.
     */
    private void sendFileMessageAsMmsMessage(ImFileMessage imFileMessage,
            Conversation conversation) throws MmsException, IOException,
            IllegalArgumentException, ResizeException {
        String mimeType = imFileMessage.getMimeType();
        Uri fileUri = imFileMessage.mFile;
        // A missing file URI is raised as IllegalArgumentException, which resendJoynAsXms logs as
        // a file-information failure.
        if (fileUri == null) {
            throw new IllegalArgumentException("Could not extract file information for msg");
        }
        MediaModel mediaModel = MessageUtil.createMediaModel(mContext, fileUri, mimeType);
        SlideshowModel slideshow = SlideshowModel.createNew(MmsConfig.getMaxMessageSize());
        slideshow.add(0, new SlideModel(5000, Arrays.asList(mediaModel)));
        MmsMessage mmsMessage = MmsMessage.createDraft(mContext, slideshow);
        mmsMessage.setSubscriptionId(SubscriptionUtil.getInstance().getSubscriptionIdFromSlotIndex(
                0));
        XmsMessageSenderUtil.sendRegularMessage(mContext, conversation, mmsMessage);
    }

    private void sendTextMessageAsSmsMessage(ImTextMessage imTextMessage,
            Conversation conversation) throws MmsException {
        // Builds an SMS draft with the Joyn text as its body on the subscription of slot 0 and
        // sends it.
        SmsMessage smsMessage = SmsMessage.createDraft(mContext);
        smsMessage.setSubscriptionId(SubscriptionUtil.getInstance()
                .getSubscriptionIdFromSlotIndex(0));
        smsMessage.bodyText = imTextMessage.mText;
        XmsMessageSenderUtil.sendRegularMessage(mContext, conversation, smsMessage);
    }

    /**
     * Command the resending of a message.
     */
    public void resendMessage() {
        // Resending runs in MessageResenderTask; this controller does not wait for the result.
        new MessageResenderTask(mContext, mConversationId, mMessage).execute();
    }

    /**
     * Command the playing of the slideshow of a message, if present.
     */
    public void playSlideshow() {
        if (mMessage instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) mMessage;
            SlideshowModel slideshow;
            try {
                slideshow = mmsMessage.getSlideshow();
                // The slideshow activity is opened only when there is more than one slide; a
                // single-slide or missing slideshow does nothing.
                if (slideshow != null && slideshow.size() > 1) {
                    Intent intent = new Intent(mContext, SlideshowActivity.class);
                    intent.setData(mMessageUri);
                    // SINGLE_TOP reuses an existing slideshow activity on top of the stack instead
                    // of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(intent);
                }
            } catch (MmsException e) {
                LogUtil.w("playSlideshow - failed to get the slideshow for message: "
                        + mMessageUri);
            }
        }
    }

    /**
     * Downloads the message.
     */
    public void downloadMessage() {
        if (MmsConfig.DEBUG) {
            LogUtil.d("Downloading message");
        }

        // When download MMS manually, prompt user if TransacitonSettings is empty.
        if (!isMmscSet()) {
            ToastUtil.showLongToastAtTop(mContext,
                    R.string.conversations_strings_cannot_download_mmsc_missing_txt);
        }

        // Using the service to download MMS
        Intent intent = new Intent("android.intent.action.ACTION_RETRIEVE_TRANSACTION", null,
                mContext, TransactionService.class);
        intent.putExtra("uri", mMessage.getUri().toString());
        intent.putExtra("type", 1);
        intent.putExtra("manual_request", true);
        mContext.startService(intent);
    }

    /**
     * Checks if the stored MMSC string isn't empty, in which case it's not set.
     *
     * @return True if there is a MMSC string stored. False if not.
     */
    private boolean isMmscSet() {
        if (mMessage instanceof MmsMessage) {
            TransactionSettings settings = new TransactionSettings(mContext,
                    ((MmsMessage) mMessage).getSubscriptionId(), null);
            return settings.isMmscSet();
        }
        return false;
    }

    /**
     * Command the forwarding of a message, that was selected.
     */
    public void forwardMessage() {
        // Refuses to forward when the attachment count exceeds MmsConfig's maximum number of MMS
        // objects.
        if (mMessage.getAttachmentType().mAttachmentCounter > MmsConfig
                .getMaxNbrMmsObjects()) {
            ToastUtil.showLongToastAtTop(mContext,
                    R.string.conversations_strings_action_message_forward_failed);
            return;
        }
        // For MMS, it refuses when the current size is over the maximum message size or the
        // slideshow holds DRM content that cannot be forwarded. A slideshow that fails to load
        // gets the try-later toast.
        try {
            if (mMessage instanceof MmsMessage) {
                SlideshowModel slideshow = ((MmsMessage) mMessage).getSlideshow();
                if (slideshow.getCurrentMessageSize() > MmsConfig.getMaxMessageSize()) {
                    ToastUtil
                            .showLongToastAtTop(
                                    mContext,
                                    R.string.conversations_strings_action_message_forward_failed_large_msg);
                    return;
                }
                if (MmsMessage.hasNonForwardableDrmContent(slideshow)) {
                    ToastUtil
                            .showLongToastAtTop(
                                    mContext,
                                    R.string.conversations_strings_action_message_forward_failed_drm_type);
                    return;
                }
            }
        } catch (MmsException ex) {
            ToastUtil.showLongToastAtTop(mContext,
                    R.string.conversations_strings_action_message_forward_failed_try_later);
            return;
        }

        // Opens the conversation list with ACTION_SEND, passing the message URI and the source
        // thread id as extras.
        Intent intent = new Intent(mContext, ConversationListActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("msg_uri", mMessage.getUri());
        intent.putExtra("source_thread_id", mConversationId.getThreadId());
        mContext.startActivity(intent);
    }

    /**
     * Attempts to save the MediaModel to a local file and them sets it as the default ringtone in
     * the local file. Performs an UI action in case of error or success.
     */
    public void setAudioAsRingtone() {
        // Saves the object under the last path segment of its URI. An IOException is only printed,
        // which leaves saved null and leads to the failure toast.
        File saved = null;
        try {
            saved = MediaUtil.saveMedia(mContext, mObjectUri, mObjectUri.getLastPathSegment()
                    .toString(), mMimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (saved != null) {
            // SingleMediaScanner sets the ringtone when its scan completes; this client only adds
            // the success toast.
            SingleMediaScanner.scan(mContext, saved,
                    new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onMediaScannerConnected() {

                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    ToastUtil
                            .showShortToastAtTop(mContext,
                                    R.string.conversations_strings_action_message_ringtone_set_success_txt);
                }
            });
        } else {
            ToastUtil.showShortToastAtTop(mContext,
                    R.string.conversations_strings_action_message_ringtone_set_failed_txt);
        }
    }
    /**
    *
    * Delete the selected message.
    */
    public void deleteMessage() {
        // Deletes through the same task used for lists, passing a one-element key list.
        final List<String> keys = new ArrayList<String>(1);
        keys.add(mMessage.getKey());
        Context context = sMockContext == null ? mContext : sMockContext;
        // Runs on DeleteMessagesTask's own executor. Progress, success, cancellation and failure
        // come back through mDeleteMessagesTaskListener.
        new DeleteMessagesTask(context, mConversationId, keys, mDeleteMessagesTaskListener)
                .executeOnExecutor(DeleteMessagesTask.DELETE_TASK_EXECUTOR);
    }

    /**
     * Chooses the View menu label: picture, video or generic, with null or other types falling
     * back to generic.
     */
    private int getContentSpecificViewText() {
        if (mMimeType != null) {
            if (ContentType.isImageType(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_view_picture_txt;
            } else if (ContentType.isVideoType(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_view_video_txt;
            }
        }
        return R.string.conversations_strings_action_messagecontent_view_generic_txt;
    }

    /**
     * Chooses the Save menu label. Types are checked in this order: image, video, audio (which
     * includes application/ogg), vCard, then generic.
     */
    private int getContentSpecificSaveText() {
        if (mMimeType != null) {
            if (ContentType.isImageType(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_save_picture_txt;
            } else if (ContentType.isVideoType(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_save_video_txt;
            } else if (ContentType.isAudioType(mMimeType)
                    || "application/ogg".equalsIgnoreCase(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_save_audio_txt;
            } else if ("text/x-vCard".equalsIgnoreCase(mMimeType)) {
                return R.string.conversations_strings_action_messagecontent_save_vcard_txt;
            }
        }
        return R.string.conversations_strings_action_messagecontent_save_generic_txt;
    }

    /**
     * Copies the SIM message to the phone's messages; a progress dialog shows until the copy ends.
     *
     * @param simCardSlotIndex the slot of the SIM that holds the message
     */
    public void copyMessage(int simCardSlotIndex) {
        // Requires an Activity context, because both the progress dialog and the task need an
        // activity.
        Activity activity = (Activity) mContext;
        // Shows an indeterminate, non-cancelable dialog with no title or message;
        // CopySimMessagesTask dismisses it in onPostExecute.
        ProgressDialog progressDialog = ProgressDialog.show(activity, null, null, true, false);
        new CopySimMessagesTask(this, activity, simCardSlotIndex, progressDialog).execute();
    }

    /**
     * Method used to copy text to clipboard.
     */
    public void copyTextToClipboard() {
        // Does nothing when the message has no text.
        String text = getMessageContent(mMessage);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String label = text;
        // Only the clip label is shortened: 128 characters plus an ellipsis. For example, a
        // 300-character text gets a 129-character label, while the clip still holds all 300
        // characters.
        if (text.length() > 128) {
            label = new StringBuilder(text.substring(0, 128)).append("\u2026").toString();
        }
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        ToastUtil.showToast(mContext,
                R.string.conversations_strings_text_copied_to_clipboard_txt, Toast.LENGTH_SHORT, 0);
    }

    /**
     * Collects a message's text: the text of every MMS slide in order, the SMS body or the Joyn
     * data. Other message kinds contribute nothing.
     */
    private static String getMessageContent(Message message) {
        if (message == null) {
            LogUtil.w("getMesssageContent - parameter is null.");
            return null;
        }

        StringBuffer content = new StringBuffer();

        if (message instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) message;
            SlideshowModel slideshow;
            try {
                slideshow = mmsMessage.getSlideshow();
                if (slideshow != null && !slideshow.isEmpty()) {
                    for (int i = 0; i < slideshow.size(); i++) {
                        SlideModel slide = slideshow.get(i);
                        if (slide.hasText()) {
                            content.append(slide.getText().getText());
                        }
                    }
                }
            } catch (MmsException e) {
                LogUtil.w("getMesssageContent - failed to get the slideshow");
            }
        } else if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;
            content.append(smsMessage.bodyText);
        } else if (message instanceof JoynMessage) {
            JoynMessage joynMessage = (JoynMessage) message;
            content.append(joynMessage.mData);
        }
        // Empty content is returned as null, so getDefaultMessageOptions can test for text with a
        // null check.
        return content.length() > 0 ? content.toString() : null;
    }

    /**
     * Inserts an SMS row marked read, with no subject, and with the given address, body,
     * subscription and type. The date is left out when null. A box equal to Sms.MESSAGE_TYPE_SENT
     * goes to the sent URI, and any other box goes to the inbox. It returns the URI reported by
     * SqliteWrapper.insert.
     */
    public static Uri addMessageToInboxSent(Context context, String address, String body,
            Long date, int subId, int box) {
        Uri insertedUri = null;

        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        if (date != null) {
            values.put(Sms.DATE, date);
        }
        values.put(Sms.READ, 1);
        values.put(Sms.SUBJECT, (String) null);
        values.put(Sms.BODY, body);
        values.put("sub_id", subId);
        values.put(Sms.TYPE, box);

        Uri uri;
        if (box == Sms.MESSAGE_TYPE_SENT) {
            uri = Sms.Sent.CONTENT_URI;
        } else {
            uri = Sms.Inbox.CONTENT_URI;
        }

        insertedUri = SqliteWrapper.insert(context, context.getContentResolver(), uri, values);
        return insertedUri;
    }

    /**
     * Scans one file with a media scanner connection and sets the result as the default ringtone.
     * The optional listener is forwarded both callbacks afterwards.
     */
    static final class SingleMediaScanner
            implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;
        private MediaScannerConnection.MediaScannerConnectionClient mListener;

        private Context mContext;

        private SingleMediaScanner(Context context, File f,
                MediaScannerConnection.MediaScannerConnectionClient listener) {
            mFile = f;
            // The connection is created with this object as its client, so the callbacks below run
            // once connect succeeds.
            mMs = new MediaScannerConnection(context, this);
            mListener = listener;
            mContext = context;
        }

        public static void scan(Context context, File f,
                MediaScannerConnection.MediaScannerConnectionClient listener) {
            new SingleMediaScanner(context, f, listener).mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // The scan can start only once the connection reports connected; the mime type is left
            // for the scanner to determine.
            mMs.scanFile(mFile.getAbsolutePath(), null);
            if (mListener != null) {
                mListener.onMediaScannerConnected();
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Sets the ringtone before disconnecting and before notifying the listener, so the
            // success toast appears only after the ringtone is set.
            RingtoneManager.setActualDefaultRingtoneUri(mContext,
                    RingtoneManager.TYPE_RINGTONE, uri);
            mMs.disconnect();
            if (mListener != null) {
                mListener.onScanCompleted(path, uri);
            }
        }
    }

    /**
     * Context menu item ids.
     */
    private static final class MessageOptionMenu {
        /**
         * Item ids shared by both context menus and onMenuItemClick; they lie in a range apart
         * from the option bit flags.
         */
        static final int DIAL_NUMBER = 1001;
        static final int SAVE_NAME_NUMBER = 1002;
        static final int SEND_MESSAGE_TO_NUMBER = 1003;
        static final int SAVE_NAME_EMAIL = 1004;
        static final int SEND_EMAIL_TO_ADDRESS = 1005;
        static final int OPEN_URL = 1006;
        static final int VIEW_OBJECT = 1007;
        static final int SAVE_OBJECT = 1008;
        static final int SAVE_AUDIO_AS_RINGTONE = 1009;
    }

    /**
     * Creates the context menu for links contained in a text message.
     *
     * @param menu The menu to add the option to.
     */
    public void createLinkContextMenu(final ContextMenu menu) {
        // Adds items according to the link scheme, compared case-insensitively; a null or empty
        // scheme, or any other scheme, adds nothing.
        if (!TextUtils.isEmpty(mScheme)) {
            if (mScheme.equalsIgnoreCase("tel")) {

                ITelephonyManagerProxy tpManager = ProxyManager.ProxyServiceHolder.INSTANCE
                        .getTelephonyManagerProxy();
                // Dialing is offered only when a telephony proxy exists and the device is voice
                // capable.
                if (tpManager != null && tpManager.isVoiceCapable()) {
                    menu.add(Menu.NONE, MessageOptionMenu.DIAL_NUMBER, Menu.NONE,
                            R.string.conversations_strings_action_messagelink_dial_number_txt)
                            .setOnMenuItemClickListener(this);
                }

                menu.add(Menu.NONE, MessageOptionMenu.SAVE_NAME_NUMBER, Menu.NONE,
                        R.string.conversations_strings_action_messagelink_save_number_txt)
                        .setOnMenuItemClickListener(this);

                menu.add(Menu.NONE, MessageOptionMenu.SEND_MESSAGE_TO_NUMBER, Menu.NONE,
                        R.string.conversations_strings_action_messagelink_send_msg_to_number_txt)
                        .setOnMenuItemClickListener(this);
            } else if (mScheme.equalsIgnoreCase("mailto")) {
                menu.add(Menu.NONE, MessageOptionMenu.SEND_EMAIL_TO_ADDRESS, Menu.NONE,
                        R.string.conversations_strings_action_messagelink_send_email_txt)
                        .setOnMenuItemClickListener(this);
                menu.add(Menu.NONE, MessageOptionMenu.SAVE_NAME_EMAIL, Menu.NONE,
                        R.string.conversations_strings_action_messagelink_save_email_txt)
                        .setOnMenuItemClickListener(this);
            } else if (mScheme.equalsIgnoreCase("rtsp") || mScheme.equalsIgnoreCase("http")
                    || mScheme.equalsIgnoreCase("https")) {
                menu.add(Menu.NONE, MessageOptionMenu.OPEN_URL, Menu.NONE,
                        R.string.conversations_strings_action_messagelink_open_url_txt)
                        .setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Creates the context menu for media contained in a text message.
     *
     * @param menu The menu to add the option to.
     */
    public void createObjectContextMenu(final ContextMenu menu) {
        // Nothing is added unless this controller was built for an object URI.
        if (mObjectUri != null) {
            menu.add(Menu.NONE, MessageOptionMenu.VIEW_OBJECT, Menu.NONE,
                    getContentSpecificViewText()).setOnMenuItemClickListener(this);
            // For image types, both the view item just added and any save item are removed.
            if (ContentType.isImageType(mMimeType)) {
                menu.removeItem(MessageOptionMenu.SAVE_OBJECT);
                menu.removeItem(MessageOptionMenu.VIEW_OBJECT);
            } else {
                menu.add(Menu.NONE, MessageOptionMenu.SAVE_OBJECT, Menu.NONE,
                        getContentSpecificSaveText()).setOnMenuItemClickListener(this);
            }
            // vCard and audio objects also lose the view item, but they keep save.
            if ("text/x-vCard".equalsIgnoreCase(mMimeType)) {
                menu.removeItem(MessageOptionMenu.VIEW_OBJECT);
            } else if (ContentType.isAudioType(mMimeType)) {
                menu.removeItem(MessageOptionMenu.VIEW_OBJECT);
            }
            // Audio objects additionally get "set as ringtone".
            if (mMimeType != null && (ContentType.isAudioType(mMimeType))) {
                menu.add(Menu.NONE, MessageOptionMenu.SAVE_AUDIO_AS_RINGTONE, Menu.NONE,
                        R.string.conversations_strings_action_message_set_as_ringtone_txt)
                        .setOnMenuItemClickListener(this);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // All four items are handled by viewObject, which builds a view intent from
            // mObjectUri; tel links on devices without voice become an SMS.
            case MessageOptionMenu.VIEW_OBJECT:
            case MessageOptionMenu.SEND_EMAIL_TO_ADDRESS:
            case MessageOptionMenu.OPEN_URL:
            case MessageOptionMenu.DIAL_NUMBER:
                viewObject();
                result = true;
                break;
            case MessageOptionMenu.SAVE_OBJECT:
                final AsyncTask saveTask;
                // A vCard is saved on a plain worker thread, so saveTask stays null and the
                // permission step below is skipped.
                if ("text/x-vCard".equalsIgnoreCase(mMimeType)) {
                    new Thread("MessageActionsController_Save_Content") {
                        @Override
                        public void run() {
                            saveVCardContact();
                        }
                    }.start();
                    saveTask = null;
                } else if (mMessage instanceof MmsMessage) {
                    saveTask = new SaveMmsMessageContent(mContext, (MmsMessage) mMessage, mObjectUri,
                            null, mSaveListener);
                } else if (mMessage instanceof JoynMessage) {
                    saveTask = new SaveJoynMessageContent(mContext, (JoynMessage) mMessage,
                            mObjectUri, mSaveListener);
                } else {
                    saveTask = null;
                }

                // Other saves need WRITE_EXTERNAL_STORAGE. Without it, the task runs only if the
                // user grants the request; a denial does nothing.
                if (saveTask != null) {
                    if (PermissionUtils.hasPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        saveTask.execute();
                    } else {
                        PermissionUtils.handleOptionalPermissionRequest(mContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new PermissionUtils.PermissionCallback() {
                                    @Override
                                    public void onPermissionResponse(boolean granted) {
                                        if (granted) {
                                            saveTask.execute();
                                        }
                                    }
                                });
                    }
                }
                // Every handled id returns true, even when no action was taken; unknown ids return
                // false.
                result = true;
                break;
            case MessageOptionMenu.SEND_MESSAGE_TO_NUMBER:
                sendMessageToNumber();
                result = true;
                break;
            case MessageOptionMenu.SAVE_NAME_NUMBER:
            case MessageOptionMenu.SAVE_NAME_EMAIL:
                // Opens contacts to show or create an entry only for tel and mailto objects.
                if (mObjectUri != null && mScheme != null
                        && (mScheme.equals("tel") || mScheme.equals("mailto"))) {
                    performAction(new Intent(
                            ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, mObjectUri));
                }
                result = true;
                break;
            case MessageOptionMenu.SAVE_AUDIO_AS_RINGTONE:
                // Setting a ringtone first needs storage permission and then the separate
                // write-settings permission checked in checkWriteSettingsAndSetAudioRingtone.
                if (PermissionUtils.hasPermission(mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    checkWriteSettingsAndSetAudioRingtone();
                } else {
                    PermissionUtils.handleOptionalPermissionRequest(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            new PermissionUtils.PermissionCallback() {
                                @Override
                                public void onPermissionResponse(boolean granted) {
                                    if (granted) {
                                        checkWriteSettingsAndSetAudioRingtone();
                                    }
                                }
                            });
                }
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    private void checkWriteSettingsAndSetAudioRingtone() {
        if (PermissionUtils.canWriteSystemSettings(mContext)) {
            setAudioAsRingtone();
        } else {
            // Records that the ringtone is still wanted and shows the dialog asking the user to
            // allow writing system settings.
            mSetRingtoneOnPermissionResult = true;
            PermissionUtils.showWriteSettingsInfoDialog((Activity) mContext);
        }
    }

    /**
     * Opens the object with a suitable viewer. Images from the MMS provider or from files go
     * through a media scan first; everything else gets a view intent at once.
     */
    public void viewObject() {
        if (mObjectUri == null) {
            return;
        }
        // On a device without voice, a phone link opens an SMS to that number instead.
        if (mScheme != null && mScheme.equals("tel") && !isVoiceCapable()) {
            sendMessageToNumber();
            return;
        }

        boolean handledByActivity = false;
        // Images stored in the MMS provider, or as files, are scanned first so the review intent
        // can use the scanned URI; ImageMediaScanner starts the intent when the scan completes.
        if (ContentType.isImageType(mMimeType)
                && (Mms.CONTENT_URI.getAuthority().equalsIgnoreCase(mObjectUri.getAuthority())
                || "file".equals(mObjectUri.getScheme())) && canScanImageWithMediaScanner()) {
            Intent intent = new Intent("com.android.camera.action.REVIEW");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ImageMediaScanner viewer = new ImageMediaScanner();
            viewer.mFilename = MediaUtil.getFilePathFromUri(mContext, mObjectUri);
            MediaScannerConnection conn = new MediaScannerConnection(mContext, viewer);
            viewer.mConn = conn;
            viewer.mIntent = intent;
            conn.connect();
        } else {
            //Convert to file uri if that's the chosen method.
            mObjectUri = MediaUtil.checkAndConvertFileUri(mContext, mObjectUri);

            // Only http and https schemes ask IntentFactory for an intent handled by an activity.
            handledByActivity = mScheme != null && mScheme.startsWith("http");
            final Intent viewIntent = IntentFactory.getFactory().getViewActionIntent(mContext,
                    handledByActivity);

            // setDataAndTypeAndNormalize lower-cases the URI scheme and the mime type before the
            // intent is matched.
            viewIntent.setDataAndTypeAndNormalize(mObjectUri, mMimeType);
            // Grants the viewer read access to the content URI.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            performAction(viewIntent);
        }
    }

    private boolean canScanImageWithMediaScanner() {
        // Paths inside the telephony provider are not handed to the media scanner.
        return !MediaUtil.getFilePathFromUri(mContext, mObjectUri).contains(
                "com.android.providers.telephony");
    }

    private static boolean isVoiceCapable() {
        return ProxyManager.ProxyServiceHolder.INSTANCE.getTelephonyManagerProxy()
                .isVoiceCapable();
    }

    private void sendMessageToNumber() {
        if (mObjectUri != null && mScheme != null && mScheme.equals("tel")) {
            // Turns a phone link into an SMS link by replacing the first "tel"; for example,
            // tel:555 becomes sms:555.
            Uri smsUri = Uri.parse(mObjectUri.toString().replaceFirst("tel", "sms"));
            Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
            // Starts in a new task and clears any activities above an existing instance of the
            // target.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            performAction(intent);
        }
    }

    /**
     * Attempts to save the MediaModel to a local file and them starts the ContactsActivity with
     * that file as input.
     */
    public void saveVCardContact() {
        // Only objects whose mime type is text/x-vCard, compared case-insensitively, are passed to
        // VCardUtil.
        if (mObjectUri != null && mMimeType != null && mMimeType.equalsIgnoreCase("text/x-vCard")) {
            VCardUtil.saveContact(mContext, mObjectUri);
        }
    }

    public interface DeleteListener {
        /**
         * Called when a the message content is deleted successfully.
         *
         * @param isEntireConversationDeleted
         */
        public void onContentDeleted(boolean isEntireConversationDeleted);
    }

    public void setContentDeleteLinstener(DeleteListener listener) {
        mDeleteListener = listener;
    }

    /**
     * Media scanner client for viewObject. It scans the image file and then starts the prepared
     * intent with the scanned URI. mFilename, mConn and mIntent must all be set before connect is
     * called.
     */
    final class ImageMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        String mFilename = null;
        MediaScannerConnection mConn = null;
        Intent mIntent = null;

        @Override
        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Callbacks for other paths are ignored. If the scan gives no URI, the original object
            // URI is used instead.
            if (path.equals(mFilename)) {
                mConn.disconnect();
                if (uri != null) {
                    mIntent.setDataAndType(uri, mMimeType);
                } else {
                    mIntent.setDataAndType(mObjectUri, mMimeType);
                }
                mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                performAction(mIntent);
            }
        }
    }

    /**
     * Saves a Joyn file's content on a background thread and reports success or failure to the
     * listener on the UI thread.
     */
    static final class SaveJoynMessageContent extends AsyncTask {
        private final Uri mObjectUri;
        private final Context mContext;
        private final SaveMessageContentListener mListener;
        private final JoynMessage mJoynMessage;
        private File mResultFile;

        /**
         * @param context the context for the asynchronous task.
         * @param joynMessage the joyn message which contains the content.
         * @param objectUri the uri to the saved object.
         * @param listener the listener to respond to the method call.
         */
        SaveJoynMessageContent(Context context, JoynMessage joynMessage, Uri objectUri,
                SaveMessageContentListener listener) {
            mContext = context;
            mJoynMessage = joynMessage;
            mObjectUri = objectUri;
            mListener = listener;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return saveContent();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is null on success or holds the caught exception; a missing result file
            // also counts as a failure.
            Exception exception = (Exception) result;

            if (exception == null && mResultFile != null) {
                mListener.onMessageContentSaved(mResultFile);
            } else {
                mListener.onMessageContentSaveException();
            }
        }

        private Exception saveContent() {
            try {
                // The file name given to saveMedia is the string form of the Joyn message's file
                // URI.
                Uri messageUri = mJoynMessage.getFileUri();
                mResultFile = MediaUtil.saveMedia(mContext, mObjectUri, messageUri.toString(),
                        mJoynMessage.getMimeType());
                return null;
            } catch (IOException e) {
                return e;
            } catch (NullPointerException e) {
                return e;
            }
        }
    }

    /**
     * Ties the delete task to the progress dialog, the toasts, the badge icon and mDeleteListener.
     */
    private final DeleteMessagesTask.DeleteMessagesListener mDeleteMessagesTaskListener =
            new DeleteMessagesTask.DeleteMessagesListener() {

        @Override
        public void preMessagesDelete() {
            showProgressDialog(mContext
                    .getString(R.string.conversations_strings_action_message_deleting_txt));
        }

        @Override
        public void onMessagesDeleted(int count, boolean isContentDeleted) {
            dismissProgressDialog();
            // One deleted message gets the singular toast and several get the plural toast, each
            // with a badge update. A count of 0 shows nothing, but the delete listener is still
            // called.
            if (count == 1) {
                ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                ToastUtil.showShortToastAtTop(mContext,
                        R.string.conversations_strings_action_message_deleted_txt);
            } else if (count > 1) {
                ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                ToastUtil.showShortToastAtTop(mContext,
                        R.string.conversations_strings_action_messages_deleted_txt);
            }
            if (mDeleteListener != null) {
                mDeleteListener.onContentDeleted(isContentDeleted);
            }
        }

        @Override
        public void onMessagesDeleteCancelled() {
            dismissProgressDialog();
        }

        @Override
        public void onMessagesDeleteFailure(Exception exception) {
            LogUtil.log("Failed to delete message").flushAsError(exception);
            dismissProgressDialog();
            ToastUtil.showToast(mContext,
                    R.string.conversations_strings_action_delete_message_failed_txt,
                    Toast.LENGTH_SHORT, 0);
        }
    };

    /**
     * Creates and shows a new dialog only when none is currently visible, so repeated calls do not
     * stack dialogs.
     */
    private synchronized void showProgressDialog(CharSequence message) {
        if (mPd == null || !mPd.isVisible()) {
            mPd = SomcProgressDialog.newInstance(message.toString());
            mPd.show(((Activity) mContext).getFragmentManager(), "dialog");
        }
    }

    public synchronized void dismissProgressDialog() {
        if (mPd != null) {
            // Allows state loss, so dismissing after the activity has saved its state does not
            // throw.
            mPd.dismissAllowingStateLoss();
        }
        // Cleared even when nothing was shown, so the next showProgressDialog creates a fresh
        // dialog.
        mPd = null;
    }
}
