package com.sonyericsson.conversations.ui.controller;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.android.mms.ContentRestrictionException;
import com.android.mms.ExceedMessageSizeException;
import com.android.mms.MmsConfig;
import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.Apis;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.picker.InvitationFragment;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.conversation.action.StartConversationTaskListener;
import com.sonyericsson.conversations.conversation.action.StartGroupChatWithMessageTask;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.draft.SaveDraftTask;
import com.sonyericsson.conversations.memory.LowMemoryListener;
import com.sonyericsson.conversations.memory.LowMemoryManager;
import com.sonyericsson.conversations.messages.JoynMessageSenderTask;
import com.sonyericsson.conversations.messages.MessageSenderListener;
import com.sonyericsson.conversations.messages.MmsSendMessageTask;
import com.sonyericsson.conversations.messages.SmsMessageSenderTask;
import com.sonyericsson.conversations.messages.dialogs.ImMaxSizeDialog;
import com.sonyericsson.conversations.messages.dialogs.ImResizeDialog;
import com.sonyericsson.conversations.messages.dialogs.ImWarnSizeSendDialog;
import com.sonyericsson.conversations.model.ConversationListModel;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.notifications.NotificationUtil;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.restrictions.RestrictionsChecker;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.sms.XmsManager;
import com.sonyericsson.conversations.ui.ActionBarCustomViewManager;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationActivityLaunchHelper;
import com.sonyericsson.conversations.ui.ConversationContactBadge;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListBubbleActivity;
import com.sonyericsson.conversations.ui.ConversationListFragment;
import com.sonyericsson.conversations.ui.ConversationRecipientActionView;
import com.sonyericsson.conversations.ui.DraftPreviewActivity;
import com.sonyericsson.conversations.ui.EditorFragment;
import com.sonyericsson.conversations.ui.EditorFragmentCallback;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.MessageListFragment;
import com.sonyericsson.conversations.ui.MessageListResponsiveLayout;
import com.sonyericsson.conversations.ui.ScheduledMessageSnackbarHelper;
import com.sonyericsson.conversations.ui.SomcProgressDialog;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarFragment;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.sonyericsson.conversations.ui.persist.IntentData;
import com.sonyericsson.conversations.ui.recipientlist.RecipientEditorFragment;
import com.sonyericsson.conversations.ui.util.MediaContentRestrictionException;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.PackageUtil;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.conversations.util.VCardUtil;
import com.sonyericsson.conversations.view.KeepBottomMessageListView;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.directshare.DataUsageStatUpdaterTask;
import com.velnenor.conversations.exception.ResizeException;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.velnenor.conversations.util.ThemeUtils;
import com.velnenor.conversations.util.VCalendarUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.OnComplete1;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.conversation.ImConversationReceptionEventListener;
import com.velnenor.jms.conversation.ImGroupConversationEventListener;
import com.velnenor.jms.conversation.ImGroupParticipantEventListener;
import com.velnenor.jms.environment.ImConnectionStatusListener;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.exception.ImContactNotRcsCapableException;
import com.velnenor.jms.exception.ImMaxAllowedSessionLimitReachedException;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.file.ImFileApi;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImMessageStorageApi;
import com.velnenor.jms.message.ImTextMessage;
import com.velnenor.jms.message.ImUndeliveredMessageEventListener;
import com.velnenor.jms.permission.ImContactPermissionChangeListener;
import com.velnenor.jms.permission.ImPermissionApi;
import com.velnenor.jms.setting.ImSettingApi;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Implements the callbacks of the conversation list, editor, message list and recipient editor
 * fragments, so every fragment event lands here and becomes a fragment, composer or action bar
 * change; it also registers itself with the LowMemoryManager in the constructor so onTrimMemory
 * can store the draft.
 */
public final class ConversationActivityUiController implements LowMemoryListener,
        ConversationListFragment.ConversationEventListener, EditorFragmentCallback,
        MessageListFragment.MessageListFragmentCallback,
        RecipientEditorFragment.RecipientEditorFragmentCallback {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Outcome codes of the recipient check in onClickSendMessage: VALID sends at once, EMPTY shows
     * an information dialog and INVALID asks the user to confirm before sending anyway.
     */
    private static final int RECIPIENTS_VALID = 0;

    private static final int RECIPIENTS_INVALID = 1;

    private static final int RECIPIENTS_EMPTY = 2;

    /**
     * CONV_LIST while the list pane is shown; MSG_LIST_NEW_MSG when onConversationOpen gets thread
     * id -1 with a null IM conversation id, which also shows the recipient editor;
     * MSG_LIST_VIEW_CONV for every other opened conversation.
     */
    public enum UiMode {
        CONV_LIST,
        MSG_LIST_NEW_MSG,
        MSG_LIST_VIEW_CONV
    }

    /**
     * Selects which fragment field and container replaceFragment and removeFragment operate on.
     */
    enum FragmentEnum {
        CONVERSATION_LIST_FRAGMENT, MESSAGE_LIST_FRAGMENT, EDITOR_FRAGMENT,
        ATTACHMENT_BAR_FRAGMENT, RECIPIENT_EDITOR_FRAGMENT
    }

    /**
     * The hosting activity; its fragment manager, views, intent and action bar are used
     * throughout, and it is finished when a launch is refused or a conversation cannot be
     * prepared.
     */
    public final ConversationListActivity mConversationListActivity;

    /**
     * Conversation currently active or about to be active.
     */
    public Composer mComposer;

    /**
     * Written by onConversationOpen and by updateActionBar when the list pane is shown; read by
     * isToFieldFragmentVisible, setupRecipientFragment and updateComposerFromDraftStack to decide
     * whether recipients are edited.
     */
    public UiMode mCurrentUiMode = UiMode.CONV_LIST;

    /**
     * Taken from the activity once in the constructor; all fragment transactions and dialogs of
     * this controller go through it.
     */
    public final FragmentManager mFragmentManager;

    /**
     * Content area where normal conversation list or conversation search list fragment is shown
     */
    public FrameLayout mConvListContentArea;

    /**
     * Content area where the message list, editor and attachment bar fragments are shown.
     */
    public MessageListResponsiveLayout mMsgListContentArea;

    /**
     * The fragment fields stay null until a setXxxVisibility call finds or creates the fragment;
     * removeFragment sets them back to null, so a later show starts from a fresh or re-found
     * instance.
     */
    public MessageListFragment mMsgListFragment = null;

    public ConversationListFragment mConvListFragment = null;

    /**
     * Receives the results of the joyn contact picker requests started in
     * onPickContactsForGroupChat and onAddRecipientForToField.
     */
    public InvitationFragment mInvitationFragment;

    public EditorFragment mEditorFragment = null;

    public AttachmentBarFragment mAttachmentBarFragment = null;

    public RecipientEditorFragment mRecipientEditorFragment = null;

    /**
     * Created lazily by updateActionBar; onAddToContact reads its current custom view to reach the
     * participant drop-down.
     */
    public ActionBarController mActionBarController = null;

    private ActionBarCustomViewManager mCustomViewManager = null;

    /**
     * Each task field keeps the running task so that starting a new one can cancel the previous
     * one first.
     */
    public InitConversationTask mInitConversationTask;

    public LoadNextDraftTask mLoadNextDraftTask;

    public LoadLatestScheduledDraftTask mLoadLatestScheduledDraftTask;

    /**
     * Stores data supplied to the Conversation UI by the Intent that started the Activity.
     */
    public IntentData mIntentData;

    /**
     * Same instance that ApiHolder hands out; used to reuse or create the conversations the
     * composer switches to.
     */
    public ConversationManager mConversationManager;

    /**
     * Bound to the main looper; listener callbacks post through it so the visibility checks and
     * view updates run on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Decides in commitFragmentTransaction whether a plain commit or a state-loss commit is used.
     */
    public boolean mSaveInstanceStateAlreadyCalled = false;

    public boolean mShouldResetToNormalMode;

    /**
     * The IM and XMS listener fields are created lazily on the first connection and kept, so
     * unregisterJoynListeners removes exactly the instances that were registered.
     */
    private ImUndeliveredMessageEventListener mImUndeliveredMessageEventListener;

    private ImConversationEventListener mImConversationEventListener;

    private GroupParticipantEventListener mGroupParticipantEventListener;

    /**
     * True while InitConversationTask runs; onActionBarHomePressed ignores the home button while
     * it is set.
     */
    public boolean mBackDisabled = false;

    /**
     * Set by sendMessage once content is committed to sending, so saveDraft(Composer) and
     * backToConversationList do not store the content being sent; cleared by refreshEditorViews,
     * backToConversationList and LoadLatestScheduledDraftTask.
     */
    public boolean mStopDraftSavingFlag = false;

    /**
     * Set to true by onConversationOpen; refreshEditorViews reopens the composed conversation only
     * when this is set and the recipient editor mode is active.
     */
    public boolean mIsResumed = false;

    /**
     * Set by handleIntent for SEND or SEND_MULTIPLE intents without a shortcut id and restored
     * from saved state; cleared whenever a conversation is opened or the list pane is returned to.
     */
    public boolean mIsInForwardMode = false;

    /**
     * Message uri taken from the "msg_uri" extra of a forward intent; handleNewIntent puts it back
     * into the intent when restoring forward mode.
     */
    public Uri mForwardMsgUri;

    /**
     * True when the hosting activity is a ConversationListBubbleActivity; bubbles hide the back
     * bar and the editor menu and use bubble-specific notification removal.
     */
    public boolean mIsBubble = false;

    /**
     * Uptime in milliseconds of the last accepted send click, used by onClickSendMessage to drop
     * clicks less than 1000 ms apart.
     */
    private volatile long mPreviousSendClickTimestamp = 0;

    public ApiConnectionStatusListener mApiConnectionStatusListener;

    public LoadRecipientsTask mLoadRecipientsTask = null;

    /**
     * True between preMessageSend and the success or failure callback, and reset when the
     * recipient dialogs end without sending.
     */
    public boolean mIsSending;

    /**
     * Message to focus in the list; taken from the intent or the search results and consumed (set
     * to null) by setupMsgListFragment.
     */
    private Uri mFocusMessageUri;

    /**
     * Literal, case-insensitive pattern built from the search string, passed to the message list
     * fragment for highlighting.
     */
    private Pattern mHighlightPattern;

    /**
     * Set when a conversation is opened while search mode is on; the next
     * onCloseSearchModeInConversationList only clears this flag instead of leaving search mode.
     */
    private boolean mOpenConversationInsearchMode = false;

    public boolean mIsInSearchMode;

    /**
     * Search text restored from saved state under "search_string".
     */
    public String mSavedSearchString;

    /**
     * Running size estimate for the ALWAYS_ASK resize option; cleared when it reports and
     * cancelled by cancelEstimateTask.
     */
    private EstimateJoynMediaSizeTask mEstimateJoynMediaSizeTask;

    /**
     * Selected media uris restored from saved state under "ImageUriMap"; InitConversationTask
     * applies them once to the composer and then empties the map.
     */
    private HashMap<Uri, Uri> mSelectedItemsMap;

    /**
     * The only progress dialog instance; showProgressDialog replaces it and dismissProgressDialog
     * dismisses it, both synchronized on this controller.
     */
    private SomcProgressDialog mPd;

    public boolean mIsDefaultSmsApp;

    private ComposerCapabilityChangedListener mComposerCapabilityListener;

    private XmsManager.XmsReceivedListener mXmsReceivedListener;

    /**
     * Restored from and presumably saved under "IsConvListInHistory"; set whenever the list pane
     * is shown from handleNewIntent.
     */
    public boolean mIsConvListVisibleInHistory = false;

    /**
     * Created when a scheduled draft has been saved and dismissed by backToConversationList.
     */
    public ScheduledMessageSnackbarHelper mScheduledMessageSnackbarHelper = null;

    /**
     * Reacts to IM connection status changes: on connection it registers the IM and XMS listeners
     * once and refreshes the displayed conversation, on disconnection or disabling it removes
     * them, and for every status it updates the badge icon.
     */
    public final class ApiConnectionStatusListener implements ImConnectionStatusListener {

        /**
         * Tracks whether the listeners are currently registered, so repeated connected statuses do
         * not register them twice and a disconnection only unregisters what was registered.
         */
        private boolean mIsJoynListenerRegistered = false;

        public ApiConnectionStatusListener() {
        }

        /**
         * Both SERVICE_CONNECTED and IMS_CONNECTED run the registration branch; the RCS check and
         * the capability refresh below run on every connected status, even when the listeners were
         * already registered.
         */
        @Override
        public void onConnectionStatusChange(final ImEnvironmentApi.ConnectionStatus newStatus) {
            if (DEBUG) {
                LogUtil.log("ConnectionStatus: ").add(newStatus).flushAsDebug();
            }
            switch (newStatus) {
                case SERVICE_CONNECTED:
                case IMS_CONNECTED:
                    if (!mIsJoynListenerRegistered) {
                        ImPermissionApi permissionApi = ApiHolder.getApis().getImPermissionApi();
                        if (mComposerCapabilityListener == null) {
                            mComposerCapabilityListener = new ComposerCapabilityChangedListener();
                        }
                        if (mImUndeliveredMessageEventListener == null) {
                            mImUndeliveredMessageEventListener = new UndeliveredMessageEventListener();
                        }
                        if (mImConversationEventListener == null) {
                            mImConversationEventListener = new ImConversationEventListener();
                        }
                        if (mGroupParticipantEventListener == null) {
                            mGroupParticipantEventListener = new GroupParticipantEventListener();
                        }
                        permissionApi.registerContactPermissionChangeListener(
                                mComposerCapabilityListener);
                        ApiHolder.getApis().getImMessageStorageApi().registerMessageEventListener(
                                mImUndeliveredMessageEventListener);
                        ApiHolder.getApis().getImConversationApi().registerConversationEventListener(
                                mImConversationEventListener);
                        ApiHolder.getApis().getImConversationApi().registerConversationEventListener(
                                mGroupParticipantEventListener);
                        if (mXmsReceivedListener == null) {
                            mXmsReceivedListener = new MMSAndSmsReceivedListener();
                        }
                        XmsManager xmsManager = ApiHolder.getApis().getXmsManager();
                        // Added straight to the manager's listener list;
                        // unregisterSendingTechnologyChangeListenersIfTheyExist removes it through
                        // unRegisterXmsReceivedListener.
                        xmsManager.mListeners.add(mXmsReceivedListener);
                        // The composed conversation is read here, so mComposer must already exist
                        // when the first connected status arrives.
                        Conversation composedConversation = mComposer.getConversation();
                        ConversationId composedConvId = composedConversation.getId();
                        ConversationId.Type type = composedConvId.getType();
                        // For a displayed one-to-one joyn conversation the capabilities are
                        // requested again and the message type is recomputed, then the editor
                        // redraws with an unforced subject line.
                        if (type == ConversationId.Type.XMS_AND_JOYN_ONE2ONE_CONVERSATION
                                && isMsgListContentAreaVisible()) {
                            tryToRefreshJoynCapabilities(composedConvId.getImConversationId()
                                    .asOne2OneId());
                            mComposer.updateCapabilities();
                            mComposer.updateMessageType(false);
                            updateEditorFragment();
                        }
                        // For a displayed group conversation the editor is hidden once the
                        // asynchronous loader reports that the user ended that group chat.
                        if (isMsgListContentAreaVisible()
                                && type == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
                            PropertyLoader loader = composedConversation
                                    .groupChatTerminatedByUserAsHeavyProperty().loadWith(
                                            Forklift.getInstance());
                            loader.mOnCompleteImpl = new OnComplete1<Boolean>() {
                                @Override
                                public void onComplete(final Boolean terminatedByUser) {
                                    if (terminatedByUser) {
                                        setEditorFragmentVisibility(false);
                                    }
                                }
                            };
                            loader.start();
                        }
                        mIsJoynListenerRegistered = true;
                    }

                    // When RCS is not yet reported as configured, the connection is taken as proof
                    // that it is, and the composed conversation is rebuilt for RCS.
                    if (!UiConfig.isRcseConfigured()) {
                        updateConversationOnRcsConfigurationChange(true);
                    }

                    ImOne2OneConversationId accept = null;

                    // Capabilities are refreshed only while a conversation is displayed and it is
                    // a one-to-one joyn conversation; every other type leaves accept null and
                    // nothing is requested.
                    ConversationManager convManager = ApiHolder.getApis().getConversationManager();
                    if (convManager.mConversationVisibility) {
                        ConversationId lastOpenedConversationId =
                                convManager.mLastOpenedConversationId;
                        switch (lastOpenedConversationId.getType()) {
                            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                                accept = lastOpenedConversationId.getImConversationId()
                                        .asOne2OneId();
                                break;
                            default:
                                // Nothing to do here
                        }
                    }
                    if (accept != null) {
                        tryToRefreshJoynCapabilities(accept);
                    }
                    break;
                // A disconnection and a disabled service are handled the same way: listeners are
                // removed and, if RCS was configured, the conversation is rebuilt without it.
                case SERVICE_DISCONNECTED:
                    // Fall through intended.
                case SERVICE_DISABLED:
                    if (mIsJoynListenerRegistered) {
                        unregisterJoynListeners();
                        mIsJoynListenerRegistered = false;
                    }

                    if (UiConfig.isRcseConfigured()) {
                        updateConversationOnRcsConfigurationChange(false);
                    }
                    break;
                default:
                    // Nothing to do
                    break;
            }

            // Runs after every status, including ones the switch ignores.
            ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
        }

        /**
         * Stores the new RCS state, clears the whole conversation cache, then converts the
         * composed conversation: with RCS, an XMS conversation with exactly one participant is
         * reused or recreated from its thread and participants; without RCS, a one-to-one joyn
         * conversation is recreated the same way, and a group conversation finishes the activity.
         * When a new conversation results, the composer switches to it and an attached message
         * list reloads; an attached conversation list always reloads.
         */
        private void updateConversationOnRcsConfigurationChange(final boolean isConfigured) {
            ApiHolder.getApis().getSettingsManager().setRcsConfigured(isConfigured);
            ApiHolder.getApis().getConversationManager().mConversationCache.clearAll();
            Conversation conversation = mComposer.getConversation();
            ConversationId cid = conversation.getId();
            Conversation newConversation = null;
            if (isConfigured) {
                // Recreate a one-to-one sms conversation now that RCS is configured
                if (cid.getType() == ConversationId.Type.XMS_CONVERSATION
                        && conversation.getParticipants().size() == 1) {
                    newConversation =
                            mConversationManager.reuseOrCreateConversation(cid.getThreadId(),
                                    conversation.getParticipants());
                    mConversationManager.mLastOpenedConversationId = newConversation.getId();
                }
            } else if (cid.getType() == ConversationId.Type.XMS_AND_JOYN_ONE2ONE_CONVERSATION) {
                // Create new conversation with one-to-one information
                newConversation =
                        mConversationManager.reuseOrCreateConversation(
                                cid.getThreadId(), conversation.getParticipants());
            } else if (cid.getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
                // Leave the activity when a group conversation is shown without RCS
                mConversationListActivity.finish();
            }

            if (newConversation != null) {
                mComposer.setConversation(newConversation);
                mConversationManager.mLastOpenedConversationId = newConversation.getId();
                // The message list is reloaded only when its fragment is attached; otherwise it
                // picks up the new conversation when it is next set up.
                if (mMsgListFragment != null && mMsgListFragment.isAdded()) {
                    refreshMsgList(true, newConversation);
                }
            }
            if (mConvListFragment != null && mConvListFragment.isAdded()) {
                mConvListFragment.checkLoaderTypeAndReloadData();
            }
        }
    }

    /**
     * Handles a capability change of one contact: it acts only when the composed conversation is
     * not a group, has exactly one participant with a valid address, and that address maps to the
     * changed contact id; it then recomputes capabilities, resets the forced sending technology to
     * UNKNOWN, and redraws the editor and action bar if the message pane is shown.
     */
    final class ComposerCapabilityChangedListener implements ImContactPermissionChangeListener {
        @Override
        public void onCapabilityChanged(ImContactId imContactId) {
            Conversation conversation = mComposer.getConversation();
            if (conversation.getId().getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
                // No point in updating capabilities for group conversations.
                return;
            }
            List<Participant> participants = conversation.getParticipants();
            if (participants.size() != 1) {
                return;
            }
            final String number = participants.get(0).getAddress();
            // An invalid address returns early, because asContactId is only called on validated
            // numbers here.
            if (!ParticipantUtils.isValidUriOrNumber(number)) {
                return;
            }
            ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
            ImContactId contactId = contactApi.asContactId(number);

            if (imContactId.equals(contactId)) {
                mComposer.updateCapabilities();
                mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.UNKNOWN);
                // The composer is updated even when no editor is shown; only the view refresh is
                // skipped.
                if (mEditorFragment == null || !isMsgListContentAreaVisible()) {
                    return;
                }
                mConversationListActivity.invalidateOptionsMenu();
                mEditorFragment.updateComposerViews(true);
                updateActionBar();
            }
        }
    }

    /**
     * When undelivered IM messages are reported for the displayed one-to-one conversation, a
     * forced JOYN technology is dropped and capabilities and message type are recomputed, so the
     * editor can fall back to another technology.
     */
    final class UndeliveredMessageEventListener implements ImUndeliveredMessageEventListener {
        @Override
        public void onUndeliveredImUserMessagesDetected(
                final ImOne2OneConversationId imOne2OneConversationId) {
            // The work is posted to the main thread, where the visibility of the message pane and
            // attachment of the message list are checked at run time.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isMsgListContentAreaVisible()
                            || mMsgListFragment == null || !mMsgListFragment.isAdded()) {
                        // Nothing to do
                        return;
                    }
                    ConversationId composerCid = mComposer.getConversation().getId();
                    if (composerCid.getType() == ConversationId.Type.XMS_AND_JOYN_ONE2ONE_CONVERSATION
                            && imOne2OneConversationId
                            .equals(composerCid.getImConversationId().asOne2OneId())) {
                        // Drop a forced joyn sending technology
                        if (mComposer.getForcedSendingTechnology()
                                        == Composer.SendingTechnology.JOYN) {
                            mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.UNKNOWN);
                        }
                        mComposer.updateCapabilities();
                        mComposer.updateMessageType(false);
                        if (mEditorFragment != null) {
                            mConversationListActivity.invalidateOptionsMenu();
                            mEditorFragment.updateComposerViews(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * When an SMS or MMS arrives from the participant of the displayed one-to-one joyn
     * conversation, the sending technology is forced to XMS and the editor redraws; if an IM
     * session is ongoing, its capabilities are refreshed and its delivery timeout timer is expired
     * first.
     */
    final class MMSAndSmsReceivedListener implements XmsManager.XmsReceivedListener {
        @Override
        public void onXmsReceived(final String address) {
            Apis apis = ApiHolder.getApis();
            ConversationManager convManager = apis.getConversationManager();
            // Nothing happens while no conversation is displayed, as tracked by the manager's
            // visibility flag set in onConversationOpen and cleared in backToConversationList.
            if (!convManager.mConversationVisibility) {
                // Do not refresh anything unless the conversation is actually displayed.
                return;
            }
            if (!ParticipantUtils.isValidUriOrNumber(address)) {
                // Do not crash in the call to asContactId() below.
                return;
            }
            ConversationId conversationId = convManager.mLastOpenedConversationId;
            ImOne2OneConversationId accept = null;
            switch (conversationId.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    accept = conversationId.getImConversationId().asOne2OneId();
                    // Returns when the sender's contact id is not the one of the displayed
                    // conversation.
                    if (!accept.equals(apis.getImContactApi().asContactId(address))) {
                        // This sms-received event is about another one-to-one conversation.
                        return;
                    }
                    ImConversationApi conversateApi = apis.getImConversationApi();

                    try {
                        if (conversateApi.hasOngoingConversation(accept)) {
                            tryToRefreshJoynCapabilities(accept);
                            conversateApi.expireDeliveryTimeoutTimer(accept);
                        }
                    } catch (ImServiceException e) {
                        LogUtil.e("Could not determine if there is ongoing conversation", e);
                    }

                    mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.XMS);

                    updateEditorFragmentComposerViews();
                    break;
                default:
                    // Nothing to do, we are not in any one-to-one conversation.
                    return;
            }
        }
    }

    /**
     * Listener for sends started directly from the composer (SMS, MMS, joyn and group chat); it
     * tracks mIsSending and, after success, strips the configured prefix from participants,
     * deletes the sent draft, loads the next draft and refreshes the message list and editor.
     */
    MessageSenderListener mSendMessageListener = new MessageSenderListener() {

        @Override
        public void preMessageSend(final Conversation conversation) {
            mIsSending = true;
        }

        @Override
        public void onMessageSent(final Conversation conversation, final Message sentMessage) {
            // The priority goes back to 1 after each successful send, as it does in
            // cleanupUiResizingMessage.
            mComposer.setMessagePriority(1);
            mIsSending = false;
            final ConversationId conversationId = conversation.getId();
            // With a strict comparison prefix configured, each participant address starting with
            // it is replaced by the rest of the address; with prefix "00" the address "00123"
            // becomes "123", while "123" and null addresses are kept as they are.
            if (!TextUtils.isEmpty(MmsConfig.getStrictPhonenumberComparisonPrefix())) {
                final List<Participant> strippedParticipants = new ArrayList<Participant>();
                for (Participant participant : conversation.getParticipants()) {
                    final String strictPhonenumberComparisonPrefix =
                            MmsConfig.getStrictPhonenumberComparisonPrefix();
                    if (!TextUtils.isEmpty(strictPhonenumberComparisonPrefix)) {
                        final String address = participant.getAddress();
                        if (address != null && address.startsWith(strictPhonenumberComparisonPrefix)) {
                            participant =
                                    new Participant(address.substring(
                                            strictPhonenumberComparisonPrefix.length()));
                        }
                    }
                    strippedParticipants.add(participant);
                }
                conversation.setParticipants(strippedParticipants);
            }
            // The draft to delete is the composer's own draft when it has one, otherwise the
            // latest stored draft of the sent conversation, so sent content does not come back as
            // a draft.
            Draft draft = null;
            DraftsApi draftApi = ApiHolder.getApis().getDraftsManager();
            if (mComposer.getDraft() != null) {
                draft = mComposer.getDraft();
            } else {
                draft = draftApi.getLatestDraft(conversationId);
            }
            if (draft != null) {
                draftApi.deleteDraft(draft.getConversationId());
            }

            // Loads the latest remaining draft of the composed conversation into the composer;
            // this only acts while the editor is attached.
            updateComposerFromDraftStack(-1l, false);
            // When sending produced a different conversation id, the composer switches to it and
            // the message list reloads; for the same id refreshMsgList is called with false, which
            // does nothing.
            if (!conversationId.equals(mComposer.getConversation().getId())) {
                mComposer.setConversation(conversation);
                refreshMsgList(true, conversation);
            } else {
                refreshMsgList(false, conversation);
            }

            // The editor learns the sent message and drops its temporary and resized media caches.
            if (mEditorFragment != null) {
                mEditorFragment.setLastMessage(sentMessage);
                mEditorFragment.deleteTempFileCacheDir();
                mEditorFragment.deleteResizedTempCache();
            }

            // Re-enables draft saving and obsolete-thread deletion and redraws the editor with no
            // error toast.
            refreshEditorViews(true);
        }

        // On failure the composer keeps its content; refreshEditorViews(false) shows the
        // send-failed toast, with a low-storage line when storage is low.
        @Override
        public void onMessagesSendFailure(final Conversation conversation,
                                          final Exception e) {
            LogUtil.log("Sending on Conversation ").add(conversation.getId())
                    .add(" failed!").flushAsError(e);
            mIsSending = false;
            if (DEBUG && e instanceof RuntimeException) {
                ErrorUtil.handleTerminalCheckedException(" Failed to send message ", e);
            }
            refreshEditorViews(false);
        }
    };

    /**
     * Only the failure callback does work: the exception type is tested in order and the first
     * match picks the toast, while any other exception is passed to handleUnsupportedCase.
     */
    private StartConversationTaskListener mStartConversationTaskListener =
            new StartConversationTaskListener() {

        @Override
        public void onStartConversationSuccessful(final ImConversationId imConversationId) {
            // Nothing to do.
        }

        @Override
        public void onPreConversationStart() {
            // Nothing to do.
        }

        @Override
        public void onStartConversationException(final Exception exception) {
            Activity activity = mConversationListActivity;
            if (exception instanceof ImContactNotRcsCapableException) {
                ToastUtil.showLongToastAtTop(activity,
                        R.string.conversations_strings_semc_exception_start_group_not_rcs_capable);
            } else if (exception instanceof ImMaxAllowedSessionLimitReachedException) {
                ToastUtil.showLongToastAtTop(activity,
                        R.string.conversations_strings_semc_exception_start_group_chat_too_many_sessions);
            } else if (exception instanceof ImPermissionDeniedException) {
                ToastUtil.showLongToastAtTop(activity,
                        R.string.conversations_strings_semc_exception_start_group_chat_permission_denied);
            } else if (exception instanceof ImServiceException) {
                ToastUtil.showLongToastAtTop(activity,
                        R.string.conversations_strings_semc_exception_start_group_chat_no_rcs_service);
            } else {
                ErrorUtil.handleUnsupportedCase("Unhandled exception " + exception);
            }
        }
    };

    /**
     * Listener for joyn sends that happen after media resizing; unlike mSendMessageListener it
     * leaves drafts and the editor alone and ignores events for any conversation other than the
     * composed one, apart from logging failures.
     */
    private MessageSenderListener mSendDelayedMessageListener = new MessageSenderListener() {
        @Override
        public void preMessageSend(Conversation conversation) {
            if (!mComposer.getConversation().getId().equals(conversation.getId())) {
                return;
            }
            mIsSending = true;
        }

        @Override
        public void onMessageSent(Conversation conversation, Message sentMessage) {
            if (!mComposer.getConversation().getId().equals(conversation.getId())) {
                return;
            }
            refreshMsgList(false, conversation);
            mIsSending = false;
        }

        @Override
        public void onMessagesSendFailure(Conversation conversation, Exception e) {
            LogUtil.log("Sending on Conversation ").add(conversation.getId())
                    .add(" failed!").flushAsError(e);
            if (!mComposer.getConversation().getId().equals(conversation.getId())) {
                return;
            }
            mIsSending = false;
            if (DEBUG && e instanceof RuntimeException) {
                ErrorUtil.handleTerminalCheckedException(" Failed to send message ", e);
            }
        }
    };

    /**
     * Receives the result of EstimateJoynMediaSizeTask for the ALWAYS_ASK option: an estimate
     * above the limit opens ImResizeDialog with a ResizeDialogListener, anything else is sent
     * unchanged; estimated 12 with limit 10 shows the dialog, 10 with limit 10 sends.
     */
    private EstimateJoynMediaSizeTask.EstimateListener mEstimateListener =
            new EstimateJoynMediaSizeTask.EstimateListener() {

        @Override
        public void onEstimateDone(Conversation conversation, JoynMessage joynMessage,
                long estimatedFileSize, long fileSizeLimit, List<Uri> fileUriList) {
            mEstimateJoynMediaSizeTask = null;
            if (estimatedFileSize > fileSizeLimit) {
                Activity activity = mConversationListActivity;
                // When the activity is finishing, the result is dropped without sending.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ResizeDialogListener listener = new ResizeDialogListener(conversation, joynMessage,
                        fileUriList);
                ImResizeDialog imResizeDialog = ImResizeDialog.newInstance(fileUriList,
                        estimatedFileSize, fileSizeLimit);
                imResizeDialog.mListener = listener;
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.add(imResizeDialog, ImResizeDialog.DIALOG_FRAGMENT_TAG_NAME);
                // A state-loss commit is used because the estimate can finish after the activity
                // saved its state, when a plain commit would throw.
                transaction.commitAllowingStateLoss();
            } else {
                sendJoynMessage(conversation, joynMessage, fileUriList, mSendMessageListener);
            }
        }
    };

    /**
     * Completions of media resizing post to the main thread and send the single resized uri as a
     * joyn message, with a null JoynMessage, through the delayed-send listener; resize errors only
     * show a toast, and media that cannot be resized is sent as it is through the normal listener.
     */
    public ResizeCompletionListener mMediaResizeCompletionListener =
            new ResizeCompletionListener() {
        @Override
        public void onImageResizeCompleted(final Conversation conversation,
                                           final Uri resizedImageUri) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<Uri> resizedImageUriList = new ArrayList<Uri>(1);
                    resizedImageUriList.add(resizedImageUri);
                    sendJoynMessage(conversation, null, resizedImageUriList,
                            mSendDelayedMessageListener);
                }
            });
        }

        @Override
        public void onImageResizeError(final String errorMessage) {
            Activity activity = mConversationListActivity;
            ToastUtil.showLongToastAtTop(activity,
                    activity.getString(R.string.conversations_strings_cannot_compress_image,
                            errorMessage));
        }

        @Override
        public void onVideoResizeError(final Conversation conversation,
                                       final String errorMessage) {
            Activity activity = mConversationListActivity;
            ToastUtil.showLongToastAtTop(activity,
                    activity.getString(R.string.conversations_strings_cannot_compress_video,
                            errorMessage));
        }

        @Override
        public void onVideoResizeCompleted(final Conversation conversation,
                                           final Uri resizedVideoUri) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    List<Uri> resizedVideoUriList = new ArrayList<Uri>(1);
                    resizedVideoUriList.add(resizedVideoUri);
                    sendJoynMessage(conversation, null, resizedVideoUriList,
                            mSendDelayedMessageListener);
                }
            });
        }

        @Override
        public void onNonResizableMediaFound(final Conversation conversation,
                                             final JoynMessage joynMessage,
                                             final List<Uri> fileUriList) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    sendJoynMessage(conversation, joynMessage, fileUriList, mSendMessageListener);
                }
            });
        }
    };

    /**
     * Shows a toast with the message size whenever the encoding enters or leaves type 3: 0 to 3
     * and 3 to 0 both toast, while 3 to 3 or 0 to 1 do not; the toast also needs the notification
     * option enabled and a live fragment manager and activity.
     */
    private Composer.MessageEncodingListener mEncodingListener =
            new Composer.MessageEncodingListener() {
        @Override
        public void onEncodingChanged(final int previousEncodingType, final int newEncodingType,
                final int messageSize) {

            // Encoding type 3 is the special encoding
            boolean enteringSpecialEncodingType = newEncodingType == 3;

            boolean exitingSpecialEncodingType =
                    previousEncodingType == 3 && newEncodingType != 3;

            Activity activity = mConversationListActivity;

            if (MmsConfig.isEncodingChangedNotificationEnabled()
                    && mFragmentManager != null && !mFragmentManager.isDestroyed()
                    && activity != null && !activity.isFinishing()) {

                if (enteringSpecialEncodingType || exitingSpecialEncodingType) {
                    ToastUtil.showLongToastAtTop(activity,
                            activity.getResources().getString(
                                    R.string.conversations_strings_composer_toast_message_size_change,
                                    messageSize));
                }
            }
        }
    };


    /**
     * The activity must already be attached to its fragment manager, which is read once here.
     */
    public ConversationActivityUiController(
            final ConversationListActivity conversationListActivity) {
        mConversationListActivity = conversationListActivity;
        mFragmentManager = mConversationListActivity.getFragmentManager();
        mConversationManager = ApiHolder.getApis().getConversationManager();
        LowMemoryManager lowMemoryManager = ConversationsApp.getLowMemoryManager();
        lowMemoryManager.register(this);
    }

    /**
     * Removes the list, editor, attachment bar, recipient and message list fragments, then
     * dismisses the shared "alert-dialog" dialog and the resize dialog.
     */
    public void removeFragments() {
        setConvListFragmentVisibility(false);
        setEditorFragmentVisibility(false);
        setRecipientFragmentVisibility(false);
        setMsgListFragmentVisibility(false);
        removeDialogFragment();
        removeResizeDialogFragment();
    }

    public static void dismissSaveContactDialog() {
        ConversationContactBadge.dismissSaveToContactDialog();
    }

    /**
     * The "alert-dialog" tag is shared by the max size dialog, the geotag dialog and others, so
     * whichever is currently attached is dismissed.
     */
    private void removeDialogFragment() {
        DialogFragment dialogFragment = (DialogFragment) mConversationListActivity
                .getFragmentManager().findFragmentByTag("alert-dialog");
        if (dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismiss();
        }
    }

    private void removeResizeDialogFragment() {
        ImResizeDialog dialogFragment = (ImResizeDialog) mConversationListActivity
                .getFragmentManager().findFragmentByTag(ImResizeDialog.DIALOG_FRAGMENT_TAG_NAME);
        if (dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Handle intent supplied when the Activity starts.
     *
     * @param savedInstanceState supplied Bundle, if any, when the Activity restarts.
     * @return true if the intent was handled, false otherwise.
     */
    public boolean handleIntent(final Bundle savedInstanceState) {
        // Bubble mode is decided by the activity class alone.
        Intent intent = mConversationListActivity.getIntent();
        String action = intent.getAction();
        mIsBubble = (mConversationListActivity instanceof ConversationListBubbleActivity);

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A share carrying a shortcut id is not treated as a forward.
            if (!intent.hasExtra(Intent.EXTRA_SHORTCUT_ID)) {
                mIsInForwardMode = true;
                mForwardMsgUri = intent.getParcelableExtra("msg_uri");
            }
        }
        // With MMS disabled, SENDTO intents with mms, mmsto or mailto schemes are refused: a toast
        // is shown and the activity finishes.
        if (!checkActivityLaunchAllowed(intent)) {
            ToastUtil.showShortToastAtTop(mConversationListActivity.getApplicationContext(),
                    R.string.conversations_strings_cannot_add_content_txt);
            mConversationListActivity.finish();
            return false;
        }
        // A notification intent that covers exactly one unread thread gets the unread message uri
        // as its data, so IntentData.parse below opens that message.
        if (ConversationActivityLaunchHelper.isNotificationIntent(intent)) {
            int unReadslCount =
                    ConversationActivityLaunchHelper
                            .getUnReadMessagesThreadsFromNotificationIntent(intent);
            if (unReadslCount == 1) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String uriInNotification = extras.getString(
                            NotificationManagerApi.UNREAD_MESSAGE_URI);
                    Uri unreadMessageUri = Uri.parse(uriInNotification);
                    mConversationListActivity.getIntent().setData(unreadMessageUri);
                    String unreadMsgUri = extras
                            .getString(NotificationManagerApi.UNREAD_MESSAGE_URI);
                    unreadMessageUri = Uri.parse(unreadMsgUri);
                    mConversationListActivity.getIntent().setData(unreadMessageUri);
                }
            }
        }

        // Parsed after the data may have been replaced above.
        mIntentData = IntentData.parse(mConversationListActivity,
                                       mConversationListActivity.getIntent(), mIsInForwardMode);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int clearType = bundle.getInt(NotificationManagerApi
                    .ACTION_NOTIFICATION_CLEAR_TYPE_EXTRA, -1);
            // The clear type is an index into NotificationType.values(); the default -1 means no
            // clearing was requested.
            if (clearType >= 0) {
                // Remove all notifications of given type
                ApiHolder.getApis().getNotificationManagerProxy()
                         .removeAllNotificationsOfType(
                                 NotificationManagerApi.NotificationType.values()[clearType]);
                // Clear the extras to prevent the activity re-clearing the notification when
                // orientation changes
                intent.getExtras().clear();
                mConversationListActivity.setIntent(intent);
            }
        }
        Conversation conversation = null;
        // On recreation the conversation id from the intent wins over the one in the saved bundle;
        // when neither exists, conversation stays null and the empty fallback below is used.
        if (savedInstanceState != null) {
            ConversationId conversationId =
                    (ConversationId) intent.getSerializableExtra("conversation_id");
            if (conversationId == null) {
                conversationId =
                        (ConversationId) savedInstanceState.getSerializable("conversation_id");
            } else {
                // Clear the conversation from the intent so it is not taken again
                // on Activity recreate.
                intent.putExtra("conversation_id", (Serializable) null);
                mConversationListActivity.setIntent(intent);
            }
            if (conversationId != null) {
                conversation = mConversationManager.reuseOrCreateConversation(conversationId);
            } else {
                LogUtil.e("conversationId is null.");
            }
        } else {
            // No saved instance state, but maybe provided in intent.
            conversation = mIntentData.conversation;
        }

        // The fallback makes sure the composer always gets a conversation: an empty one with
        // thread -1 and no participants.
        if (conversation == null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())
                    && (mIntentData.sendIntentData == null || TextUtils
                            .isEmpty(mIntentData.sendIntentData.body))) {
                // Nothing to show from the view intent, stay in the conversation list
                intent.setAction(Intent.ACTION_MAIN);
            }
            conversation = mConversationManager.reuseOrCreateConversation(-1, new ArrayList<Participant>());
        }
        List<Participant> participants = conversation.getParticipants();
        // Only groups of two or more participants have the own numbers removed; a one-to-one
        // conversation keeps its participant.
        if (participants != null && participants.size() > 1) {
            removeSelfContactFromGroup(participants);
        }
        mComposer = new Composer(mConversationListActivity, conversation, mEncodingListener);
        mFocusMessageUri = mIntentData.focusMessageUri;
        // The "highlight" extra is quoted, so "a.b" matches only the literal text "a.b", in any
        // letter case.
        String searchString = intent.getStringExtra("highlight");
        if (searchString != null) {
            mHighlightPattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
        }
        return true;
    }

    /**
     * Remove Self Contact from participants in group bases on self sim slot info available
     * from settings
     *
     * @param participantsList list of all participants present in current composed group.
     */
    private void removeSelfContactFromGroup(List<Participant> participantsList) {
        // Both SIM slots' own numbers are compared with every address; the loop runs backwards so
        // removing index i does not shift the entries not yet visited.
        SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
        String simNumberSlot0 = settingsManager.getMyselfSimNumber(0);
        String simNumberSlot1 = settingsManager.getMyselfSimNumber(1);
        for (int i = participantsList.size() - 1; i >= 0; i--) {
            String address = participantsList.get(i).getAddress();
            if (AddressUtil.checkIfMyPhoneNumber(mConversationListActivity, simNumberSlot0,
                    simNumberSlot1, address)) {
                participantsList.remove(i);
            }
        }
    }

    public void handleNewIntent(final Bundle savedInstanceState) {
        // Captured before any branch below can replace the composer.
        ConversationId currentConversationId = mComposer.getConversation().getId();
        boolean showConversationListPane = false;
        Intent intent = mConversationListActivity.getIntent();
        // For a fresh start the launch helper or forward mode decide; for a notification the list
        // is shown unless exactly one thread is unread and the composed conversation has
        // participants.
        if (savedInstanceState == null) {
            showConversationListPane = ConversationActivityLaunchHelper
                .shouldShowConversationListPane(intent) || mIsInForwardMode;

            if (ConversationActivityLaunchHelper.isNotificationIntent(intent)) {
                boolean isNotificationValid = isNotificationValid();
                int unReadslCount =
                        ConversationActivityLaunchHelper
                                .getUnReadMessagesThreadsFromNotificationIntent(intent);

                //Always open convList in case of multiple threads.
                showConversationListPane = unReadslCount != 1 || !isNotificationValid;
                mIsConvListVisibleInHistory = true;
            }
        } else {
            // On recreation the pane, history, search and forward flags come back from the saved
            // bundle.
            showConversationListPane = savedInstanceState.getBoolean("ConvListVisible");
            mIsConvListVisibleInHistory = savedInstanceState.getBoolean("IsConvListInHistory");
            mIsInSearchMode = savedInstanceState.getBoolean("search_mode", false);
            mSavedSearchString = savedInstanceState.getString("search_string", "");
            mIsInForwardMode = savedInstanceState.getBoolean("forward_mode", false);
            if (mIsInForwardMode) {
                // Restoring forward mode data
                mForwardMsgUri = savedInstanceState.getParcelable("forward_mode_uri");
                // The forwarded uri is put back into the intent so IntentData.parse rebuilds the
                // send data, and is also set on that data explicitly.
                intent.putExtra("msg_uri", mForwardMsgUri);
                mIntentData = IntentData.parse(mConversationListActivity, intent, mIsInForwardMode);
                mIntentData.sendIntentData.forwardedMessageUri = mForwardMsgUri;
            }
            setSelectedItemsMap(savedInstanceState);
        }
        if (showConversationListPane) {
            mIsConvListVisibleInHistory = true;
            showConvListContentArea();
            setConvListFragmentVisibility(true);
            showConversationListOverlay();
            updateOptionMenu();
            updateActionBar();
        } else {
            // With the list pane not chosen, the conversation already in the composer is opened.
            onConversationOpen(currentConversationId);
        }
    }

    //This method check whether its safe or not, prior to opening conversation from notification.
    private boolean isNotificationValid() {
        // Returns true only for a conversation with at least one participant; the empty fallback
        // conversation from handleIntent fails this check.
        Conversation conversation = mComposer.getConversation();
        if (conversation == null) {
            return false;
        }
        List<Participant> participants = conversation.getParticipants();
        return participants != null && !participants.isEmpty();
    }

    private void setSelectedItemsMap(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Restoring Media Items Map
        mSelectedItemsMap =
                (HashMap<Uri, Uri>) savedInstanceState.getSerializable("ImageUriMap");
    }

    /**
     * A list fragment already in the container, for example after recreation, is reused; a new one
     * is created only when showing and none exists, and hiding removes it and clears the field.
     */
    private void setConvListFragmentVisibility(final boolean visible) {
        if (mConvListFragment == null) {
            mConvListFragment =
                (ConversationListFragment) mFragmentManager
                        .findFragmentById(R.id.conversation_list_container);
        }
        if (visible) {
            if (mConvListFragment == null) {
                mConvListFragment = ConversationListFragment.newInstance();
            }
            replaceFragment(FragmentEnum.CONVERSATION_LIST_FRAGMENT);
        } else {
            removeFragment(FragmentEnum.CONVERSATION_LIST_FRAGMENT);
        }
    }

    /**
     * Besides the fragment, toggles the recipient container and gives the fragment container the
     * action bar background of the themed context; when either view is absent from the layout,
     * only the fragment changes.
     */
    private void setRecipientFragmentVisibility(boolean visible) {
        if (visible) {
            if (mRecipientEditorFragment == null) {
                mRecipientEditorFragment = new RecipientEditorFragment();
                mRecipientEditorFragment.mCallback = this;
            }
            replaceFragment(FragmentEnum.RECIPIENT_EDITOR_FRAGMENT);
        } else {
            removeFragment(FragmentEnum.RECIPIENT_EDITOR_FRAGMENT);
        }

        View recipientContainer =
                mConversationListActivity.findViewById(R.id.recipient_editor_container);
        View recipientFragmentcontainer =
                mConversationListActivity.findViewById(R.id.recipient_fragment_container);

        if (recipientContainer != null && recipientFragmentcontainer != null) {
            Context themedContext = mConversationListActivity.getActionBar().getThemedContext();
            recipientFragmentcontainer.setBackground(
                    ThemeUtils.getActionBarBackground(themedContext));
            recipientContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While the list pane is visible, the first-experience setup is launched if needed; otherwise
     * the app offers to become the default.
     */
    public void showConversationListOverlay() {
        if (isConvListContentAreaVisible() && !showFirstExperienceActivity()) {
            PackageUtil.setAsDefaultIfNeeded(mConversationListActivity);
        }
    }

    /**
     * Launches the joyn first-experience activity only when RCS is configured, the branding policy
     * enables the setup wizard and the welcome screen was not shown yet; returns true when it
     * launched it.
     */
    private boolean showFirstExperienceActivity() {
        final Activity activity = mConversationListActivity;
        if (UiConfig.isRcseConfigured() && UiConfig.getBrandingPolicy().isSetupWizardEnabled()
                && !ApiHolder.getApis().getSettingsManager().isJoynWelcomeScreenDisplayed()) {
            IntentFactory.getFactory();
            Intent firstExperienceSetup = IntentFactory.getJoynFirstExperienceIntent(activity);
            activity.startActivityForResult(firstExperienceSetup, 4919);
            return true;
        }
        return false;
    }

    public void setMessageSchedulerView(boolean visible) {
        if (mEditorFragment != null) {
            mEditorFragment.setMessageSchedulerVisibility(visible);
        }
    }

    /**
     * Commit fragment transaction if state is not saved already otherwise commit allowing state
     * loss
     *
     * @param transaction Transaction to commit.
     */
    private void commitFragmentTransaction(FragmentTransaction transaction) {
        // A plain commit after the activity saved its state throws, so the state-loss variant is
        // used once the flag is set.
        if (!mSaveInstanceStateAlreadyCalled) {
            transaction.commit();
        } else {
            if (DEBUG) {
                LogUtil.d("Commiting transaction with allow state loss!");
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds the chosen fragment only when an instance exists and is not yet added (for the list,
     * not yet visible), so repeated calls are harmless; the tags let the visibility setters find
     * the editor and attachment bar again after recreation.
     */
    private void replaceFragment(final FragmentEnum fragmentNr) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        switch (fragmentNr) {
            case CONVERSATION_LIST_FRAGMENT:
                if (mConvListFragment != null && !mConvListFragment.isVisible()) {
                    transaction.replace(R.id.conversation_list_container, mConvListFragment);
                    commitFragmentTransaction(transaction);
                }
                break;
            case MESSAGE_LIST_FRAGMENT:
                if (mMsgListFragment != null && !mMsgListFragment.isAdded()) {
                    transaction.replace(R.id.message_list_fragment_container, mMsgListFragment);
                    commitFragmentTransaction(transaction);
                }
                break;
            case EDITOR_FRAGMENT:
                if (mEditorFragment != null && !mEditorFragment.isAdded()) {
                    transaction.replace(R.id.editor_fragment_container, mEditorFragment,
                            "bottom_fragment_editor");
                    commitFragmentTransaction(transaction);
                }
                break;
            case ATTACHMENT_BAR_FRAGMENT:
                if (mAttachmentBarFragment != null && !mAttachmentBarFragment.isAdded()) {
                    transaction.replace(R.id.attachment_bar_fragment_container,
                            mAttachmentBarFragment, "attachment_bar");
                    commitFragmentTransaction(transaction);
                }
                break;
            case RECIPIENT_EDITOR_FRAGMENT:
                if (mRecipientEditorFragment != null && !mRecipientEditorFragment.isAdded()) {
                    transaction.replace(R.id.recipient_fragment_container, mRecipientEditorFragment,
                            "recipients_picker");
                    commitFragmentTransaction(transaction);
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    /**
     * Removes the chosen fragment and runs pending transactions at once, so the removal is
     * complete before the field is cleared and the callbacks detached; the next show then finds or
     * creates a new instance.
     */
    private void removeFragment(final FragmentEnum fragmentNr) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        switch (fragmentNr) {
            case CONVERSATION_LIST_FRAGMENT:
                if (mConvListFragment != null && mConvListFragment.isAdded()) {
                    transaction.remove(mConvListFragment);
                    commitFragmentTransaction(transaction);
                    mFragmentManager.executePendingTransactions();
                    mConvListFragment = null;
                }
                break;
            case MESSAGE_LIST_FRAGMENT:
                if (mMsgListFragment != null && mMsgListFragment.isAdded()) {
                    transaction.remove(mMsgListFragment);
                    commitFragmentTransaction(transaction);
                    mFragmentManager.executePendingTransactions();
                    mMsgListFragment = null;
                }
                break;
            case EDITOR_FRAGMENT:
                if (mEditorFragment != null && mEditorFragment.isAdded()) {
                    transaction.remove(mEditorFragment);
                    commitFragmentTransaction(transaction);
                    mFragmentManager.executePendingTransactions();
                    mEditorFragment.mCallback = null;
                    mEditorFragment = null;
                }
                break;
            case ATTACHMENT_BAR_FRAGMENT:
                if (mAttachmentBarFragment != null && mAttachmentBarFragment.isAdded()) {
                    transaction.remove(mAttachmentBarFragment);
                    commitFragmentTransaction(transaction);
                    mFragmentManager.executePendingTransactions();
                    mAttachmentBarFragment = null;
                }
                break;
            case RECIPIENT_EDITOR_FRAGMENT:
                if (mRecipientEditorFragment != null) {
                    transaction.remove(mRecipientEditorFragment);
                    commitFragmentTransaction(transaction);
                    mFragmentManager.executePendingTransactions();
                    mRecipientEditorFragment.mCallback = null;
                    mRecipientEditorFragment = null;
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    /**
     * Removes each listener that was ever created; the instances are kept, so a later connection
     * registers the same objects again.
     */
    public void unregisterJoynListeners() {
        ImPermissionApi permissionApi = ApiHolder.getApis().getImPermissionApi();

        if (mComposerCapabilityListener != null) {
            permissionApi.unregisterContactPermissionChangeListener(mComposerCapabilityListener);
        }

        if (mImUndeliveredMessageEventListener != null) {
            ApiHolder.getApis().getImMessageStorageApi().unregisterMessageEventListener(
                    mImUndeliveredMessageEventListener);
        }

        if (mImConversationEventListener != null) {
            ApiHolder.getApis().getImConversationApi().unregisterConversationEventListener(
                    mImConversationEventListener);
        }

        if (mGroupParticipantEventListener != null) {
            ApiHolder.getApis().getImConversationApi().unregisterConversationEventListener(
                    mGroupParticipantEventListener);
        }
        unregisterSendingTechnologyChangeListenersIfTheyExist();
    }

    private void unregisterSendingTechnologyChangeListenersIfTheyExist() {
        if (mXmsReceivedListener != null) {
            ApiHolder.getApis().getXmsManager().unRegisterXmsReceivedListener(mXmsReceivedListener);
        }
    }

    /**
     * A newly created list fragment gets the focus uri and the composed conversation through its
     * arguments, an existing one gets the focus through a setter; the highlight pattern is applied
     * in both cases.
     */
    private void setMsgListFragmentVisibility(boolean visible) {
        if (mMsgListFragment == null) {
            mMsgListFragment =
                    (MessageListFragment) mFragmentManager.findFragmentById(
                            R.id.message_list_fragment_container);
        }
        if (visible) {
            if (mMsgListFragment == null) {
                mMsgListFragment = new MessageListFragment();
                Bundle bundle = new Bundle();
                if (mFocusMessageUri != null) {
                    bundle.putString("focusmessageuri", mFocusMessageUri.toString());
                }
                bundle.putSerializable("conversation", mComposer.getConversation());
                mMsgListFragment.setArguments(bundle);
                mMsgListFragment.mCallback = this;
            } else {
                mMsgListFragment.setFocusedMessage(mFocusMessageUri);
            }
            mMsgListFragment.mHighlightPattern = mHighlightPattern;
            replaceFragment(FragmentEnum.MESSAGE_LIST_FRAGMENT);
        } else {
            removeFragment(FragmentEnum.MESSAGE_LIST_FRAGMENT);
        }
    }

    /**
     * Cancels with interruption and forgets the task, so a late result cannot reach
     * mEstimateListener's dialog path.
     */
    public void cancelEstimateTask() {
        if (mEstimateJoynMediaSizeTask != null) {
            mEstimateJoynMediaSizeTask.cancel(true);
            mEstimateJoynMediaSizeTask = null;
        }
    }

    @Override
    public void onWriteNewMessage() {
        onConversationOpen(GenericConversationId.fromThreadIdAndImConversationId(-1,
                GenericConversationId.IM_CONVERSATION_ID_NONE));
    }

    /**
     * Opening sequence: reset scheduler and forward state, pick the UI mode, mark the conversation
     * as last opened and visible, take focus and highlight from search, accept a pending IM
     * session, set up the mute bar, clear notifications, replace the composer when needed, switch
     * panes and set up fragments and action bar, then refresh capabilities by conversation type.
     */
    @Override
    public void onConversationOpen(final ConversationId conversationId) {
        setMessageSchedulerView(false);
        mConversationListActivity.getActionBar().setDisplayShowCustomEnabled(true);
        mIsInForwardMode = false;
        mForwardMsgUri = null;
        if (conversationId.getThreadId() == -1 && conversationId.getImConversationId() == null) {
            mCurrentUiMode = UiMode.MSG_LIST_NEW_MSG;
        } else {
            mCurrentUiMode = UiMode.MSG_LIST_VIEW_CONV;
            // A real conversation never shows the recipient editor.
            setRecipientFragmentVisibility(false);
        }
        ConversationManager convManager = ApiHolder.getApis().getConversationManager();
        convManager.mLastOpenedConversationId = conversationId;
        convManager.mConversationVisibility = true;
        // When opened from search results, the focused message and a trimmed literal pattern come
        // from the search; "  hi " highlights "hi".
        if (mConvListFragment != null && mConvListFragment.isUsingSearchAdapter()) {
            mFocusMessageUri = mConvListFragment.mFocusedMessageUri;
            if (!getSearchString().isEmpty()) {
                mHighlightPattern = Pattern.compile(Pattern.quote(getSearchString().trim()),
                        Pattern.CASE_INSENSITIVE);
            }
        }
        mIsResumed = true;
        switch (conversationId.getType()) {
            case JOYN_GROUP_CONVERSATION:
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                checkAndAcceptSessionOnConversationOpen(conversationId.getImConversationId());
                break;
            default:
                break;
        }
        setupMuteNotificationBar(conversationId);
        // Bubble notifications are removed when running as a bubble or when bubbles are allowed
        // for the conversation; otherwise the normal ones are.
        if (!mIsBubble
                && !NotificationUtil.isBubblesAllowed(mConversationListActivity, conversationId)) {
            ApiHolder.getApis().getNotificationManagerProxy()
                    .removeNotificationsForConversation(conversationId.getKey());
        } else {
            ApiHolder.getApis().getNotificationManagerProxy()
                    .removeNotificationsForBubbleConversation(conversationId.getKey());
        }
        MessageStatusController.clearMessageStatusCache();
        long threadId = conversationId.getThreadId();
        // Remembered so that closing search because of this opening keeps search mode.
        if (mIsInSearchMode) {
            mOpenConversationInsearchMode = true;
        }
        // A new composer is built when the thread differs, and always for thread -1; a null
        // conversation aborts after the mode and notification changes above have already been
        // applied.
        if (threadId != mComposer.getConversation().getId().getThreadId() || threadId == -1) {
            Conversation conversation = mConversationManager.reuseOrCreateConversation(conversationId);
            if (conversation == null) {
                return;
            }
            mComposer = new Composer(mConversationListActivity, conversation, mEncodingListener);
        }
        // The search view is collapsed before the message pane replaces the list.
        if (isSearchBoxVisible()) {
            mConvListFragment.hideSearchView();
        }
        showMsgListContentArea();
        updateOptionMenu();
        setupFragments();
        updateActionBar();
        if (mIsBubble) {
            mActionBarController.hideActionBackPressBar();
        }
        switch (conversationId.getType()) {
            case JOYN_GROUP_CONVERSATION:
            case XMS_CONVERSATION:
            case NO_CONVERSATION:
                break;
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                tryToRefreshJoynCapabilities(conversationId.getImConversationId().asOne2OneId());
                // With RCS configured but the service not connected, any forced sending technology
                // is reset to UNKNOWN.
                if (UiConfig.isRcseConfigured()
                        && ApiHolder.getApis().getImEnvironmentApi().getConnectionStatus()
                        != ImEnvironmentApi.ConnectionStatus.SERVICE_CONNECTED) {
                    mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.UNKNOWN);
                }
                break;
            default:
                ErrorUtil.handleUnsupportedCase("Unsupported conversation type "
                        + conversationId.getType());
                break;
        }
        mComposer.updateCapabilities();
        // The keyguard-dismissing flag is added on every opening.
        mConversationListActivity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onRecipientsUpdated(List<RecipientEntry> recipientEntrys) {
        int length = recipientEntrys.size();
        List<Participant> mChips = new ArrayList<Participant>(length);
        List<String> numbers = new ArrayList<String>(length);
        for (RecipientEntry entry : recipientEntrys) {
            String recipient = entry.mDestination;
            mChips.add(new Participant(recipient));
            numbers.add(recipient);
        }
        if (mComposer == null || !haveParticipantsChanged(numbers)) {
            return;
        }
        boolean hadParticipantsBeforeUpdate = mComposer.getConversation().hasParticipants();
        boolean hasParticipants = !mChips.isEmpty();
        // Participants are only written when there were some before or there are some now; going
        // from 0 to 0 writes nothing, from 1 to 0 writes an empty list.
        if (hadParticipantsBeforeUpdate || hasParticipants) {
            mComposer.setParticipants(mChips);
        }
        mConversationListActivity.invalidateOptionsMenu();
        // Without an editor only the menu is refreshed; capabilities and permission requests are
        // skipped.
        if (mEditorFragment == null) {
            return;
        }
        mComposer.updateCapabilities();
        mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.UNKNOWN);
        if (mEditorFragment.isAdded() && mConvListFragment != null) {
            mEditorFragment.setMenu(true);
        }
        if (isMsgListContentAreaVisible()) {
            mEditorFragment.updateComposerViews(true);
            // Focus moves to the text body only when the first chip is added, going from no
            // participants to exactly one.
            if (!hadParticipantsBeforeUpdate && mChips.size() == 1) {
                // This was the first participant added, let's focus the text entry
                if (mEditorFragment.mBodyInput != null
                        && mEditorFragment.getActivity().getCurrentFocus()
                        != mEditorFragment.mBodyInput) {
                    mEditorFragment.mBodyInput.requestFocus();
                }
            }
        }

        ImPermissionApi permissionApi = ApiHolder.getApis().getImPermissionApi();
        if (permissionApi == null) {
            return;
        }
        ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
        for (Participant participant : mChips) {
            String number = participant.getAddress();
            if (ParticipantUtils.isValidUriOrNumber(number)) {
                ImContactId contactId = contactApi.asContactId(number);
                permissionApi.tryToRequestUpdatedPermissions(contactId);
            }
        }
    }

    @Override
    public void onRemoveSubject() {
        if (mEditorFragment != null) {
            mEditorFragment.onRemoveSubject();
        }
    }

    @Override
    public void onSetSmsSendingTechnology() {
        if (mEditorFragment != null) {
            mEditorFragment.onSetSmsSendingTechnology();
        }
    }

    @Override
    public void onSetJoynSendingTechnology() {
        if (mEditorFragment != null) {
            mEditorFragment.onSetJoynSendingTechnology();
        }
    }

    @Override
    public boolean isSubjectViewVisible() {
        // Reads the editor's subject field directly, so the editor must have created its views.
        return mEditorFragment != null
                && (mEditorFragment.mSubjectInput.getVisibility() == View.VISIBLE);
    }

    /**
     * Counts as changed when the sizes differ or an old address is missing from the new list,
     * regardless of order: old [A, B] against new [B, A] is unchanged, old [A, B] against new [A,
     * A] is changed, old [A, A] against new [A, B] is unchanged.
     */
    private boolean haveParticipantsChanged(final List<String> numbers) {
        List<Participant> oldParticipants = mComposer.getParticipants();
        if (numbers.size() != oldParticipants.size()) {
            return true;
        }
        for (Participant oldParticipant : oldParticipants) {
            if (!numbers.contains(oldParticipant.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStartDeleteConversations() {
        hideInputMethod(true);
    }

    @Override
    public void onFinishDeleteConversationsActionMode() {
        updateActionBar();
    }

    @Override
    public void onLastXmsInConversationDeleted(ConversationId conversationId) {
        ConversationId newConversationId = GenericConversationId.fromThreadIdAndImConversationId(-1,
                mComposer.getConversation().getId().getImConversationId());

        mConversationManager.removeConversationFromCache(conversationId);
        List<Participant> participants = mComposer.getConversation().getParticipants();
        Conversation newConversation =
                mConversationManager.mConversationCache.get(newConversationId.getKey());
        if (newConversation == null) {
            newConversation = mConversationManager.createNewCachedConversation(
                    newConversationId.getThreadId(), newConversationId.getImConversationId(),
                    participants);
        }
        mComposer.setConversation(newConversation);
        // Stays dirty only when the composer has content, so an empty composer is not saved as a
        // draft.
        mComposer.setDirty(!mComposer.isEmpty());
        // Assumes the message list fragment exists, as it does while messages are being deleted
        // from it.
        mMsgListFragment.update(newConversation, false);
    }

    @Override
    public void onAllMessagesDeleted() {
        if (mConvListFragment != null) {
            mConvListFragment.asyncDeleteObsoleteThreads();
        }

        if (mComposer != null && mMsgListFragment != null && mMsgListFragment.isAdded()) {
            // Keep the participants of the old conversation.
            List<Participant> participants = mComposer.getParticipants();
            mComposer.resetConversation();
            mComposer.getConversation().setParticipants(participants);
            mComposer.setDirty(false);
        }
    }

    /**
     * Only list views of type KeepBottomMessageListView support search mode; others are left
     * unchanged.
     */
    private void setSearchMode(final boolean enabled) {
        if (mMsgListFragment != null && mMsgListFragment.getListView() != null) {
            if (mMsgListFragment.getListView() instanceof KeepBottomMessageListView) {
                ((KeepBottomMessageListView) mMsgListFragment.getListView())
                        .setSearchMode(enabled);
            }
        }
    }

    @Override
    public void onStartDeleteSeveralMessages() {
        hideInputMethod(true);
        setEditorFragmentVisibility(false);
    }

    @Override
    public void onSearchViewExpand() {
        if (mConvListFragment != null) {
            mConvListFragment.mIsMenuVisible = false;
        }
        mConversationListActivity.invalidateOptionsMenu();
    }

    @Override
    public void onOpenSearchMode(final String searchQuery) {
        // Dereferences the list fragment, so search can only be opened while it exists.
        mIsInSearchMode = true;
        mConvListFragment.changeToSearchMode(searchQuery);
        setSearchMode(true);
    }

    @Override
    public void onCloseSearchModeInConversationList() {
        // When the conversation was opened from search, only the flag is consumed, so search mode
        // and its highlight survive; otherwise highlight and focus are cleared, the loader returns
        // to normal mode, the normal click listener is restored and the list reloads.
        if (!mOpenConversationInsearchMode) {
            mIsInSearchMode = false;
            mHighlightPattern = null;
            mFocusMessageUri = null;
            if (mMsgListFragment != null) {
                mMsgListFragment.mHighlightPattern = null;
                mMsgListFragment.setFocusedMessage(null);
            }
            if (mConvListFragment != null) {
                ConversationListModel model = mConvListFragment.mConversationListModel;
                if (model.mLoader != null) {
                    model.mLoader.mLoaderMode =
                            ConversationListModel.ConversationListFragmentLoader.LoaderMode.NORMAL_MODE;
                }
                mConvListFragment.mConversationsList.setOnItemClickListener(
                        mConvListFragment.mNormalModeItemClickListener);
                mConvListFragment.mConversationsList.setOnScrollListener(null);
                mConvListFragment.mConversationListModel.forceLoad();
            }
        } else {
            mOpenConversationInsearchMode = false;
        }

        // The list menu is shown again in both branches.
        if (mConvListFragment != null) {
            mConvListFragment.mIsMenuVisible = true;
        }
    }

    @Override
    public void onPickContactsForGroupChat() {
        IntentFactory.getFactory();
        Intent contactPicker = IntentFactory.getJoynContactPicker(mConversationListActivity);
        mInvitationFragment.startActivityForResult(contactPicker, 132);
    }

    @Override
    public void onFinishDeleteMessagesActionMode() {
        setupEditorFragment();
        updateActionBar();
    }

    @Override
    public void onClickPreBtn() {
        Intent intent = new Intent(mConversationListActivity, DraftPreviewActivity.class);
        intent.putExtra("draft", mComposer.getDraftFromContent());
        mEditorFragment.startActivity(intent);
    }

    @Override
    public void requestEditorFocus() {
        // Scroll the message list to its end
        if (mMsgListFragment != null && mMsgListFragment.isListViewAvailable()) {
            ListView listView = mMsgListFragment.getListView();
            int count = mMsgListFragment.mMessageListAdapter.getCount();
            listView.setSelection(count);
            listView.setSelectionFromTop(count, 0);
        }
    }

    @Override
    public void onAddRecipientForToField(Intent intent, int requestCode) {
        // 132 and 133 are the joyn group participant picker requests, 104 the contact picker
        if (requestCode == 132 || requestCode == 133) {
            // The contact picker is started only while the recipient editor is attached; a missing
            // contacts app is only logged.
            mInvitationFragment.startActivityForResult(intent, requestCode);
        } else if (requestCode == 104) {
            if (mRecipientEditorFragment == null || !mRecipientEditorFragment.isAdded()) {
                return;
            }
            try {
                mConversationListActivity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                LogUtil.w("Could not add recipient. Contacts is not installed.");
            }
        }
    }

    @Override
    public void onAddToContact() {
        List<Participant> participantList = mComposer.getConversation().getParticipants();
        if (participantList.size() > 1) {
            if (mActionBarController.mCurrentCustomView instanceof ConversationRecipientActionView) {
                ConversationRecipientActionView v =
                        (ConversationRecipientActionView) mActionBarController.mCurrentCustomView;
                if (v.mParticipantList.size() > 1) {
                    //Launch-contact drop-down
                    v.mContactDropdownPopup.show();
                }
            }
        } else {
            // Launch Add Contact activity with the Recipient's address
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                    participantList.get(0).getAddress());
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            mConversationListActivity.startActivity(intent);
        }
    }

    @Override
    public void onEditorFragmentAttached() {
        if (mEditorFragment != null) {
            if (mIntentData != null) {
                initConversation(mIntentData.sendIntentData);
                mIntentData = null;
            } else {
                initConversation(null);
            }
        }
    }

    @Override
    public void onPileViewContentDeleted() {
        // When removing content left the composer empty, the next draft is loaded.
        loadNextDraftIfComposerEmpty();
        if (mEditorFragment != null) {
            mEditorFragment.updateComposerViews(true);
        }
    }

    @Override
    public void onWallpaperSelected(final Uri wallpaperUri) {
        // The id and context are read on the calling thread so the background thread does not
        // touch mComposer; the wallpaper is stored off the UI thread.
        final ConversationId conversationId = mComposer.getConversation().getId();
        final ConversationWallpaperManager wallpaperManager =
                ConversationWallpaperManager.getInstance();
        final Context context = mConversationListActivity.getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                wallpaperManager.setWallpaper(context, wallpaperUri, conversationId);
            }
        }).start();
    }

    @Override
    public void onConvertToMessageType(final int messageType) {
        if (mComposer != null) {
            // Type 0 first deletes all media from the composer; every type is then forced, the
            // next draft is loaded when the composer ended up empty, and the editor redraws on the
            // main thread.
            if (messageType == 0) {
                mComposer.deleteAllMediaWithRefresh();
            }
            mComposer.forceMessageType(messageType);
            loadNextDraftIfComposerEmpty();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEditorFragment == null || !isMsgListContentAreaVisible()) {
                        return;
                    }
                    mConversationListActivity.invalidateOptionsMenu();
                    mEditorFragment.updateComposerViews(true);
                }
            });
        }
    }

    @Override
    public void onMsgListLoadFinished() {
        // Links the editor's send animation to the list adapter and gives the editor the last
        // message, but only while both fragments are visible.
        if (mMsgListFragment != null && mMsgListFragment.isVisible()
                && mEditorFragment != null && mEditorFragment.isVisible()) {
            mMsgListFragment.mMessageListAdapter.mEditorAnimator = mEditorFragment.mSendAnimation;
            mEditorFragment.setLastMessage(mMsgListFragment.mLastMessage);
        }
    }

    @Override
    public void onMuteGroupConversation() {
        // The mute bar appears at once and the list reloads so its muted state updates.
        ConversationId conversationId = mComposer.getConversation().getId();
        ApiHolder.getApis().getConversationManager().setConversationIsMuted(conversationId, true);
        setMuteNotificationBarVisibility(true);
        // Trigger mutelist update after delete notification bar.
        if (mConvListFragment != null) {
            mConvListFragment.reload();
        }
    }

    @Override
    public void onClickSendMessage(final int subId) {
        // Clicks less than 1000 ms after the last accepted one are dropped without updating the
        // timestamp: with the last at 5000, a click at 5600 is ignored and one at 6000 is
        // accepted.
        long clickTimestamp = SystemClock.uptimeMillis();
        boolean ignoreClick = false;
        // only one send allowed in a second
        if ((SystemClock.uptimeMillis() - mPreviousSendClickTimestamp) < 1000) {
            ignoreClick = true;
        }

        if (ignoreClick) {
            return;
        }
        mPreviousSendClickTimestamp = clickTimestamp;

        // Reset intent
        mConversationListActivity.setIntent(new Intent());

        boolean contentOk = true;

        // With subjects enabled, an empty composer is rejected here with a toast; otherwise
        // sendMessage performs its own empty check.
        if (mComposer == null) {
            contentOk = false;
        } else if (MmsConfig.getMmsSubjectEnabled() && mComposer.isEmpty()) {

            contentOk = false;
            ToastUtil.showShortToastAtTop(mConversationListActivity,
                    R.string.conversation_strings_cannot_send_empty_message_txt);
        } else {
            String text = mComposer.getText();
            ConversationId.Type type = mComposer.getConversation().getId().getType();
            // The text limit depends on the technology being composed: IM limits by conversation
            // type, XMS limits otherwise.
            RestrictionsChecker.ContentStatus contentStatus = mComposer.isComposingImMessage()
                    ? RestrictionsChecker.isImTextTooLong(text, type)
                    : RestrictionsChecker.isXmsTextTooLong(text);
            if (contentStatus != RestrictionsChecker.ContentStatus.OK) {
                switch (contentStatus) {
                    case TEXT_TOO_LONG:
                        ToastUtil.showShortToastAtTop(mConversationListActivity,
                                R.string.conversations_strings_text_length_limit_reached_txt);
                        break;

                    default:
                        ErrorUtil.handleUnsupportedCase("Unexpected text restriction, refusing to send.");
                        break;
                }
                contentOk = false;
            }
        }
        if (!contentOk) {
            return;
        }

        // Outside the new-message mode the recipients are fixed and the message goes out directly;
        // inside it the recipient editor entries are checked first.
        if (!isToFieldFragmentVisible()) {
            sendMessage(subId);
            setSearchMode(false);
        } else {
            int invalidRecipients = RECIPIENTS_VALID;
            // With no attached recipient editor the recipients count as valid.
            if (mRecipientEditorFragment != null && mRecipientEditorFragment.isAdded()) {
                List<RecipientEntry> recipientEntrys =
                        mRecipientEditorFragment.getAllInputRecipient();

                if (recipientEntrys.isEmpty()) {
                    invalidRecipients = RECIPIENTS_EMPTY;
                } else if (!RecipientEditorFragment.getInvalidRecipients().isEmpty()) {
                    invalidRecipients = RECIPIENTS_INVALID;
                }
            }
            if (invalidRecipients == RECIPIENTS_VALID) {
                updateConversationAndSendMessage(subId);
            } else if (invalidRecipients == RECIPIENTS_EMPTY) {
                // No recipients: an information dialog is shown and sending is abandoned.
                showDialog(mConversationListActivity.
                        getString(R.string.conversations_strings_no_valid_recipient_title_txt),
                        R.string.conversations_strings_no_valid_recipient_txt,
                        android.R.string.ok,
                        null, 0, null, null);
                mIsSending = false;
            } else {
                // Some invalid recipients: a confirmation dialog titled with the invalid
                // recipients lets Yes send anyway; No dismisses and cancelling also resets
                // mIsSending.
                DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateConversationAndSendMessage(subId);
                    }
                };
                DialogInterface.OnClickListener negativeClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsSending = false;
                        dialog.dismiss();
                    }
                };
                StringBuilder sb = new StringBuilder();
                sb.append(mConversationListActivity.getString(
                        R.string.conversations_strings_confirm_send_title_txt));
                sb.append(" ");
                sb.append(
                        mRecipientEditorFragment != null
                                ? RecipientEditorFragment.getInvalidRecipients() : null);
                String title = sb.toString();
                showDialog(title, R.string.conversations_strings_confirm_send_txt,
                        R.string.gui_yes_txt, sendListener,
                        R.string.gui_no_txt, negativeClickListener,
                        cancelListener);
            }
        }
        // Runs on every path past the content checks, including when only a dialog was shown.
        updateActionBar();
    }

    public void onActionBarHomePressed() {
        // Back is disabled while a conversation is loading
        if (!mBackDisabled) {
            backToConversationList();
        }
    }

    /**
     * Save the draft using the composer instance.
     * Note : if the composer instance can't be accessed, nothing is saved.
     */
    public void saveDraft() {
        if (mComposer == null) {
            if (LogUtil.DEBUG_LOG) {
                LogUtil.d("Not saving the draft as composer instance is unavailable");
            }
            return;
        }
        saveDraft(mComposer);
    }

    /**
     * Save draft asynchronously.
     */
    public void saveDraftAsync(final Composer composer) {
        saveDraft(composer, true, -1, -1);
    }

    /**
     * Save draft synchronously.
     */
    public void saveDraftSync(final Composer composer) {
        saveDraft(composer, false, -1, -1);
    }

    public void saveDraft(final Composer composer) {
        // Skipped while a send is in progress; the composer's file uri map is cleared after the
        // save is queued.
        if (!mStopDraftSavingFlag) {
            saveDraftAsync(composer);
            composer.clearFileUriMap();
        }
    }

    /**
     * Stores the composer as a draft, scheduled when scheduledTime is not -1; after queueing, the
     * composer detaches its draft and becomes clean, so a second call with no new edits stores
     * nothing.
     */
    private void saveDraft(final Composer composer, boolean async, final long scheduledTime,
            final int subscriptionId) {

        Conversation conversation = composer.getConversation();

        // A clean composer without a loaded draft writes nothing; a composer with a loaded draft
        // is saved even when clean, which keeps that draft's contents in sync.
        if (!composer.isDirty() && composer.getDraft() == null) {
            // Nothing interesting in in: don't store draft.
            return;
        }

        // Participants are normalized before being copied into the task.
        saveValidRecipients(composer);

        // The draft subject from getSaveDraftSubject is preferred; the plain subject is the
        // fallback.
        String subject = composer.getSaveDraftSubject();
        if (subject == null) {
            subject = composer.getSubject();
        }

        SaveDraftTask.SaveDraftListener saveDraftListner = new SaveDraftTask.SaveDraftListener() {
            @Override
            public void onDraftSaved(final SaveDraftTask.SaveDraftResult saveDraftResult) {
                // The scheduled-message snackbar appears only for a successful save with a
                // schedule time, anchored to the root of the editor view.
                if (SaveDraftTask.SaveDraftResult.SAVED == saveDraftResult && scheduledTime != -1) {
                    //show message scheduled snack bar when draft is saved with schedule time
                    mScheduledMessageSnackbarHelper =
                            new ScheduledMessageSnackbarHelper(mConversationListActivity, mEditorFragment.getView().getRootView());
                    mScheduledMessageSnackbarHelper.showMessageScheduledSnackbar(scheduledTime);
                }
                if (DEBUG) {
                    LogUtil.log(saveDraftResult).flushAsDebug();
                }
            }
        };

        Draft obsoleteDraft = composer.getDraft();
        // A loaded draft is saved back under its own conversation id, otherwise under the composed
        // conversation's id.
        ConversationId conversationId = ((obsoleteDraft == null)
                                                 ? conversation.getId()
                                                 : composer.getDraft().getConversationId());

        SaveDraftTask task = new SaveDraftTask(conversationId, subject, composer.getText(),
                composer.getUris(), composer.getParticipants(), saveDraftListner,
                mComposer.getMessagePriority(), scheduledTime, subscriptionId);

        // The async path runs on the task's executor; the sync path blocks, which onTrimMemory
        // relies on.
        if (async) {
            task.execute();
        } else {
            task.saveDraftSynchronously();
        }

        composer.removeDraft();
        composer.setDirty(false);
    }

    /**
     * With an attached recipient editor, its entries replace the participants when the counts
     * differ or an own number was removed (own numbers are only removed with two or more entries);
     * two entries against two participants keep the old list. Without the editor, invalid
     * addresses are dropped and, if any were, the composer moves to a thread -1 conversation of
     * the valid ones, so [A, bad] becomes [A].
     */
    private void saveValidRecipients(Composer composer) {
        if (mRecipientEditorFragment != null && mRecipientEditorFragment.isAdded()) {
            List<RecipientEntry> allRecipientEntries =
                    mRecipientEditorFragment.getAllInputRecipient();

            if (!allRecipientEntries.isEmpty()) {
                //Check if there are valid recipients to be saved as updated participants
                boolean haveParticipantsChanged =
                        (composer.getConversation().getParticipants().size()
                                != allRecipientEntries.size());

                if (allRecipientEntries.size() > 1) {
                    SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
                    String simNumberSlot0 = settingsManager.getMyselfSimNumber(0);
                    String simNumberSlot1 = settingsManager.getMyselfSimNumber(1);
                    for (int i = allRecipientEntries.size() - 1; i >= 0; i--) {
                        String address = allRecipientEntries.get(i).mDestination;
                        if (AddressUtil.checkIfMyPhoneNumber(mConversationListActivity, simNumberSlot0,
                                simNumberSlot1, address)) {
                            allRecipientEntries.remove(i);
                            haveParticipantsChanged = true;
                        }
                    }
                }
                //There are changes to participants
                if (haveParticipantsChanged) {
                    List<Participant> participants = new ArrayList<Participant>();
                    for (RecipientEntry entry : allRecipientEntries) {
                        participants.add(new Participant(entry.mDestination));
                    }
                    composer.getConversation().setParticipants(participants);
                }
            }
        } else {
            List<Participant> oldParticipants = composer.getConversation().getParticipants();
            List<Participant> participants = new ArrayList<Participant>();
            if (oldParticipants != null) {
                for (Participant participant : oldParticipants) {
                    if (AddressUtil.isValidAddress(participant.getAddress(),
                            MmsConfig.getMmsEnabled())) {
                        participants.add(participant);
                    }
                }
                if (participants.size() != oldParticipants.size()) {
                    Conversation conversation = mConversationManager
                            .reuseOrCreateConversation(-1, participants);
                    composer.setConversation(conversation);
                }
            }
        }
    }

    /**
     * Only with RCS configured and a single participant with a valid address is a one-to-one IM
     * conversation, with its thread, reused or created; all other cases create a conversation from
     * the participants alone.
     */
    private Conversation createXmsConversation(final List<Participant> participants) {
        boolean contactIsRcsCapable = UiConfig.isRcseConfigured();
        Conversation returnConversation;
        if (contactIsRcsCapable) {
            if (participants.size() == 1) {
                Apis apis = ApiHolder.getApis();
                ImContactApi contactApi = apis.getImContactApi();
                String number = participants.get(0).getAddress();
                if (ParticipantUtils.isValidUriOrNumber(number)) {
                    ImOne2OneConversationId oneOne2OneConversationId = apis.getImConversationApi()
                            .asOne2OneConversationId(contactApi.asContactId(number));
                    returnConversation =
                            mConversationManager
                                    .reuseOrCreateConversationAndGetOrCreateThreadId(
                                            oneOne2OneConversationId, participants.get(0));
                } else {
                    // Not a valid number, create SMS conversation
                    returnConversation =
                            mConversationManager.createConversationFromParticipants(participants);
                }
            } else {
                returnConversation =
                        mConversationManager.createConversationFromParticipants(participants);
            }
        } else {
            returnConversation =
                    mConversationManager.createConversationFromParticipants(participants);
        }
        return returnConversation;
    }

    /**
     * Composes the message in the composer and sends it with the technology matching its type.
     *
     * @param subId the subscription to send on.
     */
    private void sendMessage(final int subId) {

        // Both null checks return silently, without a toast.
        if (mComposer == null || mComposer.getConversation() == null) {
            // Composer or composer's conversation must never be null
            return;
        }

        if (mComposer.isEmpty()) {
            // No recipients or no message nor attachment. Nothing to send!
            dismissProgressDialog();
            ToastUtil.showShortToastAtTop(mConversationListActivity,
                    R.string.conversation_strings_cannot_send_empty_message_txt);
            return;
        }

        // Requires the message list fragment to exist; the focus update is suspended until
        // setMsgListUpdateNecessity sets it again.
        mMsgListFragment.mNeedToUpdateFocus = false;

        if (mConvListFragment != null) {
            // Obsolete-thread deletion is paused while sending; refreshEditorViews turns it back
            // on.
            mConvListFragment.setAllowDeleteObsoleteThreads(false);
        }

        dismissProgressDialog();

        setMsgListUpdateNecessity();

        Conversation conversation = mComposer.getConversation();

        Message message;
        // Each composing failure shows its own toast and aborts before anything is sent; the
        // composer keeps its content.
        try {
            message = mComposer.composeAndGetMessage(subId);
        } catch (final ResizeException e) {
            LogUtil.e("Could not resize image enough to fit the message", e);
            handleResizeException(e);
            return;
        } catch (final SecurityException e) {
            handleSecurityException();
            return;
        } catch (MmsException e) {
            ToastUtil.showLongToastAtTop(mConversationListActivity,
                    R.string.conversations_strings_send_failed_txt);
            return;
        } catch (final MediaContentRestrictionException e) {
            showExternalSendErrorToast(e.getContentStatus());
            return;
        } catch (ExceedMessageSizeException e) {
            showExternalSendErrorToast(RestrictionsChecker.ContentStatus.MESSAGE_TOO_LARGE);
            return;
        }

        if (message == null) {
            return;
        }

        // When the app is not the default SMS app and RCS is configured, SMS and MMS are not sent;
        // the app asks to become the default instead, while joyn messages continue.
        if (!ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp && UiConfig.isRcseConfigured()
                && (message instanceof SmsMessage || message instanceof MmsMessage)) {
            PackageUtil.setAsDefaultApp(mConversationListActivity);
            return;
        }

        // From here the content counts as sent, so draft saving is blocked until a sender callback
        // or leaving the conversation clears the flag.
        mStopDraftSavingFlag = true;

        boolean isJoynMessage = message instanceof JoynMessage;

        if (!isJoynMessage) {
            // Joyn handled within resize code if needed
            mEditorFragment.runSendAnimation();
        }

        final long scheduledTimestamp = mComposer.getScheduledTime();
        final long currentTimestamp = System.currentTimeMillis();

        // A schedule time in the future turns the send into a scheduled draft with the
        // subscription id; a time 1000 ms ahead is saved and nothing is sent now, while -1 or a
        // past time sends immediately.
        if (scheduledTimestamp > currentTimestamp) {
            //This message is to be scheduled for sending at a later point in time
            saveDraft(mComposer, true, scheduledTimestamp, subId);
            return;
        }

        if (isJoynMessage) {
            // A failure to read the option falls back to ALWAYS_RESIZE.
            ImSettingApi.FileResizeOption sendingOption;
            try {
                sendingOption = ApiHolder.getApis().getImSettingApi().getFileResizeOption();
            } catch (ImServiceException exception) {
                LogUtil.log("Failed to read file resize option").flushAsError(exception);
                sendingOption = ImSettingApi.FileResizeOption.ALWAYS_RESIZE;
            }

            // With ALWAYS_ASK the send animation is not run here.
            if (ImSettingApi.FileResizeOption.ALWAYS_ASK != sendingOption) {
                mEditorFragment.runSendAnimation();
            }
            // A one-to-one joyn message without an IM conversation gets its conversation created
            // first, by participant for NO_CONVERSATION and by thread and participants otherwise,
            // and the composer switches to it.
            if (conversation.getId().getImConversationId() == ConversationId.IM_CONVERSATION_ID_NONE
                    && conversation.getParticipants().size() == 1) {
                // Create conversation if it isn't created yet
                if (conversation.getId().getType() == ConversationId.Type.NO_CONVERSATION) {
                    conversation = mConversationManager
                            .reuseOrCreateConversationAndGetThreadId(conversation.getParticipants()
                                    .get(0));
                } else {
                    conversation = mConversationManager
                            .reuseOrCreateConversation(conversation.getId().getThreadId(),
                                    conversation.getParticipants());
                }
                mComposer.setConversation(conversation);
            }
            JoynMessage joynMessage = (JoynMessage) message;
            List<Uri> mediaUriList = joynMessage.mSlideshowModel.getMediaModelUriList();
            // Without resizable media the message is sent as it is; otherwise the resize option
            // decides between resizing, sending unchanged or estimating the size and asking.
            if (!MediaUtil.containsResizeableMedia(mConversationListActivity, mediaUriList)) {
                // nothing to resize, send as normal
                sendJoynMessage(conversation, joynMessage, mediaUriList, mSendMessageListener);
            } else {
                // file can be resized
                switch (sendingOption) {
                case ALWAYS_RESIZE:
                    resizeMediaAndCreateGroupConversationIfNeeded(conversation, joynMessage,
                            mediaUriList);
                    break;
                case NEVER_RESIZE:
                    sendJoynMessage(conversation, joynMessage, mediaUriList, mSendMessageListener);
                    break;
                case ALWAYS_ASK:
                    cancelEstimateTask();
                    mEstimateJoynMediaSizeTask =
                            new EstimateJoynMediaSizeTask(mConversationListActivity, conversation,
                                    joynMessage, mediaUriList, mEstimateListener);
                    mEstimateJoynMediaSizeTask.execute();
                    break;
                default:
                    ErrorUtil.handleUnsupportedCase("Unknown file resize option detected '"
                            + sendingOption + "'");
                }
            }
        } else if (message instanceof MmsMessage) {
            // MMS carries the subscription id and the composer's priority; a new thread is created
            // inside sendMmsMessage.
            MmsMessage mmsMessage = (MmsMessage) message;
            mmsMessage.setSubscriptionId(subId);
            mmsMessage.mPriority = mComposer.getMessagePriority();
            sendMmsMessage(conversation, mmsMessage);
        } else if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;
            smsMessage.setSubscriptionId(subId);
            smsMessage.mPriority = mComposer.getMessagePriority();
            // For an SMS without a thread, a conversation is created first and the composer and
            // message list switch to it before the sender task starts.
            if (conversation.getId().getThreadId() == -1) {
                Conversation newConversation =
                        createXmsConversation(conversation.getParticipants());
                mComposer.setConversation(newConversation);
                mMsgListFragment.update(newConversation, false);
                // The old conversation id is passed along with the new conversation
                SmsMessageSenderTask.newSmsSenderTask(newConversation, smsMessage,
                        mSendMessageListener, mConversationListActivity, conversation.getId())
                        .execute();
            } else {
                SmsMessageSenderTask.newSmsSenderTask(conversation, smsMessage,
                        mSendMessageListener, mConversationListActivity).execute();
            }
        } else {
            // Should never happen
            throw new InvalidParameterException("Unknown message type : " + message.type);
        }
        // Reached for every dispatched message type, including joyn messages still waiting on a
        // dialog or resize.
        new DataUsageStatUpdaterTask(conversation.getParticipants()).execute();
    }

    /**
     * Remembers the send context for ImResizeDialog; mChosen tells an explicit choice apart from a
     * plain dismissal, and a dismissal without a choice cleans up like cancelling.
     */
    private class ResizeDialogListener implements ImResizeDialog.ImResizeDialogListener {

        private Conversation mConversation;

        private JoynMessage mJoynMessage;

        private List<Uri> mFileUriList;

        private boolean mChosen;

        ResizeDialogListener(Conversation conversation, JoynMessage joynMessage,
                List<Uri> fileUriList) {
            mConversation = conversation;
            mJoynMessage = joynMessage;
            mFileUriList = fileUriList;
        }

        @Override
        public void onResizeDialogChoice(ImResizeDialog.FileResizeSendOption sendOption) {
            mChosen = true;
            if (sendOption == ImResizeDialog.FileResizeSendOption.RESIZED) {
                onResize();
            } else {
                onSend();
            }
        }

        @Override
        public void onDialogDismissed() {
            if (!mChosen) {
                onCancel();
            }
        }

        public void onResize() {
            resizeMediaAndCreateGroupConversationIfNeeded(mConversation, mJoynMessage, mFileUriList);
        }

        public void onSend() {
            sendJoynMessage(mConversation, mJoynMessage, mFileUriList, mSendMessageListener);
        }

        public void onCancel() {
            cleanupUiResizingMessage();
        }
    }

    /**
     * A multi-participant message without an IM conversation first starts a group conversation
     * from the deduplicated contact ids and the subject, and the composer switches to it; the
     * media is then passed to the resize manager and the composer is cleaned up; an IM service
     * failure is reported to mSendMessageListener.
     */
    final void resizeMediaAndCreateGroupConversationIfNeeded(final Conversation conversation,
                                                             final JoynMessage joynMessage,
                                                             final List<Uri> mediaUriList) {
        Conversation conv = conversation;
        try {
            if (conv.getId().getImConversationId() == ConversationId.IM_CONVERSATION_ID_NONE
                    && conv.getParticipants().size() > 1) {
                // Create conversation for group message if it isn't created yet
                HashSet<ImContactId> imContactIdSet = new HashSet<ImContactId>();
                ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
                for (Participant part : conv.getParticipants()) {
                    imContactIdSet.add(contactApi.asContactId(part.getAddress()));
                }
                ImGroupConversationId imConvId = ApiHolder.getApis().getImConversationApi()
                                .startGroupConversation(imContactIdSet, getGroupChatSubject());
                conv = mConversationManager.reuseOrCreateConversation(imConvId);
                mComposer.setConversation(conv);
            }

            ApiHolder.getApis().getResizeManager().resizeMediaFromJoynMessage(
                    mConversationListActivity, conv, joynMessage, mediaUriList);
            cleanupUiResizingMessage();
        } catch (ImServiceException e) {
            mSendMessageListener.onMessagesSendFailure(conv, e);
        }
    }

    /**
     * The subject comes from getSaveDraftSubject; a message without a thread gets a new
     * conversation and the old id is passed to the task, but unlike SMS the composer keeps its
     * conversation.
     */
    private void sendMmsMessage(final Conversation conversation, final MmsMessage message) {
        message.mSubject = mComposer.getSaveDraftSubject();
        if (conversation.getId().getThreadId() == -1) {
            Conversation newConversation = createXmsConversation(conversation.getParticipants());
            MmsSendMessageTask.newMmsSenderTask(newConversation, message, mSendMessageListener,
                    mConversationListActivity, conversation.getId()).execute();
        } else {
            MmsSendMessageTask.newMmsSenderTask(conversation, message, mSendMessageListener, mConversationListActivity).execute();
        }
    }

    /**
     * Size checks come first: above the maximum a dialog stops the send, above the warning level a
     * confirmation dialog decides; otherwise a multi-participant message without an IM
     * conversation starts a group chat and everything else goes through JoynMessageSenderTask.
     */
    final void sendJoynMessage(final Conversation conversation, final JoynMessage joynMessage,
            final List<Uri> fileUriList, final MessageSenderListener sendMessageListener) {
        ImFileApi messageApi = ApiHolder.getApis().getImFileApi();
        if (MessageUtil.exceedFileSizeMaximum(messageApi, fileUriList)) {
            showMaxSizeDialog();
        } else if (MessageUtil.exceedFileSizeWarning(messageApi, fileUriList)) {
            showWarnSizeDialog(conversation, joynMessage, fileUriList);
        } else if (conversation.getId().getImConversationId() == ConversationId.IM_CONVERSATION_ID_NONE
                && conversation.getParticipants().size() > 1) {
            sendGroupChatMessage(conversation, joynMessage, sendMessageListener, fileUriList);
        } else {
            JoynMessageSenderTask.newJoynMessageSenderTask(conversation, joynMessage,
                    sendMessageListener, fileUriList).execute();
        }
    }

    private String getGroupChatSubject() {
        final String subject = mComposer.getSubject();
        // Null not allowed so we send back an empty string
        return subject == null ? "" : subject;
    }

    /**
     * Contact ids go into a set, so duplicate addresses become one participant of the group chat.
     */
    private void sendGroupChatMessage(Conversation conversation, JoynMessage joynMessage,
            MessageSenderListener sendMessageListener, List<Uri> fileUriList) {
        // Create a new group conversation for the supplied participants.
        Set<ImContactId> contacts = new HashSet<ImContactId>();
        ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
        for (Participant participant : conversation.getParticipants()) {
            contacts.add(contactApi.asContactId(participant.getAddress()));
        }
        new StartGroupChatWithMessageTask(contacts, getGroupChatSubject(), mConversationManager,
                joynMessage, fileUriList, mStartConversationTaskListener, sendMessageListener)
                .execute();
    }

    /**
     * Pressing OK clears the composer as after a resize: the draft is deleted and the next draft
     * is loaded.
     */
    private void showMaxSizeDialog() {
        final Activity activity = mConversationListActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanupUiResizingMessage();
                dialog.dismiss();
            }
        };
        ImMaxSizeDialog dialog = ImMaxSizeDialog.newInstance();
        dialog.setPositiveButton(android.R.string.ok, okListener);
        dialog.show(mFragmentManager, "alert-dialog");
    }

    /**
     * Both buttons share one listener and only the positive button sends; the dialog is committed
     * with state loss like the resize dialog.
     */
    private void showWarnSizeDialog(final Conversation conversation, final JoynMessage joynMessage,
            final List<Uri> fileUriList) {
        final Activity activity = mConversationListActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    JoynMessageSenderTask.newJoynMessageSenderTask(conversation, joynMessage,
                            mSendMessageListener, fileUriList).execute();
                }
            }
        };
        ImWarnSizeSendDialog dialog = ImWarnSizeSendDialog.newInstance();
        dialog.setPositiveButton(R.string.gui_yes_txt, listener);
        dialog.setNegativeButton(R.string.gui_no_txt, listener);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(dialog, "ImWarnSizeSendDialogTag");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only a true flag reloads the message list; false does nothing.
     */
    public void refreshMsgList(final boolean newConverationLoaded, final Conversation conversation) {
        if (newConverationLoaded) {
            updateMsgListFragment(conversation);
        }
    }

    /**
     * Redraws the editor with the empty subject line hidden.
     */
    private void updateEditorFragment() {
        if (mEditorFragment != null) {
            mEditorFragment.mShowEmptySubject = false;
            mEditorFragment.updateComposerViews(true);
        }
    }

    /**
     * Posted so it can be called from listener callbacks; the editor and pane are checked when the
     * runnable runs, not when posted.
     */
    void updateEditorFragmentComposerViews() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEditorFragment == null || !isMsgListContentAreaVisible()) {
                    // Nothing to do
                    return;
                }
                mEditorFragment.updateComposerViews(true);
            }
        });
    }

    private void updateMsgListFragment(final Conversation conversation) {
        if (mMsgListFragment != null) {
            mMsgListFragment.update(conversation, false);
        }
    }

    /**
     * Re-enables draft saving and obsolete-thread deletion, reopens the composed conversation
     * while in the new-message mode so a conversation created by sending replaces the recipient
     * editor, then either redraws the editor or shows the failure toast.
     */
    private void refreshEditorViews(final boolean newConverationLoaded) {
        mStopDraftSavingFlag = false;
        if (mConvListFragment != null) {
            mConvListFragment.setAllowDeleteObsoleteThreads(true);
            mConvListFragment.asyncDeleteObsoleteThreads();
        }

        if (isToFieldFragmentVisible() && mIsResumed) {
            onConversationOpen(mComposer.getConversation().getId());
        }

        if (newConverationLoaded) {
            updateEditorFragment();
            return;
        }
        StringBuilder errMessage = new StringBuilder().append(
                mConversationListActivity.getString(R.string.conversations_strings_send_failed_txt));

        Context context = mConversationListActivity.getApplicationContext();

        // The low-storage line is appended below the failure text when storage is low.
        if (MediaUtil.isStorageLow(context)) {
            errMessage.append("\n");
            errMessage
                    .append(mConversationListActivity.getString(
                            R.string.conversations_strings_notification_sms_rejected_mem_full_content_txt));
        }

        ToastUtil.showToast(mConversationListActivity, errMessage.toString(),
                Toast.LENGTH_SHORT, Gravity.TOP);
    }


    /**
     * Updates the conversation then sends the message.
     * @param subId the subscription to send on.
     */
    void updateConversationAndSendMessage(final int subId) {
        // The progress dialog is closed by sendMessage on every path it reaches after the composer
        // checks.
        showProgressDialog(
                mConversationListActivity.getString(R.string.conversations_strings_dialog_sending_txt));

        if (mComposer != null) {
            // Recipients from the editor are applied to the composer before composing.
            saveValidRecipients(mComposer);
        }

        sendMessage(subId);
    }

    private void showDialog(final String title, int msgId, int positiveButtonTextId,
            DialogInterface.OnClickListener positiveClickListener, int negativeButtonTextId,
            DialogInterface.OnClickListener negativeClickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Without window focus nothing is shown and the click listeners never run.
        if (mConversationListActivity.hasWindowFocus()) {
            String msg = mConversationListActivity.getString(msgId);
            ConversationDialogFragment.showConfirmDialog(
                    msg, positiveButtonTextId, positiveClickListener,
                    negativeButtonTextId, negativeClickListener, cancelListener, mFragmentManager, 0, null,
                    title,
                    android.R.drawable.ic_dialog_alert, android.R.attr.alertDialogIcon);
        }
    }

    public String getSearchString() {
        // Empty when no list fragment exists, so callers can call isEmpty and trim safely.
        if (mConvListFragment == null) {
            return "";
        }
        return mConvListFragment.mSearchString;
    }

    public boolean isToFieldFragmentVisible() {
        // Depends only on the UI mode, not on whether the recipient fragment is attached.
        return mCurrentUiMode == UiMode.MSG_LIST_NEW_MSG;
    }

    public boolean isConvListContentAreaVisible() {
        // Assumes the list content area view was assigned.
        return mConvListContentArea.getVisibility() == View.VISIBLE;
    }

    public boolean isMsgListContentAreaVisible() {
        return mMsgListContentArea != null
                && mMsgListContentArea.getVisibility() == View.VISIBLE;
    }

    public int getAllInputRecipientCount() {
        return mRecipientEditorFragment != null && mRecipientEditorFragment.isAdded()
                ? mRecipientEditorFragment.getAllInputRecipient().size() : 0;
    }

    public void collapseRecipientsList() {
        if (mActionBarController != null) {
            mActionBarController.collapseSelf();
        }
    }

    /**
     * Hides the keyboard using the list fragment's window token; with no list view nothing is
     * hidden, and in fullscreen input mode the keyboard stays when requested.
     */
    private void hideInputMethod(final boolean dontHideIfFullscreen) {
        InputMethodManager inputMenthodManager =
                (InputMethodManager) mConversationListActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // In full-screen mode, don't hide the IME.
        if (dontHideIfFullscreen && inputMenthodManager.isFullscreenMode()) {
            return;
        }
        if (mConvListFragment != null) {
            View v = mConvListFragment.getView();
            if (v != null) {
                inputMenthodManager.hideSoftInputFromWindow(
                        v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Also clears focus from a focused text view so the keyboard does not return.
     */
    private void hideInputMethodandClearTextFocus() {
        hideInputMethod(false);

        final View v = mConversationListActivity.getCurrentFocus();
        if (v != null && (v instanceof TextView)) {
            TextView textTextView = (TextView) v;
            textTextView.clearFocus();
        }
    }

    /**
     * Replaces mPd with a new dialog each time; nothing is shown while the activity is finishing.
     */
    private synchronized void showProgressDialog(final CharSequence message) {
        if (mConversationListActivity != null && !mConversationListActivity.isFinishing()) {
            mPd = SomcProgressDialog.newInstance(message.toString());
            mPd.show(mConversationListActivity.getFragmentManager(), "dialog");
        }
    }

    /**
     * mPd is kept after dismissing, so later calls dismiss the same instance again.
     */
    public synchronized void dismissProgressDialog() {
        if (mPd != null && mConversationListActivity != null
                && !mConversationListActivity.isFinishing()) {
            mPd.dismissAllowingStateLoss();
        }
    }

    /**
     * OK shows nothing; both unsupported video statuses share one message; any status not listed
     * throws IllegalStateException.
     */
    private void showExternalSendErrorToast(final RestrictionsChecker.ContentStatus contentStatus) {

        int errorResId;

        switch (contentStatus) {
            case OK:
                return;

            case CANNOT_ADD_CONTENT:
                errorResId = R.string.conversations_strings_cannot_add_content_txt;
                break;
            case CANNOT_ADD_ALL_CONTENT:
                errorResId = R.string.conversations_strings_not_all_content_could_be_added_txt;
                break;
            case TEXT_TOO_LONG:
                errorResId = R.string.conversations_strings_text_length_limit_reached_txt;
                break;
            case VIDEO_NOT_SUPPORTED:
            case VIDEO_RESOLUTION_UNSUPPORTED:
                errorResId = R.string.conversations_strings_video_edit_file_fullhd_not_supported_without_videoeditor_txt;
                break;
            case VIDEO_TOO_LARGE:
                errorResId = R.string.conversations_strings_cannot_add_video_too_large_without_videoeditor_txt;
                break;
            case MESSAGE_TOO_LARGE:
                errorResId = R.string.conversations_strings_cannot_send_message_too_large_txt;
                break;
            case AUDIO_TOO_LARGE:
                errorResId = R.string.conversations_strings_cannot_add_audio_too_large_txt;
                break;
            case DRM_PROTECTED:
                errorResId = R.string.conversations_strings_cannot_send_drm_restricted_obj_txt;
                break;
            default:
                throw new IllegalStateException("Bad content status");
        }

        ToastUtil.showShortToastAtTop(mConversationListActivity.getApplicationContext(),
                errorResId);
    }

    /**
     * Three cases: no fragment creates or finds it and shows it; a fragment not yet added gets the
     * conversation and is then added; an attached fragment gets the snackbar dismissed, highlight
     * and focus refreshed in it and its model, and then the conversation. The focus uri is then
     * consumed.
     */
    private void setupMsgListFragment() {
        if (mMsgListFragment == null) {
            setMsgListFragmentVisibility(true);
        } else if (!mMsgListFragment.isAdded()) {
            mMsgListFragment.update(mComposer.getConversation(), true);
            setMsgListFragmentVisibility(true);
        } else {
            mMsgListFragment.dismissNewMessageSnackbar();
            mMsgListFragment.mHighlightPattern = mHighlightPattern;
            mMsgListFragment.mFocusedMessageUri = mFocusMessageUri;
            mMsgListFragment.mMessageListModel.mFocusedMessageUri =
                    mMsgListFragment.mFocusedMessageUri;
            mMsgListFragment.update(mComposer.getConversation(), true);
        }
        mFocusMessageUri = null;
        setMsgListUpdateNecessity();
    }

    private void setupEditorFragment() {
        // An attached editor is given the current composer, which may have been replaced by
        // onConversationOpen.
        if (mEditorFragment != null && mEditorFragment.isAdded()) {
            mEditorFragment.setComposer(mComposer);
        }
        Conversation conversation = mComposer.getConversation();

        boolean isGroupChat = conversation.getId().getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION;

        // No valid recipients, or a group without participants, hides the editor and drops pending
        // intent data so it is not applied later; a group with participants waits for the
        // asynchronous loader to decide.
        if (!conversation.hasValidRecipients() || isGroupChat && conversation.getParticipants().isEmpty()) {
            setEditorFragmentVisibility(false);
            mIntentData = null;
        } else if (isGroupChat) {
            PropertyLoader loader = conversation.groupChatTerminatedByUserAsHeavyProperty()
                    .loadWith(Forklift.getInstance());
            loader.mOnCompleteImpl = new OnComplete1<Boolean>() {
                @Override
                public void onComplete(Boolean terminatedByUser) {
                    if (terminatedByUser) {
                        setEditorFragmentVisibility(false);
                    } else {
                        showEditorFragment();
                    }
                }
            };
            // The loader is forced to refresh so a cached terminated flag is not used.
            loader.mForceRefresh = true;
            loader.start();
        } else {
            showEditorFragment();
            // The attachment bar is shown here directly; in the group path it follows from
            // setEditorFragmentVisibility.
            setAttachmentBarFragmentVisibility(true);
        }
    }

    private void setupRecipientFragment() {
        // The recipient editor is shown only in the new-message mode.
        setRecipientFragmentVisibility(mCurrentUiMode == UiMode.MSG_LIST_NEW_MSG);
    }

    private void setupFragments() {
        // Order matters: the message list comes first, then the editor and then the recipient
        // editor.
        if (mComposer.getConversation() != null) {
            setupMsgListFragment();
            setupEditorFragment();
            setupRecipientFragment();
        }
    }

    private void showEditorFragment() {
        // An editor that is already attached is initialized here directly; otherwise it is added
        // to its container.
        if (mEditorFragment != null && mEditorFragment.isAdded()) {
            initConversation(null);
        } else {
            setEditorFragmentVisibility(true);
        }
    }

    void setEditorFragmentVisibility(final boolean visible) {
        // After recreation the editor is found by its tag; the attachment bar always follows the
        // editor's visibility.
        if (mEditorFragment == null) {
            mEditorFragment =
                    (EditorFragment) mFragmentManager.findFragmentByTag("bottom_fragment_editor");
        }
        if (visible) {
            if (mEditorFragment == null) {
                mEditorFragment = new EditorFragment(mComposer);
                mEditorFragment.mCallback = this;
            }
            replaceFragment(FragmentEnum.EDITOR_FRAGMENT);
        } else {
            removeFragment(FragmentEnum.EDITOR_FRAGMENT);
        }
        setAttachmentBarFragmentVisibility(visible);
    }

    private void setAttachmentBarFragmentVisibility(final boolean visible) {
        // Without MMS the attachment bar is never shown, and the message list touch listener is
        // left untouched.
        if (!MmsConfig.getMmsEnabled()) {
            return;
        }
        if (mAttachmentBarFragment == null) {
            mAttachmentBarFragment =
                    (AttachmentBarFragment) mFragmentManager.findFragmentByTag("attachment_bar");
        }
        if (visible) {
            if (mAttachmentBarFragment == null) {
                mAttachmentBarFragment = new AttachmentBarFragment();
            }
            // When shown, the bar is wired to the message layout observer and gets the composer as
            // its attachment target; when hidden, both links are removed.
            replaceFragment(FragmentEnum.ATTACHMENT_BAR_FRAGMENT);
            mAttachmentBarFragment.mMsgListLayout = mMsgListContentArea;
            mMsgListContentArea.addMessageListLayoutObserver(mAttachmentBarFragment);
            mAttachmentBarFragment.mAttachmentTarget = mComposer;
        } else {
            removeFragment(FragmentEnum.ATTACHMENT_BAR_FRAGMENT);
            if (mAttachmentBarFragment != null) {
                mAttachmentBarFragment.mMsgListLayout = null;
                mMsgListContentArea.removeMessageListLayoutObserver(mAttachmentBarFragment);
                mAttachmentBarFragment.mAttachmentTarget = null;
            }
        }
        View view = mConversationListActivity
                .findViewById(R.id.attachment_bar_fragment_container);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // While the bar is visible, the message list forwards its touches to it.
        if (mMsgListFragment != null) {
            mMsgListFragment.setOnTouchListener(
                    visible
                            ? mAttachmentBarFragment
                            : null);
        }
    }

    /**
     * Both views must exist; the unmute button's listener is installed on every call and, when
     * pressed, unmutes, hides the bar and reloads the list.
     */
    private void setMuteNotificationBarVisibility(boolean shouldBeVisible) {
        final View muteBar =
                mConversationListActivity.findViewById(R.id.conversation_mute_notification_bar);
        final Button turnOnOnButton =
                (Button) mConversationListActivity
                        .findViewById(R.id.conversation_mute_notification_bar_turn_on_button);

        if (turnOnOnButton == null || muteBar == null) {
            return;
        }

        turnOnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationId conversationId = mComposer.getConversation().getId();
                ApiHolder.getApis().getConversationManager()
                        .setConversationIsMuted(conversationId, false);
                setMuteNotificationBarVisibility(false);
                // Trigger mutelist update after delete notification bar.
                if (mConvListFragment != null) {
                    mConvListFragment.reload();
                }
            }
        });
        turnOnOnButton.setBackground(UiConfig.getPrimaryDrawable());

        if (shouldBeVisible) {
            muteBar.setBackground(UiConfig.getPrimaryDrawable());
            muteBar.setVisibility(View.VISIBLE);
        } else {
            muteBar.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it reads the API afresh each time; a failure is only logged and the conversation
     * opens anyway.
     */
    private static void checkAndAcceptSessionOnConversationOpen(
            final ImConversationId imConversationId) {
        ImConversationApi imConversationApi =
                ApiHolder.getApis().getImConversationApi();
        if (imConversationApi == null) {
            LogUtil.w("imConversationApi not avaliable so unable to manually accept im-conversation on conversation open!");
            return;
        }
        try {
            if (DEBUG) {
                LogUtil.log("Trying to accept chat invitation referenced by imConversation '")
                        .add(imConversationId).add("'!").flushAsDebug();
            }
            imConversationApi.onConversationOpened(imConversationId);
        } catch (ImServiceException e) {
            LogUtil.log("Failed to accept chat invitation referenced by imConversation '")
                    .add(imConversationId).add("'").flushAsError(e);
        }
    }

    /**
     * Does nothing when no permission API is available.
     */
    private static void tryToRefreshJoynCapabilities(ImOne2OneConversationId imOne2OneConversationId) {
        ImPermissionApi imPermissionApi = ApiHolder.getApis().getImPermissionApi();
        if (imPermissionApi == null) {
            // Nothing to do...
            return;
        }
        imPermissionApi.tryToRequestUpdatedPermissions(imOne2OneConversationId);
    }

    /**
     * Resets the priority to 1, deletes the composer's draft, loads the latest remaining draft and
     * redraws the editor, as after a successful send.
     */
    void cleanupUiResizingMessage() {
        mComposer.setMessagePriority(1);
        DraftsApi draftApi = ApiHolder.getApis().getDraftsManager();
        Draft draft = null;
        draft = mComposer.getDraft();
        if (draft != null) {
            draftApi.deleteDraft(draft.getConversationId());
        }
        updateComposerFromDraftStack(-1, false);
        refreshEditorViews(true);
    }

    void updateRecipients(final Conversation conversation) {
        if (DEBUG) {
            LogUtil.log("ConversationId '").add(conversation.getId())
                    .add("'").flushAsDebug();
        }
        // Only one recipients load runs at a time; the previous one is cancelled.
        if (mLoadRecipientsTask != null) {
            //cancel previously running task and start new one.
            mLoadRecipientsTask.cancel(true);
        }
        mLoadRecipientsTask =
                new LoadRecipientsTask(conversation, mLoadRecipientsListener);
        mLoadRecipientsTask.execute();
    }

    /**
     * Ignores results while the message pane is hidden, the action bar controller is missing or
     * the result is null; participants are set on the loaded conversation, and the action bar and
     * editor are updated only if that conversation is still the composed one.
     */
    private LoadRecipientsTask.LoadRecipientsForConversationListener mLoadRecipientsListener =
            new LoadRecipientsTask.LoadRecipientsForConversationListener() {
        @Override
        public void onRecipientsLoadedForConversation(final List<Participant> participants,
                                                      final Conversation conversation) {
            mLoadRecipientsTask = null;
            if (!isMsgListContentAreaVisible() || mActionBarController == null || participants == null) {
                return;
            }

            conversation.setParticipants(participants);

            if (mComposer.getConversation().getId().getKey().equals(conversation.getId().getKey())) {
                updateActionBar();
                // A group left with no participants loses its editor.
                if (conversation.getId().getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION
                        && conversation.getParticipants().isEmpty()) {
                    setEditorFragmentVisibility(false);
                }
            }
        }
    };

    private void setMsgListUpdateNecessity() {
        // Only a visible list gets the focus update flag.
        if (mMsgListFragment != null && mMsgListFragment.isVisible()) {
            mMsgListFragment.mNeedToUpdateFocus = true;
        }
    }

    private void handleVcardType(Uri uri, boolean isLastItem)
            throws MmsException, MediaContentRestrictionException {
        // The vCard is copied into a file first; a null result adds nothing.
        Uri vCardUri = VCardUtil.createVCardFileFromInputStream(mConversationListActivity, uri);
        if (vCardUri != null) {
            mComposer.addMedia(vCardUri, isLastItem);
        }
    }

    void handleResizeException(final ResizeException e) {
        int errorId = R.string.conversations_strings_unknownerror_could_not_add_media_txt;
        // Error code 2 selects the resize-criteria message; every other code uses the generic
        // media error.
        if (e.getResizeError() == 2) {
            errorId = R.string.conversations_strings_error_could_not_add_image_resize_criteria_not_met_txt;
        }
        final Activity activity = mConversationListActivity;
        ToastUtil.showLongToastAtTop(activity, errorId);
    }

    void handleMmsException() {
        Activity activity = mConversationListActivity;
        ToastUtil.showLongToastAtTop(activity,
                R.string.conversations_strings_unknownerror_could_not_add_media_txt);
    }

    void handleContentRestrictionException() {
        Activity activity = mConversationListActivity;
        ToastUtil.showLongToastAtTop(activity,
                R.string.conversations_strings_cannot_add_file_too_large_txt);
    }

    void handleSecurityException() {
        Activity activity = mConversationListActivity;
        ToastUtil.showLongToastAtTop(activity,
                R.string.conversations_strings_cannot_send_drm_restricted_obj_txt);
    }

    /**
     * Adds every shared uri by its mime type; a failure shows a toast and the loop continues with
     * the next uri. The last flag is true only for the final uri: with three uris, only the third
     * gets true.
     */
    private void handleSendMultipleIntentContentUris(final ArrayList<Uri> uris) {

        if (mComposer == null) {
            // Composer is not yet ready.
            return;
        }

        ListIterator<Uri> iter = uris.listIterator();

        while (iter.hasNext()) {
            final Uri uri = iter.next();
            try {
                final String mime = MediaUtil.getMimeType(mConversationListActivity, uri);
                if (DEBUG) {
                    LogUtil.d("SEND_MUTLIPLE intent, mime='" + mime + "', uri='" + uri + "'");
                }
                if (ContentType.isImageType(mime)) {
                    // An image with location data may need the user's choice; the dialog is posted
                    // to the UI thread and the image is added later from its buttons, so it is
                    // skipped in this pass.
                    if (MmsConfig.shallWeAskWhetherGeotagShallBeIncluded()
                            && MediaUtil.hasLocationInformation(uri, mConversationListActivity)) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showGeotagDialog(uri);
                            }
                        };
                        mConversationListActivity.runOnUiThread(runnable);
                    } else {
                        mComposer.addImage(uri,
                                           !iter.hasNext(), // is last Image in list?
                                           MmsConfig.shallGeotagBeIncluded());
                    }
                } else if ("text/x-vCard".equalsIgnoreCase(mime)) {
                    handleVcardType(uri, !iter.hasNext());
                } else {
                    mComposer.addMedia(uri, !iter.hasNext());
                }
            } catch (final ResizeException e) {
                LogUtil.e("Could not resize image enough to fit the message", e);
                handleResizeException(e);
            } catch (IOException | MmsException e) {
                handleMmsException();
            } catch (final SecurityException e) {
                handleSecurityException();
            } catch (MediaContentRestrictionException e) {
                showExternalSendErrorToast(e.getContentStatus());
            }
        }
    }

    /**
     * Adds an image to the composer, with or without its location information.
     *
     * @param includeGeotag whether the location information is kept.
     * @param uri the image.
     * @param rememberChoice whether the choice is stored in the settings.
     */
    private void addImageWithGeotagChoice(boolean includeGeotag, Uri uri, boolean rememberChoice) {
        try {
            // A remembered choice is stored as 0 for including and 1 for excluding the location;
            // the image is then added with the last flag false.
            if (rememberChoice) {
                SettingsManager settingsManager =
                        SettingsManager.getInstance(mConversationListActivity);
                if (includeGeotag) {
                    settingsManager.putIntKey("pref_key_geotag", 0);
                } else {
                    settingsManager.putIntKey("pref_key_geotag", 1);
                }
            }
            mComposer.addImage(uri, false, includeGeotag);
            updateEditorFragmentComposerViews();
        } catch (ResizeException e) {
            LogUtil.e("Could not resize image enough to fit the message", e);
            handleResizeException(e);
        } catch (MmsException e) {
            handleMmsException();
        } catch (SecurityException e) {
            handleSecurityException();
        } catch (MediaContentRestrictionException | ContentRestrictionException e) {
            handleContentRestrictionException();
            LogUtil.log("Could not add geo tagged image :" + uri).flushAsError(e);
        }
    }

    /**
     * Asks the user whether the location information of the image shall be included.
     */
    private void showGeotagDialog(final Uri uri) {
        // The checkbox state is kept in a holder that the button listeners read when pressed;
        // cancelling adds the image without location and remembers nothing.
        final AtomicBoolean rememberChoice = new AtomicBoolean(false);
        ConversationDialogFragment cdf = new ConversationDialogFragment();
        cdf.setTitle(R.string.conversations_strings_geotag_ask_dialog_title_txt);
        cdf.setMessage(R.string.conversations_strings_geotag_ask_part1_txt);
        cdf.setPositiveButton(R.string.gui_yes_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                addImageWithGeotagChoice(true, uri, rememberChoice.get());
                dialog.dismiss();
            }
        });
        cdf.setNegativeButton(R.string.gui_no_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                addImageWithGeotagChoice(false, uri, rememberChoice.get());
                dialog.dismiss();
            }
        });
        cdf.setCheckBox(R.string.conversations_strings_geotag_ask_checkbox_txt,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {
                        rememberChoice.set(isChecked);
                    }
                });
        cdf.setChangeLater();
        cdf.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Add the image without location information
                addImageWithGeotagChoice(false, uri, false);
                dialog.dismiss();
            }
        });
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(cdf, "alert-dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Loads a draft into the composer, only while the editor is attached: a specific scheduled
     * draft when id is not -1 (it is deleted from storage), the latest scheduled draft for a new
     * intent (also deleted), otherwise the latest plain draft, which stays stored. A null draft is
     * passed on too.
     */
    private void updateComposerFromDraftStack(long id, boolean fromNewIntent) {
        if (mComposer != null && mEditorFragment != null && mEditorFragment.isAdded()) {
            ConversationId conversationId = mComposer.getConversation().getId();
            DraftsApi draftApi = ApiHolder.getApis().getDraftsManager();
            Draft latestDraft = null;
            if (id != -1) {
                // Delete only selected draft from the pile
                latestDraft = draftApi.getScheduledDraft(id, conversationId);
                draftApi.deleteScheduledDraft(id);
            } else {
                if (fromNewIntent) {
                    latestDraft = draftApi.getLatestScheduledDraft(conversationId);
                    if (latestDraft != null) {
                        draftApi.deleteScheduledDraft(latestDraft.getId());
                    }
                } else {
                    latestDraft = draftApi.getLatestDraft(conversationId);
                }
            }
            try {
                mComposer.setDraft(latestDraft);
            } catch (MediaContentRestrictionException e) {
                showExternalSendErrorToast(e.getContentStatus());
            }
            // In the new-message mode, a loaded draft's participants are put back into the
            // recipient editor.
            if (mCurrentUiMode == UiMode.MSG_LIST_NEW_MSG && latestDraft != null
                    && !latestDraft.getParticipants().isEmpty()) {
                ArrayList<String> participants = new ArrayList<String>();
                for (Participant participant : latestDraft.getParticipants()) {
                    participants.add(participant.getAddress());
                }
                mRecipientEditorFragment.addParticipantsToEditorAsync(participants);
            }
        }
    }

    private void loadNextDraftIfComposerEmpty() {
        // Runs only for a real conversation whose composer has no content (content type -1); a
        // previous load is cancelled first.
        if (mComposer != null
                && mComposer.getConversation().getId().getType() != ConversationId.Type.NO_CONVERSATION
                && mComposer.getComposerContentType() == -1) {
            if (mLoadNextDraftTask != null) {
                mLoadNextDraftTask.cancel(true);
            }
            mLoadNextDraftTask = new LoadNextDraftTask(mComposer.getConversation().getId());
            mLoadNextDraftTask.execute();
        }
    }

    /**
     * Deletes the conversation's stored draft, then loads the latest remaining one into the
     * composer, showing a progress dialog meanwhile and a toast when a draft was restored.
     */
    public final class LoadNextDraftTask extends AsyncTask<Void, Void, Void> {

        private final ConversationId mConversationId;

        LoadNextDraftTask(final ConversationId conversationId) {
            mConversationId = conversationId;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(
                    mConversationListActivity.getString(R.string.conversations_strings_loading_draft_txt));
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                ApiHolder.getApis().getDraftsManager().deleteDraft(mConversationId);
                updateComposerFromDraftStack(-1, false);
            } catch (Exception e) {
                // Any failure is passed to the terminal error handler instead of the post-execute
                // step.
                ErrorUtil.handleTerminalCheckedException("Exception when loading draft", e);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(final Void result) {
            dismissProgressDialog();

            if (isCancelled() || mConversationListActivity.isFinishing()) {
                return;
            }

            mConversationListActivity.invalidateOptionsMenu();
            mEditorFragment.updateComposerViews(true);
            if (mComposer.getComposerContentType() != -1) {
                ToastUtil.showShortToastAtTop(mConversationListActivity,
                        R.string.conversations_strings_composer_toast_previous_draft_restored_txt);
            }
        }
    }

    /**
     * Loads and removes the latest scheduled draft, then shows the scheduler when the composer
     * carries a schedule time and re-enables draft saving.
     */
    public final class LoadLatestScheduledDraftTask extends AsyncTask<Void, Void, Void> {

        public LoadLatestScheduledDraftTask() {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            updateComposerFromDraftStack(-1, true);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isCancelled() || mConversationListActivity.isFinishing()) {
                return;
            }
            if (mComposer.getScheduledTime() != -1) {
                mEditorFragment.setMessageSchedulerVisibility(true);
            }
            mConversationListActivity.invalidateOptionsMenu();
            mStopDraftSavingFlag = false;
            mEditorFragment.updateComposerViews(true);
        }
    }

    /**
     * Prepares the composer on a background thread with content from the launch intent or from
     * stored drafts; while it runs, back is disabled, and a false result finishes the activity.
     */
    public final class InitConversationTask
            extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        private IntentData.SendIntentData mSendIntentData;

        InitConversationTask(final Context context,
                             final IntentData.SendIntentData sendIntentData) {
            mContext = context;
            mSendIntentData = sendIntentData;
        }

        @Override
        protected void onPreExecute() {
            mBackDisabled = true;
            if (mSendIntentData != null) {
                showProgressDialog(mConversationListActivity
                        .getString(R.string.conversations_strings_opening_conversation_txt));
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return prepareConversation();
        }

        /**
         * Content check: an empty or null body, an empty subject and no content uris count as
         * empty unless a forwarded or reply-all uri is present; a null body, subject "", no uris
         * and a forwarded uri therefore count as content.
         */
        private Boolean prepareConversation() {
            try {
                if (mSendIntentData != null) {
                    mComposer
                            .forceSendingTechAndRefresh(mSendIntentData.forcedSendingTechnology);

                    boolean seemsToHaveContent = false;
                    if (mSendIntentData != null) {
                        boolean isEmpty = mSendIntentData.body != null
                                ? mSendIntentData.body.isEmpty() : true;
                        if (isEmpty && mSendIntentData.subject != null) {
                            isEmpty = mSendIntentData.subject.isEmpty();
                        }
                        if (isEmpty) {
                            isEmpty = mSendIntentData.contentUris.isEmpty();
                        }
                        if (isEmpty && mSendIntentData.forwardedMessageUri != null) {
                            isEmpty = false;
                        }
                        if (isEmpty && mSendIntentData.replyAllMessageUri != null) {
                            isEmpty = false;
                        }

                        seemsToHaveContent = !isEmpty && mComposer != null;
                    }

                    // Restrictions are checked for the forwarded message first, then the content
                    // uris, keeping only the accepted ones, then the body; each non-OK status
                    // shows a toast.
                    if (seemsToHaveContent) {
                        RestrictionsChecker.ContentStatus limit = null;
                        boolean hasLocationImage = mComposer.hasLocationImage();
                        if (mSendIntentData.forwardedMessageUri != null) {
                            RestrictionsChecker restr = new RestrictionsChecker(
                                    mSendIntentData.forwardedMessageUri,
                                    mSendIntentData.forwardThreadId, mContext);
                            limit = restr.getContentStatus(hasLocationImage);
                            if (limit != RestrictionsChecker.ContentStatus.OK) {
                                showExternalSendErrorToast(limit);
                            }
                        } else if (mSendIntentData.contentUris != null
                                && !mSendIntentData.contentUris.isEmpty()) {
                            RestrictionsChecker restr = new RestrictionsChecker(
                                    mSendIntentData.contentUris, mContext,
                                    mSendIntentData.forcedSendingTechnology);
                            limit = restr.getContentStatus(hasLocationImage);
                            if (limit != RestrictionsChecker.ContentStatus.OK) {
                                // Keep only the accepted content
                                mSendIntentData.contentUris.clear();
                                mSendIntentData.contentUris.addAll(restr.getAcceptedContentUris());
                                showExternalSendErrorToast(limit);
                            }
                        } else if (mSendIntentData.body != null) {
                            RestrictionsChecker restr = new RestrictionsChecker(
                                    mSendIntentData.body);
                            limit = restr.getContentStatus(hasLocationImage);
                            if (limit != RestrictionsChecker.ContentStatus.OK) {
                                showExternalSendErrorToast(limit);
                            }
                        }

                        // These three statuses leave nothing usable, so false is returned and the
                        // activity finishes.
                        if (limit != null
                                && (limit == RestrictionsChecker.ContentStatus.CANNOT_ADD_CONTENT
                            || limit == RestrictionsChecker.ContentStatus.VIDEO_TOO_LARGE
                            || limit == RestrictionsChecker.ContentStatus.AUDIO_TOO_LARGE)) {
                            // If there is nothing to attach, we can't proceed further, return false.
                            return false;
                        }

                        boolean activityLaunchedForForwarding =
                                mSendIntentData.forwardedMessageUri != null
                                        && mSendIntentData.forwardedMessageUri != Uri.EMPTY;

                        // A forwarded MMS loads its slideshow, an SMS its text and a joyn message
                        // its text or file; the source priority is copied.
                        if (activityLaunchedForForwarding) {
                            Uri forwardMessageUri = mSendIntentData.forwardedMessageUri;

                            if (mComposer != null) {
                                Message msg = MessageUtil.fromUri(
                                        mConversationListActivity, forwardMessageUri);
                                if (msg instanceof MmsMessage) {
                                    MmsMessage mmsMsg = (MmsMessage) msg;
                                    try {
                                        mComposer.loadSlideShowModelFromMmsMessageUri(
                                                mConversationListActivity, mmsMsg);
                                    } catch (MmsException e) {
                                        // Nothing much to do here.
                                    }
                                } else if (msg instanceof SmsMessage) {
                                    SmsMessage smsMsg = (SmsMessage) msg;
                                    mComposer.setText(smsMsg.bodyText, false);
                                } else if (msg instanceof JoynMessage) {
                                    JoynMessage joynMessage = (JoynMessage) msg;
                                    ImMessageStorageApi.ImMessageType type = joynMessage.mImMsgType;
                                    switch (type) {
                                    case TEXT_MESSAGE:
                                        mComposer.setText(joynMessage.mData, false);
                                        break;
                                    case FILE_MESSAGE:
                                        mComposer.loadSlideShowModelFromJoynMessageUri(joynMessage);
                                        break;
                                    default:
                                        ErrorUtil.handleUnsupportedCase("Unexpected joyn msg type "
                                                + type);
                                        break;
                                    }
                                }

                                if (msg != null) {
                                    mComposer.setMessagePriority(msg.mPriority);
                                }
                            }

                            Message msg =
                                    MessageUtil.fromUri(
                                            mConversationListActivity, forwardMessageUri);
                            // For a forwarded MMS with content type 1 the subject gets the forward
                            // prefix: with prefix P and subject S the result is "P S", a subject
                            // already starting with P is kept, and without a subject it becomes
                            // empty.
                            if (mComposer.getComposerContentType() == 1
                                    && msg instanceof MmsMessage) {
                                String subject = "";
                                String originalSubject = ((MmsMessage) msg).mSubject;
                                if (!TextUtils.isEmpty(originalSubject) || originalSubject != null
                                        && MmsConfig.getMmsSubjectEnabled()) {
                                    String prefix =
                                            mConversationListActivity
                                                    .getResources()
                                                    .getString(
                                                            R.string.conversations_strings_mms_subject_prefix_forward_txt);
                                    if (prefix != null) {
                                        subject = originalSubject.startsWith(prefix) ? originalSubject
                                                                             : prefix + " " + originalSubject;
                                    }
                                }
                                mComposer.setSubject(subject);
                            }
                        } else {
                            // For non-forward content the body and forced technology are applied;
                            // content uris are added only with the storage permission, one uri by
                            // its mime type and several through
                            // handleSendMultipleIntentContentUris.
                            String body = mSendIntentData.body;
                            if (body != null) {
                                mComposer.setText(body, false);
                            }
                            mComposer.forceSendingTechAndRefresh(
                                    mSendIntentData.forcedSendingTechnology);

                            ArrayList<Uri> contentUris = mSendIntentData.contentUris;

                            if (!contentUris.isEmpty() && PermissionUtils.hasPermission(
                                    mConversationListActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String mime;
                                if (contentUris.size() == 1) {
                                    final Uri uri = contentUris.get(0);
                                    if (mComposer == null) {
                                        // Composer is not yet ready.
                                        return true;
                                    }
                                    try {
                                        mime = MediaUtil.getMimeType(mConversationListActivity, uri);
                                        if (ContentType.isImageType(mime)) {
                                            if (MmsConfig.shallWeAskWhetherGeotagShallBeIncluded()
                                                    && MediaUtil.hasLocationInformation(uri,
                                                    mConversationListActivity)) {
                                                // Ask the user on the UI thread whether to include geotag
                                                Runnable runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showGeotagDialog(uri);
                                                    }
                                                };
                                                mConversationListActivity.runOnUiThread(runnable);
                                            } else {
                                                mComposer.addImage(uri,
                                                        false,
                                                        MmsConfig.shallGeotagBeIncluded());
                                            }
                                        } else if ("text/x-vCard".equalsIgnoreCase(mime)) {
                                            handleVcardType(uri, true);
                                        } else if ("text/x-vCalendar".equalsIgnoreCase(mime)) {
                                            final Uri vCalendarFileUri =
                                                    VCalendarUtil.createVCalendarFileFromInputStream(
                                                            mConversationListActivity, uri);
                                            if (vCalendarFileUri != null) {
                                                mComposer.addMedia(vCalendarFileUri, true);
                                            }
                                        } else {
                                            mComposer.addMedia(uri);
                                        }
                                    } catch (final ResizeException e) {
                                        LogUtil.e("Could not resize image enough to fit the message", e);
                                        handleResizeException(e);
                                    } catch (IOException | MmsException e) {
                                        handleMmsException();
                                    } catch (ContentRestrictionException e) {
                                        handleContentRestrictionException();
                                    } catch (final SecurityException e) {
                                        handleSecurityException();
                                    }  catch (MediaContentRestrictionException e) {
                                        showExternalSendErrorToast(e.getContentStatus());
                                    }
                                } else {
                                    handleSendMultipleIntentContentUris(contentUris);
                                }
                            }
                        }
                    } else {
                        updateComposerFromDraftStack(mSendIntentData.scheduledDraftId, false);
                    }
                } else {
                    updateComposerFromDraftStack(-1, false);
                    if (mSelectedItemsMap == null) {
                        mComposer.clearFileUriMap();
                    } else {
                        mComposer.updateSelectedFileUris(mSelectedItemsMap);
                        mSelectedItemsMap.clear();
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Error while loading conversation", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Back is re-enabled and the progress dialog closed in every outcome, including
            // cancellation.
            mBackDisabled = false;
            dismissProgressDialog();
            if (!result) {
                if (!mConversationListActivity.isFinishing()) {
                    mConversationListActivity.finish();
                }
            } else {
                if (isCancelled() || mConversationListActivity.isFinishing()) {
                    return;
                }

                // The editor is shown only while the message pane is visible, with the scheduler
                // when a schedule time is set.
                if (isMsgListContentAreaVisible()) {
                    setEditorFragmentVisibility(true);
                    if (mComposer.getScheduledTime() != -1) {
                        mEditorFragment.setMessageSchedulerVisibility(true);
                    }
                    mEditorFragment.updateComposerViews(true);
                }
                mConversationListActivity.invalidateOptionsMenu();
            }
        }

        @Override
        protected void onCancelled() {
            mBackDisabled = false;
            dismissProgressDialog();
        }
    }

    /**
     * Cancels a previous initialization and starts a new one only when text messaging is enabled;
     * the storage permission is asked for only when the draft has attachments, and the task runs
     * after the answer whether or not it was granted.
     */
    private void initConversation(IntentData.SendIntentData sendIntentData) {
        if (mInitConversationTask != null) {
            mInitConversationTask.cancel(true);
            mInitConversationTask = null;
        }
        boolean isTextMessagingEnabled = UiConfig.isTextMessagingEnabled(mConversationListActivity);
        if (isTextMessagingEnabled) {
            mInitConversationTask = new InitConversationTask(
                    mConversationListActivity.getApplicationContext(), sendIntentData);

            if (PermissionUtils.hasPermission(mConversationListActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || mComposer.getConversation() == null
                    || !MessageUtil.hasDraftWithAttachments(mComposer.getConversation().getId())) {
                // If we do have permission or there is no attachments, we are ready to roll!
                mInitConversationTask.execute();
            } else {
                // Ask for permission to access files, then continue loading.
                PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onPermissionResponse(boolean success) {
                        if (mInitConversationTask != null) {
                            mInitConversationTask.execute();
                        }
                    }
                };
                PermissionUtils.handleOptionalPermissionRequest(mConversationListActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, callback, false);
            }
        }
    }

    /**
     * The bar is hidden first; for group conversations the muted state is read on the thread pool
     * and applied afterwards.
     */
    private void setupMuteNotificationBar(final ConversationId conversationId) {
        setMuteNotificationBarVisibility(false);
        if (ConversationId.Type.JOYN_GROUP_CONVERSATION != conversationId.getType()) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ApiHolder.getApis().getConversationManager()
                        .isGroupChatMuted(conversationId);
            }

            @Override
            protected void onPostExecute(Boolean shouldSeeMuteBar) {
                setMuteNotificationBarVisibility(shouldSeeMuteBar);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the Critical level acts: a non-empty composer is marked dirty and saved synchronously
     * so the draft exists before the process can be killed.
     */
    @Override
    public void onTrimMemory(final LowMemoryManager.OnTrimMemoryLevel trimMemoryLevel) {
        switch (trimMemoryLevel) {
            case Critical:
                if (mComposer != null && !mComposer.isEmpty()) {
                    mComposer.setDirty(true);
                    saveDraftSync(mComposer); //Persist current draft, in case the app is brutaly shut down.
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    @Override
    public void onScrollStarted() {
        hideInputMethodandClearTextFocus();
    }

    /**
     * The two content areas are exclusive: one is visible and the other gone.
     */
    private void showMsgListContentArea() {
        mMsgListContentArea.setVisibility(View.VISIBLE);
        mConvListContentArea.setVisibility(View.GONE);
    }

    private void showConvListContentArea() {
        mMsgListContentArea.setVisibility(View.GONE);
        mConvListContentArea.setVisibility(View.VISIBLE);
    }

    /**
     * Sets each fragment's menu flag to match the visible pane; forward mode hides the list menu,
     * bubble mode always hides the editor menu, and the options menu is rebuilt.
     */
    private void updateOptionMenu() {
        if (isMsgListContentAreaVisible() ) {
            if (mMsgListFragment != null) {
                mMsgListFragment.mIsMenuVisible = true;
            }
            if (mEditorFragment != null) {
                mEditorFragment.mIsMenuVisible = true;
            }
            if (mConvListFragment != null) {
                mConvListFragment.mIsMenuVisible = false;
            }
        } else if (mConvListContentArea.getVisibility() == View.VISIBLE) {
            if (mMsgListFragment != null) {
                mMsgListFragment.mIsMenuVisible = false;
            }
            if (mEditorFragment != null) {
                mEditorFragment.mIsMenuVisible = false;
            }
            if (mConvListFragment != null) {
               if (mIsInForwardMode) {
                   mConvListFragment.setMenuVisibility(false);
               } else {
                   mConvListFragment.setMenuVisibility(true);
                   mConvListFragment.mIsMenuVisible = true;
               }
            }
        }
        if (mIsBubble) {
            if (mEditorFragment != null) {
                mEditorFragment.mIsMenuVisible = false;
            }
        }
        if (null != mConversationListActivity) {
            mConversationListActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Returns to the list pane: clears forward and intent state, shows and reloads the list, marks
     * the conversation as not displayed, saves a dirty draft or deletes obsolete threads, removes
     * the message pane fragments and dismisses snackbars.
     */
    public void backToConversationList() {

        mIsInForwardMode = false;
        mForwardMsgUri = null;
        mIntentData = null;

        // The composer is captured before the pane switch so the draft saved below is the one that
        // was being edited.
        Composer savedComposer = mComposer;
        showConvListContentArea();
        updateOptionMenu();
        updateActionBar();
        setConvListFragmentVisibility(true);
        if (mConvListFragment != null && mConvListFragment.isAdded()) {
            // In search mode the list is not reloaded; the search view is expanded again below
            // instead.
            if (!mIsInSearchMode) {
                mConvListFragment.reloadData(mIsInForwardMode);
                mConvListFragment.enableLongClickOnConvList();
            }
        }
        ApiHolder.getApis().getConversationManager().mConversationVisibility = false;

        // The draft is saved only when dirty and no send is in progress; the flag is then cleared
        // either way.
        if ((savedComposer != null && savedComposer.isDirty()) && (!mStopDraftSavingFlag)) {
            saveDraft(savedComposer);
        } else {
            if (mConvListFragment != null) {
                mConvListFragment.asyncDeleteObsoleteThreads();
            }
        }
        mStopDraftSavingFlag = false;
        setMsgListFragmentVisibility(false);

        hideInputMethodandClearTextFocus();

        if (mConvListFragment != null) {
            mConvListFragment.updateNewConversationButton(true);
            if (mIsInSearchMode) {
                mConvListFragment.expandSearchView(getSearchString());
            }
        }

        if (mComposer != null) {
            mComposer.removeDraft();
        }

        if (mEditorFragment != null && mEditorFragment.isResumed()) {
            mEditorFragment.hidePileView();
        }

        if (mAttachmentBarFragment != null) {
            setAttachmentBarFragmentVisibility(false);
        }

        setRecipientFragmentVisibility(false);
        if (mMsgListFragment != null) {
            mMsgListFragment.dismissNewMessageSnackbar();
        }
        if (mScheduledMessageSnackbarHelper != null) {
            mScheduledMessageSnackbarHelper.dismissPopup();
        }
    }

    /**
     * Builds the action bar for the visible pane: in the list pane, forward mode shows the picker
     * title, otherwise the list custom view is used and the mode returns to CONV_LIST; in the
     * message pane, the recipient view is filled from the composed conversation and the recipient
     * editor is shown in the new-message mode.
     */
    public void updateActionBar() {
        if (mActionBarController == null) {
            mActionBarController = new ActionBarController(mConversationListActivity);
        }

        if (mCustomViewManager == null) {
            mCustomViewManager = new ActionBarCustomViewManager();
        }

        ActionBar actionBar = mConversationListActivity.getActionBar();

        if (isConvListContentAreaVisible()) {
            // Set up home button action.
            if (mIsInForwardMode) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setTitle(R.string.conversations_strings_conversation_picker_dialog_title_txt);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                View view = mCustomViewManager.getViewForUiMode(UiMode.CONV_LIST, actionBar);
                mCustomViewManager.clearMsgListView();
                mActionBarController.update(UiMode.CONV_LIST, view, true);
                mCurrentUiMode = UiMode.CONV_LIST;
            }
        } else {
            final Conversation conversation = mComposer.getConversation();

            if (conversation == null) {
                //conversation not yet initalized so actionbar update is not needed
                return;
            }

            // Set up home button action and get the potential custom view
            UiMode uiMode = mCurrentUiMode;
            View customView = mCustomViewManager.getViewForUiMode(uiMode, actionBar);
            if (customView instanceof ConversationRecipientActionView) {
                ConversationRecipientActionView view =
                        (ConversationRecipientActionView) customView;
                view.update(mConversationListActivity, conversation.getParticipants(),
                        conversation.getId());
            }

            // The controller treats a missing attachment bar as a closed picker.
            boolean isPickerClosed = mAttachmentBarFragment == null
                    || mAttachmentBarFragment.isPickerClosed();
            mActionBarController.update(uiMode, customView, isPickerClosed);
            if (uiMode == UiMode.MSG_LIST_NEW_MSG) {
                setRecipientFragmentVisibility(true);
            }
            if (mIsBubble) {
                mActionBarController.hideActionBackPressBar();
            }
        }
    }

    public boolean isSearchBoxVisible() {
        if (mConvListFragment != null) {
            return mConvListFragment.isSearchBoxVisible();
        }
        return false;
    }

    /**
     * Acts only for the composed group conversation: the editor is hidden on the main thread while
     * the message pane is visible, and the participants are reloaded.
     */
    @Override
    public void onLeaveImGroupConversation(final ImGroupConversationId imConversationId) {
        if (DEBUG) {
            LogUtil.log("ImGroupConversation '").add(imConversationId)
                    .add("manually terminated by user'").flushAsDebug();
        }
        if (!imConversationId.equals(mComposer.getConversation().getId().getImConversationId())) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isMsgListContentAreaVisible()) {
                    setEditorFragmentVisibility(false);
                }
            }
        });

        updateRecipients(mComposer.getConversation());
    }

    /**
     * Reloads the participants of the composed conversation whenever a participant's status
     * changes in it.
     */
    final class GroupParticipantEventListener implements ImGroupParticipantEventListener {

        @Override
        public void onStatusUpdate(ImGroupConversationId imConversationId, ImContactId imContactId,
                ImConversationApi.ImParticipantStatus state) {
            if (DEBUG) {
                LogUtil.log("ImConversationId '").add(imConversationId)
                        .add("' imContactId '").add(imContactId).add("' state '").add(state)
                        .add("'").flushAsDebug();
            }
            if (imConversationId.equals(mComposer.getConversation().getId().getImConversationId())) {
                updateRecipients(mComposer.getConversation());
            }
        }

    }

    /**
     * Group status changes of the composed conversation reload recipients and re-show the editor
     * unless the user ended the chat; messages and file invitations for the displayed one-to-one
     * conversation force JOYN, redraw the editor and accept the session.
     */
    final class ImConversationEventListener implements ImConversationReceptionEventListener,
            ImGroupConversationEventListener {

        @Override
        public void onStatusChange(ImGroupConversationId imConversationId,
                ImConversationApi.ImGroupConversationStatus state) {
            if (DEBUG) {
                LogUtil.log("ImConversationId '").add(imConversationId)
                        .add("' state '").add(state).add("'").flushAsDebug();
            }
            if (imConversationId.equals(mComposer.getConversation().getId().getImConversationId())) {
                updateRecipients(mComposer.getConversation());
                PropertyLoader loader =
                        mComposer.getConversation().groupChatTerminatedByUserAsHeavyProperty()
                                .loadWith(Forklift.getInstance());
                loader.mOnCompleteImpl = new OnComplete1<Boolean>() {
                    @Override
                    public void onComplete(Boolean terminatedByMyself) {
                        if (!terminatedByMyself && isMsgListContentAreaVisible()) {
                            setEditorFragmentVisibility(true);
                        }
                    }
                };
                loader.mForceRefresh = true;
                loader.start();
            }
        }

        @Override
        public void onTextMessageReceived(ImConversationId imConversationId,
                                          ImTextMessage messageRoot) {
            ImOne2OneConversationId accept = null;
            ConversationManager convManager = ApiHolder.getApis().getConversationManager();
            if (!convManager.mConversationVisibility) {
                // Do not refresh anything unless the conversation is actually displayed.
                return;
            }
            ConversationId conversationId = convManager.mLastOpenedConversationId;
            switch (conversationId.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    accept = conversationId.getImConversationId().asOne2OneId();
                    break;
                default:
                    // Nothing to do, we are not in any one-to-one conversation.
                    break;
            }
            // When the displayed conversation is not one-to-one, accept is null and the event is
            // ignored.
            if (!imConversationId.equals(accept)) {
                return;
            }
            mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.JOYN);

            updateEditorFragmentComposerViews();
            checkAndAcceptSessionOnConversationOpen(accept);
        }

        @Override
        public void onGeolocMessageReceived(ImConversationId imConversationId,
                                            ImGeolocMessage messageRoot) {
            ImOne2OneConversationId accept = null;
            ConversationManager convManager =
                    ApiHolder.getApis().getConversationManager();
            if (!convManager.mConversationVisibility) {
                // Do not refresh anything unless the conversation is actually displayed.
                return;
            }
            ConversationId conversationId = convManager.mLastOpenedConversationId;
            switch (conversationId.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    accept = conversationId.getImConversationId().asOne2OneId();
                    break;
                default:
                    // Nothing to do, we are not in any one-to-one conversation.
                    break;
            }
            if (!imConversationId.equals(accept)) {
                return;
            }
            mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.JOYN);

            updateEditorFragmentComposerViews();
            checkAndAcceptSessionOnConversationOpen(accept);
        }

        @Override
        public void onFileMessageInvitationReceived(ImConversationId imConversationId,
                ImConversationReceptionEventListener.ImInvitationStatus status,
                ImFileMessage fileRoot) {
            ImOne2OneConversationId accept = null;
            ConversationManager convManager = ApiHolder.getApis().getConversationManager();
            if (!convManager.mConversationVisibility) {
                // Do not refresh anything unless the conversation is actually displayed.
                return;
            }
            ConversationId conversationId = convManager.mLastOpenedConversationId;
            switch (conversationId.getType()) {
                case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                    accept = conversationId.getImConversationId().asOne2OneId();
                    break;
                default:
                    // Nothing to do, we are not in any one-to-one conversation.
                    break;
            }
            if (!imConversationId.equals(accept)) {
                return;
            }
            mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.JOYN);

            updateEditorFragmentComposerViews();
            checkAndAcceptSessionOnConversationOpen(imConversationId);
        }

        @Override
        public void onGroupConversationInvitationReceived(ImGroupConversationId imConversationId,
                ImConversationReceptionEventListener.ImInvitationStatus status,
                ImTextMessage messageRoot) {
            // Nothing to do...
        }

    }

    /**
     * Refuses only when MMS is disabled and the intent is SENDTO with an mms, mmsto or mailto
     * scheme; every other intent is allowed.
     */
    private static boolean checkActivityLaunchAllowed(final Intent intent) {
        if (!MmsConfig.getMmsEnabled()) {
            if (DEBUG) {
                LogUtil.d("MMS is disabled");
            }
            if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    if ("mmsto".equalsIgnoreCase(scheme) || "mms".equalsIgnoreCase(scheme)
                            || "mailto".equalsIgnoreCase(scheme)) {
                        if (DEBUG) {
                            LogUtil.d("Activity launched with an mms scheme");
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
