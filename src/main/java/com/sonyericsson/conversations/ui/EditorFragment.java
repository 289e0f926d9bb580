/*
 * Builds and drives the message editor: the subject field, the body input, the attachment pile,
 * the schedule row, the priority icon, and either one send button or two SIM-specific send
 * buttons. The Composer passed to the constructor or to setComposer holds the message. The
 * fragment reads the Composer to update its views and writes user edits back to it. The Composer
 * calls back through the listeners registered here, and user actions go to the host through
 * mCallback. A send click first records copies of image and video attachments, then picks a
 * subscription and asks the host to send. runSendAnimation then clears the editor; the
 * mSendAnimationActive flag holds back text clearing and button changes until the animation ends.
 * A composer must be set before the view is created, because onCreateView and the lifecycle
 * callbacks use the helpers built from it.
 */
package com.sonyericsson.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.action.LeaveConversationTask;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.attachments.actions.Attachment;
import com.sonyericsson.conversations.ui.pileview.ExpandedPileViewActivity;
import com.sonyericsson.conversations.ui.pileview.PileItem;
import com.sonyericsson.conversations.ui.pileview.PileView;
import com.sonyericsson.conversations.ui.pileview.PileViewController;
import com.sonyericsson.conversations.ui.util.EditorFragmentMenuHelper;
import com.sonyericsson.conversations.ui.util.IsComposingManager;
import com.sonyericsson.conversations.ui.util.MessageListMenuCallback;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ImageUtil;
import com.sonyericsson.conversations.util.PackageUtil;
import com.sonyericsson.conversations.util.SubscriptionUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.MediaUtil;
import com.google.android.mms.ContentType;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.conversation.ImConversationApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Fragment including editor/composer view and send button
 */
public final class EditorFragment extends Fragment implements EditorFragmentListener,
        PileViewController.ExpandedPileViewController, IsComposingManager.ComposingListener,
        MessageListMenuCallback {

    /**
     * Prediction identifier
     */
    public static final String IME_OPTIONS_PREDICTION_IDENTIFIER = "com.sonyericsson.textinput.uxp:app:"
            + ConversationsApp.getAppContext().getPackageName() + ";contactId:";

    /**
     * Gates debug-only logging in onDestroy and in the leave-conversation success callback.
     */
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Request code used for identifying wallpaper request.
     */
    private static final int REQUEST_CODE_WALLPAPER = 106;

    /**
     * Request code used for identifying expanded pile view request.
     */
    private static final int REQUEST_CODE_EXPANDED_PILE = 107;

    /**
     * Marks that no last active subscription is known.
     */
    private static final int MESSAGEID_DEFAULT_DATA_SUBSCRIPTION = -1;

    /**
     * Editor action id used for sending the message from the keyboard.
     */
    private static final int IME_ACTION_SEND_MESSAGE = 10;

    /**
     * Animation run when a message is sent.
     */
    public AnimatorSet mSendAnimation;

    /**
     * Boolean that keeps track of state of AnimatorSet used for send button
     */
    private boolean mSendAnimationActive;

    /**
     * Whether the fragment view is currently created.
     */
    private boolean mIsActive;

    /**
     * The task used by {@link com.sonyericsson.conversations.ui.EditorFragment#onLeaveImGroupConversation()}.
     */
    private LeaveConversationTask mLeaveConversationTask;

    /**
     * Bound to the main looper so listeners can defer UI work to after the current event, such as
     * moving focus from the subject, switching between IM and text mode, or hiding the keyboard;
     * onDestroy removes every pending callback.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Shown instead of mSendButton while multi-SIM is active; each carries the subscription id
     * that the shared send click listener reads when that button is pressed.
     */
    private ConversationDualSimSendButton mDualSimSendButton1;
    private ConversationDualSimSendButton mDualSimSendButton2;
    /**
     * URIs of image and video attachments that were copied when send was clicked; the list is
     * rebuilt on every send click and deleteTempFileCacheDir deletes the files behind these URIs.
     */
    ArrayList<Uri> mTempCacheDirVideoURIS;
    /**
     * Subscription of the last message passed to setLastMessage, or
     * MESSAGEID_DEFAULT_DATA_SUBSCRIPTION when none is known; setComposer resets it on multi-SIM,
     * and refreshDualSimButtons uses it to update the button images.
     */
    private int mLastActiveSubscriptionId = MESSAGEID_DEFAULT_DATA_SUBSCRIPTION;
    /**
     * Attachment pile; created in initPileView and read by the send click listener and the cache
     * cleanup methods to find the current pile items.
     */
    PileView mPileView;
    /**
     * Links the pile view to the composer; initPileView rebuilds it whenever the composer is
     * replaced, after the old controller's composer and listener are cleared.
     */
    private PileViewController mPileViewController = null;

    /**
     * Holds the message being edited; many methods use it without a null check, so it must be set
     * before the fragment starts or builds its view.
     */
    Composer mComposer;

    // Watcher that reports the typing state for IM messages.
    IsComposingManager mIsComposingWatcher;

    // The callback for parent activity that should implement EditorFragmentCallback.
    public EditorFragmentCallback mCallback;

    /**
     * Root view of the editor.
     */
    private ViewGroup mEditorView;

    /**
     * The container holding the subject field, image button and the message editbox.
     */
    private ViewGroup mEditContainer;

    /**
     * The subject input for MMS messages
     */
    public EditText mSubjectInput;

    /**
     *  The message count indicator. Used by the TextInputInfoBoxHandler to show sms counter
     *  resizing text and mms info
     */
    private TextInputInfoBoxHandler mTextInputInfoBoxHandler;

    /**
     * Watcher used to manage all Subject TextView text changes.
     */
    private SubjectTextWatcher mSubjectTextWatcher;

    /**
     * Help class for new message scheduling view. Handles text updates with date and time.
     */
    private MessageScheduleViewHelper mScheduleViewHelper;

    /**
     * The main message body input for text and MMS messages
     */
    public EditText mBodyInput;

    /**
     * Indicates that subject field should be kept visible even if there is no subject text.
     * This should set to false if removing subject is forced.
     */
    public boolean mShowEmptySubject = false;

    /**
     * Manages menu option and initialization of wallpaper task. Also shows Tooltip if met
     * criteria.
     */
    private EditorFragmentMenuHelper mMenuHelper;

    /**
     * This flag maintains the state of texting feature based on the provisioning
     */
    private boolean mIsTextMessagingEnabled = true;

    /**
     * Maintains state of menu visibility.
     */
    public boolean mIsMenuVisible = true;

    /**
     * Keeps track if current editor is in a bubble or not.
     */
    private boolean mIsBubble = false;

    /**
     * Empty constructor; the fragment needs a composer set through
     * {@link EditorFragment#setComposer(Composer)} before it is used.
     */
    public EditorFragment() {
        // The fragment only works after setComposer; the helpers this constructor skips stay null
        // until setComposer creates them.
        LogUtil.w("Empty constructor called, this could lead to strange behavior");
    }

    /**
     * Creates an EditorFragmentMenuHelper with the composer
     *
     * @param composer Composer
     */
    @SuppressLint("ValidFragment")
    @SuppressWarnings("SameParameterValue")
    public EditorFragment(Composer composer) {
        // The composer is stored first, so that the helpers built next and the listener
        // registration all see it.
        mComposer = composer;
        // The menu helper keeps a reference to this fragment; onCreateView later gives it the
        // activity and the force-message-type flag.
        mMenuHelper = new EditorFragmentMenuHelper(this);
        mMenuHelper.mComposer = composer;
        mScheduleViewHelper = new MessageScheduleViewHelper(mComposer);
        // Registers this fragment with the composer so the composer can call back into it, for
        // example to add or remove attachments or report a provisioning change.
        setEditorFragmentListener();
    }

    /**
     * onCreate runs before onCreateView, so the input method manager cached here is ready before
     * the body input's listeners, which restart input and hide the keyboard through it, can fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInputMethodManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With no activity, or one that is finishing, no view is built; mIsActive stays false, so
        // updateCounterAndButtons does nothing.
        if(getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        // Activity is declared @Nullable but seems like it cannot be null.
        mMenuHelper.mActivity = getActivity();
        // Read on every view creation, so a configuration change is picked up the next time the
        // view is built.
        mMenuHelper.mEnableForceMessageType = MmsConfig.isEnableForceMessageType();
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mEditorView = (ViewGroup)inflater.inflate(R.layout.semc_editor_fragment,
                container, false);

        // Prepare for PileView.
        initPileView();

        // Container for both subject field and message text box
        mEditContainer = (ViewGroup) mEditorView.findViewById(R.id.conversation_edit_container);

        if (mEditorView != null) {
            // The subject field is always looked up, but the watcher and length filter below only
            // exist when MMS subjects are enabled; showSubjectField and
            // removeSubjectAndSubjectField check the same flag before touching the watcher.
            mSubjectInput = (EditText) mEditorView.findViewById(R.id.conversation_edit_subject);
            // Applies the editor text color and the dimmed hint color; see updateTextColor.
            updateTextColor(mSubjectInput);
            if (MmsConfig.getMmsSubjectEnabled()) {
                // The watcher copies subject edits into the composer and reports first-entered and
                // all-deleted events once showSubjectField sets its listener and starts it.
                mSubjectTextWatcher = new SubjectTextWatcher(mComposer, mSubjectInput);

                // Add a LengthFilter to the subject input field.
                InputFilter[] filterArray = {new InputFilter.LengthFilter(40)};
                // setFilters replaces any filters set in the layout, so the subject is limited to
                // 40 characters and nothing else.
                mSubjectInput.setFilters(filterArray);
            }
            mSubjectInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Enter in the subject moves focus to the body. The move is posted so it runs
                    // after the key event has finished being dispatched, rather than inside this
                    // handler.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBodyInput.requestFocusFromTouch();
                            }
                        });
                    }
                    // Returning false leaves the key unconsumed, so the EditText still handles
                    // Enter itself.
                    return false;
                }
            });
            mSubjectInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the subject need no extra handling.
                }
            });
            mSubjectInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus re-checks whether the send button may be enabled, since the
                    // subject can make the message sendable.
                    if (!hasFocus) {
                        onComposerStateChanged();
                    }
                }
            });
        }

        // The body input must exist before initWarningTextView runs, because the info box handler
        // built there is given mBodyInput.
        initTextInput();
        initWarningTextView(mEditorView);

        // The helper builds the date and time views inside this container;
        // setMessageSchedulerVisibility later shows it or hides it and clears it.
        mMessageSchedulerContainer = (ViewGroup) mEditorView.findViewById(
                R.id.message_scheduler_container);
        mScheduleViewHelper.initScheduleView(getContext(), mMessageSchedulerContainer);

        // Both the single send button and the two SIM buttons are looked up;
        // makeSendButtonsVisible decides which ones are visible.
        mSendButton = (ImageButton) mEditorView.findViewById(R.id.conversation_send_button);
        mDualSimSendButton1 = (ConversationDualSimSendButton)
                mEditorView.findViewById(R.id.conversation_send_button1);
        mDualSimSendButton2 = (ConversationDualSimSendButton)
                mEditorView.findViewById(R.id.conversation_send_button2);

        // One listener serves the single send button and both SIM buttons; the clicked view
        // decides which subscription is used.
        mSendButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before sending, each pile item is checked. Videos whose URI has a path, and
                // every image, get a MediaUtil copy call, and their URIs are recorded for
                // deleteTempFileCacheDir. An IOException on one item is logged and the loop goes
                // on with the next item.
                if(mPileView != null && mPileView.getPileItems() != null &&
                    mPileView.getPileItems().size() > 0) {
                    // A fresh list is made on every click, so only the URIs from the latest send
                    // click stay available for deletion.
                    mTempCacheDirVideoURIS = new ArrayList<>();
                    ArrayList<PileItem> pileItems = mPileView.getPileItems();
                    for (int i = 0; i < pileItems.size(); i++) {
                        PileItem item = pileItems.get(i);

                        try {
                            String mimeType = MediaUtil.getMimeType(getContext(), item.getUri());
                            // Storing the copy only for images and videos
                            if (((item.getUri().getPath() != null && ContentType.isVideoType(mimeType)) ||
                                ContentType.isImageType(mimeType))) {
                                if (ContentType.isVideoType(mimeType)) {
                                    MediaUtil.getExtVideoFileDir(getContext(), item.getUri());
                                } else if (ContentType.isImageType(mimeType)) {
                                    MediaUtil.getContentPhotoUriFile(getContext(), item.getUri());
                                }
                                mTempCacheDirVideoURIS.add(item.getUri());
                            }
                        } catch (IOException e) {
                            LogUtil.e("Unexpected IOException.", e);
                        }
                    }
                }

                // Logged only when test logging is on, to mark the start of send for performance
                // measurement.
                if (LogUtil.isTestLogEnabled()) {
                    LogUtil.d("Performance - Send button is clicked");
                }

                // Subscription choice. A single-SIM device uses the default SMS subscription. On
                // multi-SIM, a SIM button gives its own id; any other view gives the first active
                // id, so with active ids [3, 5] the plain button sends on 3. With no active ids
                // the click ends here and nothing is sent.
                int subscriptionId = SubscriptionUtil.getDefaultSmsSubscriptionId();
                // switch to the corresponding subscription id in multi sim devices
                if (SubscriptionUtil.getInstance().isMultiSimDevice()) {
                    if (view instanceof ConversationDualSimSendButton) {
                        subscriptionId = ((ConversationDualSimSendButton) view).
                                getSubscriptionId();
                    } else {
                        List<Integer> subIdList = SubscriptionUtil.getInstance().
                                getActiveSubscriptionIds();
                        if (subIdList.isEmpty()) {
                            return;
                        }
                        subscriptionId = subIdList.get(0);
                    }
                }

                // When setAsDefaultIfNeeded returns true the click stops here and no message is
                // sent.
                if (PackageUtil.setAsDefaultIfNeeded(getActivity())) {
                    return;
                }

                // Resets the composing state held by the IM watcher; the watcher exists only in IM
                // mode.
                if (mIsComposingWatcher != null) {
                    // Notify about message sending, to reset send button icon
                    mIsComposingWatcher.messageWasSent();
                }

                // The host is cast to ConversationListActivity, whose UI controller's mIsSending
                // flag blocks a second send until the current one is done.
                final ConversationListActivity cla = (ConversationListActivity) getActivity();

                // To disable sending until sending animation is done or
                // cancelled.
                if (!cla.mUiController.mIsSending) {
                    // The host performs the send on the chosen subscription; the composer's file
                    // URI map is then cleared for the next message.
                    mCallback.onClickSendMessage(subscriptionId);
                    mComposer.clearFileUriMap();
                }

            }
        };
        // Multi-SIM buttons are wired here only when multi-SIM is already active; otherwise the
        // subscription listener set in onResume wires them later.
        mSendButton.setOnClickListener(mSendButtonClickListener);
        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
            refreshDualSimButtons();
        }

        mPreBtn = (ImageButton) mEditorView.findViewById(R.id.conversation_preview);
        // The preview listener is attached only where the configuration allows a preview button;
        // elsewhere the button has no click handling.
        if (UiConfig.isPreviewButtonAvailable()) {
            mPreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty message has nothing to preview, so the click is ignored.
                    if (mComposer.isEmpty()) {
                        return;
                    }

                    ConversationListActivity cla = (ConversationListActivity) getActivity();
                    // To disable preview image button until sending animation is done or
                    // cancelled.
                    if (!cla.mUiController.mIsSending) {
                        // Blocks repeated taps. The button stops responding for 500 ms after a
                        // click, and only while it is shown.
                        if (mPreBtn != null && mPreBtn.isShown()) {
                            mPreBtn.setClickable(false);
                            mPreBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPreBtn.setClickable(true);
                                }
                            }, 500);
                        }
                        mCallback.onClickPreBtn();
                    }
                }
            });
        }

        // A bubble host changes which menu is inflated, how the pile is drawn, and hides the
        // preview button.
        mIsBubble = getContext() instanceof ConversationListBubbleActivity;
        mPriorityView = (ImageView) mEditorView.findViewById(R.id.priority_icon);

        // Set only after every view is in place; updateCounterAndButtons refuses to run until
        // then, and onDestroyView clears it again.
        mIsActive = true;
        return mEditorView;
    }

    /**
     * The provisioning listener is registered in onStart and unregistered in onStop, so the
     * composer only reports provisioning changes while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register for provisioning manager.
        mComposer.registerProvisioningChangeListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open date and time pickers are closed on pause so they do not outlive the visible
        // screen.
        mScheduleViewHelper.dismissTimeAndDatePicker();
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStop cleans up in this order: it closes the tooltip, cancels a running send animation,
        // stops any leave-conversation task, and finally unregisters provisioning.
        if (mMenuHelper.mTooltipDialog != null && mMenuHelper.mTooltipDialog.isShowing()) {
            mMenuHelper.mTooltipDialog.dismiss();
        }

        if (mSendAnimation != null && mSendAnimation.isRunning()) {
            // Cancelling fires onAnimationCancel, which clears the body, restores the views'
            // positions and alpha, and resets mSendAnimationActive.
            mSendAnimation.cancel();
        }

        if (mLeaveConversationTask != null) {
            // cancel(true) may interrupt the task's thread; the reference is dropped so a later
            // leave request starts a new task.
            mLeaveConversationTask.cancel(true);
            mLeaveConversationTask = null;
        }

        mComposer.unregisterProvisioningChangeListener();
    }

    /**
     * A helper setup Joyn settings (ic_send_joyn).
     *
     * @param isImMessage indicate where it is in Joyn mode.
     */
    private void setJoynActive(final boolean isImMessage) {
        // Without an IM environment API nothing changes: the info box mode, the button icon and
        // the composing watcher all stay as they were.
        if (ApiHolder.getApis().getImEnvironmentApi() == null) {
            return;
        }

        if (mTextInputInfoBoxHandler!= null) {
            mTextInputInfoBoxHandler.setJoynMode(isImMessage);
        }

        // The UI work is posted to the main thread, so it runs after the current callback even
        // when called from the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On multi-SIM the SIM buttons redraw themselves for the mode; otherwise the
                // single button's icon switches between the IM and the text-message drawable.
                if (SubscriptionUtil.getInstance().isMultiSimActive()) {
                    refreshDualSimButtons();
                } else {
                    mSendButton.setImageResource(isImMessage ?
                            R.drawable.ic_send_joyn_stateful : R.drawable.ic_send_xms_stateful);
                }

                enableTextInput(true);

                // The composing watcher exists only in IM mode. It is added once when IM becomes
                // active, and removed, reset and cleaned up when IM ends, so typing notifications
                // are sent only for IM messages.
                if (isImMessage) {
                    // add text watchers if not exists
                    if (mIsComposingWatcher == null) {
                        mIsComposingWatcher = new IsComposingManager(EditorFragment.this);
                        mBodyInput.addTextChangedListener(mIsComposingWatcher);
                    }
                } else {
                    // remove text watchers if exists
                    if (mIsComposingWatcher != null) {
                        mBodyInput.removeTextChangedListener(mIsComposingWatcher);
                        mIsComposingWatcher.mIsComposing = false;
                        mIsComposingWatcher.cleanup();
                        mIsComposingWatcher = null;
                    }
                }
                updateCounterAndButtons();
                // Invalidating the menu makes onPrepareOptionsMenu run again, so the items follow
                // the new sending mode.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing mIsActive first makes updateCounterAndButtons do nothing while the view is
        // being torn down.
        mIsActive = false;
        // Ensure that the user is no longer composing.
        if (mIsComposingWatcher != null) {
            // The composing flag is cleared before cleanup; the watcher is then dropped, so the
            // next switch to IM mode creates a new one.
            mIsComposingWatcher.mIsComposing = false;
            mIsComposingWatcher.cleanup();
        }
        mIsComposingWatcher = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mCallback is set by the host and may still be null here, hence the check before
        // reporting that the editor is attached.
        if (mCallback != null) {
            mCallback.onEditorFragmentAttached();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DEBUG) {
            LogUtil.d("#onDestroy()");
        }

        // must remove all callbacks to avoid leaking references
        mHandler.removeCallbacksAndMessages(null);

        // Listeners are detached and references dropped so the composer, the info box and the pile
        // controller no longer point at this fragment's views.
        if (mBodyInput != null) {
            mBodyInput.setOnFocusChangeListener(null);
            mBodyInput.setOnEditorActionListener(null);
            mBodyInput = null;
        }
        if (mComposer != null) {
            mComposer.setComposerListener(null);
            mComposer.setEditorFragmentListener(null);
        }
        if (mTextInputInfoBoxHandler != null) {
            mTextInputInfoBoxHandler.mAddOrDeleteListener = null;
            mTextInputInfoBoxHandler.stop();
            mTextInputInfoBoxHandler = null;
        }
        if (mSubjectTextWatcher != null) {
            mSubjectTextWatcher.mAddOrDeleteListener = null;
            mSubjectTextWatcher.stop();
        }
        if (mPileViewController != null) {
            mPileViewController.mComposer = null;
            mPileViewController.mOnContentDeletedListener = null;
        }
        // Pairs with setSubscriptionsUpdatedListener in onResume.
        SubscriptionUtil.getInstance().removeSubscriptionsUpdatedListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuInflater util = getActivity().getMenuInflater();
        // A bubble host only gets the bubble menu with the call item; the other menu item fields
        // in the helper are not set for a bubble.
        if (mIsBubble) {
            util.inflate(R.menu.editor_fragment_options_menu_bubble, menu);
            mMenuHelper.mCallContactMenuItem = menu.findItem(R.id.menu_call_contact);
        } else {
            util.inflate(R.menu.editor_fragment_options_menu, menu);
            mMenuHelper.mAddSubjectMenuItem = menu.findItem(R.id.menu_add_subject);
            mMenuHelper.mAddRecipientToChatMenuItem = menu.findItem(R.id.menu_add_recipient_to_chat);
            mMenuHelper.mMuteChatMenuItem = menu.findItem(R.id.menu_mute_chat);
            mMenuHelper.mLeaveChatMenuItem = menu.findItem(R.id.menu_leave_chat);
            mMenuHelper.mConvertToSmsMenuItem = menu.findItem(R.id.menu_force_sms_option);
            mMenuHelper.mConvertToMmsMenuItem = menu.findItem(R.id.menu_force_mms_option);
            mMenuHelper.mRemoveSubjectMenuItem = menu.findItem(R.id.menu_remove_subject);
            mMenuHelper.mAddToContactMenuItem = menu.findItem(R.id.menu_add_to_contact);
            mMenuHelper.mSetPriorityMenuItem = menu.findItem(R.id.menu_set_priority);
            mMenuHelper.mSmsSendingMenuItem = menu.findItem(R.id.menu_sms_sending_option);
            mMenuHelper.mJoynSendingMenuItem = menu.findItem(R.id.menu_joyn_sending_option);
            mMenuHelper.mSetWallpaperMenuItem = menu.findItem(R.id.menu_set_wallpaper);
            mMenuHelper.mClearWallpaperMenuItem = menu.findItem(R.id.menu_clear_wallpaper);
            mMenuHelper.mCallContactMenuItem = menu.findItem(R.id.menu_call_contact);
            // While text messaging is disabled the edit items are turned off and adding a
            // recipient is blocked; mIsTextMessagingEnabled is updated in onResume.
            if (!mIsTextMessagingEnabled) {
                mMenuHelper.updateMenuEditItems(false);
                mMenuHelper.mAddRecipientToChatMenuItem.setEnabled(false);
            } else {
                mMenuHelper.mAddRecipientToChatMenuItem.setEnabled(true);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Every menu preparation re-applies mIsMenuVisible through the helper.
        setMenu(mIsMenuVisible);
    }

    /**
     * Set menu enabled/disabled status
     * @param isMenuVisible, flag to indicate whether to set enabled/disabled the menu
     */
    public void setMenu(boolean isMenuVisible) {
        // The host must be a ConversationListActivity, and mSubjectInput must exist, so this only
        // works after onCreateView has built the view.
        ConversationListActivity cla = (ConversationListActivity) getActivity();
        mMenuHelper.setMenu(isMenuVisible,
                cla.mUiController.isToFieldFragmentVisible(), mSubjectInput.getVisibility());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The menu helper handles every item; its return value tells the framework whether the
        // selection was consumed.
        return mMenuHelper.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onLeaveImGroupConversation() {
        // Only a conversation whose id type is JOYN_GROUP_CONVERSATION can be left; any other
        // conversation, or none, returns without changes.
        final Conversation conversation = mComposer.getConversation();
        if (conversation == null) {
            return;
        }
        final ConversationId id = conversation.getId();
        if (id.getType() != ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            return;
        }

        // The unsent draft is cleared before leaving.
        mBodyInput.getText().clear();

        // The composing flag is cleared and a not-typing notice is sent through onTypingChanged,
        // so the group does not keep seeing this user as typing.
        if (mIsComposingWatcher != null) {
            mIsComposingWatcher.mIsComposing = false;
            onTypingChanged(false);
        }

        // Only one leave task runs at a time; an earlier one is cancelled before its reference is
        // replaced.
        if (mLeaveConversationTask != null) {
            mLeaveConversationTask.cancel(true);
        }
        mLeaveConversationTask = new LeaveConversationTask(id.getImConversationId().asGroupId());
        mLeaveConversationTask.mListener = new LeaveConversationTask.LeaveConversationTaskListener() {
            @Override
            public void onSuccessfulConversationLeave(ImGroupConversationId groupId) {
                if (DEBUG) {
                    LogUtil.log("Left imGroupConversation '").add(groupId).add("' successfully!")
                            .flushAsDebug();
                }
                // On success the property for a group chat terminated by the user is loaded with
                // mForceRefresh set before the host is told which group was left.
                PropertyLoader loader = conversation.groupChatTerminatedByUserAsHeavyProperty()
                        .loadWith(Forklift.getInstance());
                loader.mForceRefresh = true;
                loader.start();

                if (mCallback != null) {
                    mCallback.onLeaveImGroupConversation(groupId);
                }
            }

            @Override
            public void onFailedConversationLeave(ImGroupConversationId groupId, Exception ex) {
                // A failed leave is only logged with its exception; the host is not told.
                LogUtil.log("Leave imGroupConversation '").add(groupId).add("' failed!")
                        .flushAsError(ex);
            }
        };

        // execute runs the leave in the background; the listener callbacks above report the
        // outcome.
        mLeaveConversationTask.execute();
    }

    @Override
    public void onAddRecipientForToField(Intent intent, int requestCode) {
        // These menu forwarders hand the action to the host; each one does nothing when mCallback
        // is null.
        if (mCallback != null) {
            mCallback.onAddRecipientForToField(intent, requestCode);
        }
    }

    @Override
    public void onAddToContact() {
        if (mCallback != null) {
            mCallback.onAddToContact();
        }
    }

    /**
     * Tells the composer to convert to sms or mms.
     *
     * @param messageType which type of message to convert to.
     */
    public void onConvertToMessageType(int messageType) {
        if (mCallback != null) {
            mCallback.onConvertToMessageType(messageType);
        }
    }

    @Override
    public void onWallpaperSelected() {
        if (mCallback != null) {
            mCallback.onWallpaperSelected(null);
        }
    }

    @Override
    public void onMuteGroupConversation() {
        if (mCallback != null) {
            mCallback.onMuteGroupConversation();
        }
    }

    @Override
    public void onAddSubject() {
        // The subject field is shown first; the send buttons are refreshed afterwards.
        showSubjectField();
        updateCounterAndButtons();
    }

    @Override
    public void onConvertToSms() {
        // With media attached, the user must confirm before the switch to SMS; otherwise type 0 is
        // requested at once.
        if (mComposer != null && mComposer.hasMedia()) {
            ConversationDialogFragment dialog = new ConversationDialogFragment();

            dialog.mIconId = android.R.drawable.ic_dialog_alert;
            dialog.setMessage(R.string.conversations_strings_confirm_convert_to_sms_txt);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    onConvertToMessageType(0);
                }
            });
            // A null listener means Cancel only closes the dialog.
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show(getFragmentManager(), "alert-dialog");
        } else {
            onConvertToMessageType(0);
        }
    }

    @Override
    public void onConvertToMms() {
        // Type 1 is the value this fragment passes to request an MMS, where onConvertToSms passes
        // 0.
        onConvertToMessageType(1);
    }

    @Override
    public void onRemoveSubject() {
        removeSubjectAndSubjectField();
        updateCounterAndButtons();
    }

    @Override
    public void onSetPriority() {
        // Prepare dialog data
        ConversationDialogFragment dialog = new ConversationDialogFragment();

        // Index 0 of the list below is high and 1 is normal, which matches the cases in
        // updatePriorityIcon, so the stored priority doubles as the preselected row.
        mPrioritySelected = mComposer.getMessagePriority();

        final String[] priorityItems = {
                getString(R.string.conversations_strings_priority_high_txt),
                getString(R.string.conversations_strings_message_details_priority_normal_txt)
        };

        DialogInterface.OnClickListener itemsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a different choice is written. For example, with priority 1 and the user
                // tapping the high row, which is 0: 0 is stored in the composer and the
                // high-priority icon appears. Either way the dialog closes.
                if (mPrioritySelected != which) {
                    mPrioritySelected = which;
                    mComposer.setMessagePriority(mPrioritySelected);
                    updatePriorityIcon();
                }
                dialog.dismiss();
            }
        };
        // Create dialog
        dialog.setTitle(R.string.conversations_strings_dialog_set_priority_title_txt);
        dialog.setSingleChoiceItems(priorityItems, mPrioritySelected, itemsListener);
        dialog.setNegativeButton(R.string.gui_cancel_txt, null);
        dialog.show(getFragmentManager(), "alert-dialog");
    }

    @Override
    public void onSetSmsSendingTechnology() {
        // The composer is forced to the text-message technology first, so setJoynActive(false)
        // updates the UI to match.
        mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.XMS);
        setJoynActive(false);
    }

    @Override
    public void onSetJoynSendingTechnology() {
        // Same as above for the IM technology.
        mComposer.forceSendingTechAndRefresh(Composer.SendingTechnology.JOYN);
        setJoynActive(true);
    }

    private void initWarningTextView(View rootView) {
        // Any previous handler is stopped and detached before a new one is built, so only one
        // handler listens to the body input.
        if (mTextInputInfoBoxHandler != null) {
            mTextInputInfoBoxHandler.mAddOrDeleteListener = null;
            mTextInputInfoBoxHandler.stop();
            mTextInputInfoBoxHandler = null;
        }
        TextView inMessageIndicator = (TextView) rootView.findViewById(R.id.conversation_message_indicator);
        View resizeInfoBackground = rootView.findViewById(R.id.resize_info);
        TextView resizeInfoView = (TextView) rootView.findViewById(R.id.resize_progress);
        ImageView resizeThumbnailInfoView = (ImageView) rootView.findViewById(R.id.resize_info_thumbnail);
        ConversationContactBadge reseizeContactBadge = (ConversationContactBadge) rootView.findViewById(R.id.contact_badge);
        TextView messageTypeIndicator = (TextView) rootView.findViewById(R.id.conversation_mms_indicator);
        // Sets the indicator's color and gravity for the current SIM mode before the handler takes
        // over the view.
        setMessageTypeTextColor(messageTypeIndicator);
        mTextInputInfoBoxHandler = new LocalTextInputInfoBoxHandler(getActivity(), mComposer,
                mBodyInput, mHandler, messageTypeIndicator, inMessageIndicator, resizeInfoBackground,
                resizeInfoView, resizeThumbnailInfoView, reseizeContactBadge);
        if (mComposer != null) {
            // Composer events go to the info box handler; a message type change first re-applies
            // IM or text mode, because the type may have moved between the two.
            mComposer.setComposerListener(new Composer.ComposerListener() {
                @Override
                public void smsCounterInfoChanged(SmsCounterInfo smsCounterInfo) {
                    mTextInputInfoBoxHandler.smsCounterInfoChanged(smsCounterInfo);
                }

                @Override
                public void messageTypeChanged(int oldMessageType, int newMessageType) {
                    setJoynActive(mComposer.isComposingImMessage());
                    mTextInputInfoBoxHandler.messageTypeChanged(oldMessageType,
                            newMessageType);
                }
            });
        }
        // The empty and non-empty transitions of the body both refresh button visibility and
        // whether send is enabled.
        mTextInputInfoBoxHandler.mAddOrDeleteListener = new TextInputInfoBoxHandler.TextAddedOrDeletedListener() {
            @Override
            public void onFirstTextEntered() {
                updateCounterAndButtons();
                onComposerStateChanged();
            }

            @Override
            public void onAllTextDeleted() {
                updateCounterAndButtons();
                enableDisableSendButton();
            }
        };
        mTextInputInfoBoxHandler.start();
    }

    @SuppressLint("MissingPermission")
    private void setMessageTypeTextColor(TextView view) {
        // Multi-SIM uses a fixed SMS indicator color aligned to the start; single SIM uses the
        // accent color, centered.
        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
            view.setTextColor(getContext().getColor(R.color.conversation_editor_sms_indicator));
            view.setGravity(Gravity.START);
        } else {
            view.setTextColor(UiConfig.getAccentColor(view.getContext()));
            view.setGravity(Gravity.CENTER);
        }
    }

    private void setSubjectFieldVisible() {
        mSubjectInput.setVisibility(View.VISIBLE);
    }

    private void hideSubjectField() {
        mSubjectInput.setVisibility(View.GONE);
    }

    /**
     * Called when the composer state changes; updates the send button state.
     */
    final void onComposerStateChanged() {
        // Does nothing until the composer, body and send button all exist, so it is safe to call
        // before the view is built or after it is destroyed.
        if (mComposer == null || mBodyInput == null || mSendButton == null) {
            return;
        }

        enableDisableSendButton();
    }

    @SuppressLint("MissingPermission")
    private void enableDisableSendButton() {
        // The send button state is left untouched while the send animation runs.
        if (mSendAnimationActive) {
            return;
        }

        // Enabling needs participants, a sendable message and at least one active subscription.
        // For example, text typed with one participant but no active SIM leaves the button
        // disabled.
        boolean shouldEnable = hasValidMessageAndParticipants();

        if (shouldEnable) {
            shouldEnable = !SubscriptionUtil.getInstance().getActiveSubscriptionIds().isEmpty();
        }

        // set default button enable state if required
        if (shouldEnable != mSendButton.isEnabled()) {
            mSendButton.setEnabled(shouldEnable);
        }
        // skip dual sim code if not supported
        if (!SubscriptionUtil.getInstance().isMultiSimActive()) {
            return;
        }

        // The SIM buttons get the same verdict, refined per slot.
        enableDisableDSSendButtons(shouldEnable);
    }

    private boolean hasValidMessageAndParticipants() {
        // Assumes the composer already holds a conversation.
        return !mComposer.getConversation().getParticipants().isEmpty() && isMessageSendable();
    }

    /**
     * Enable dual sim send buttons if {@param shouldEnable} is true and
     * {@link com.sonyericsson.conversations.util.SubscriptionUtil#isSimReadyForSlotIndex(int)}
     * is true for the specified slot
     *
     * @param shouldEnable should attempt to enable buttons
     */
    private void enableDisableDSSendButtons(boolean shouldEnable) {
        // Button 1 needs slot 0 ready. Button 2 needs slot 1 ready and either at most one
        // participant or a message that is not IM. For example, an IM message to three
        // participants leaves button 2 disabled.
        boolean enable1 = false;
        boolean enable2 = false;
        if (shouldEnable) {
            // the 2nd button stays disabled for IM group conversations
            enable1 = SubscriptionUtil.getInstance().isSimReadyForSlotIndex(0);
            enable2 = SubscriptionUtil.getInstance().isSimReadyForSlotIndex(1)
                    && (mComposer.getParticipants().size() <= 1
                    || !mComposer.isComposingImMessage());
        }
        // As for the single button, only real state changes are applied.
        if (enable1 != mDualSimSendButton1.isEnabled()) {
            mDualSimSendButton1.setEnabled(enable1);
        }
        if (enable2 != mDualSimSendButton2.isEnabled()) {
            mDualSimSendButton2.setEnabled(enable2);
        }
    }

    /**
     * For example, with text messaging disabled by provisioning, a non-empty IM message can still
     * be sent, but a text message cannot.
     */
    private boolean isMessageSendable() {
        // We cannot send if message is empty OR if we're supposed to send the message through
        // text messaging and text messaging is disabled.
        return !mComposer.isEmpty() && (mIsTextMessagingEnabled || mComposer
                .isComposingImMessage());
    }

    private ImageButton mSendButton;

    private View.OnClickListener mSendButtonClickListener;

    /**
     * Set in onCreate; used to restart input after the IME action changes and to hide the
     * keyboard.
     */
    InputMethodManager mInputMethodManager;

    private void initTextInput() {
        // Needs both the inflated view and an activity; otherwise mBodyInput stays null, and
        // enableTextInput calls this again later.
        if (mEditorView != null && getActivity() != null) {
            mBodyInput = (EditText) mEditorView.findViewById(R.id.conversation_edit_text);
            updateTextColor(mBodyInput);
            mBodyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus refreshes the IME options and action so the keyboard shows
                    // Send or Done for the current recipients; losing focus re-checks the send
                    // button.
                    if (hasFocus) {
                        checkAndSetImeAction();
                    } else {
                        onComposerStateChanged();
                    }
                }
            });
            mBodyInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAndSetImeAction();
                }
            });
            mBodyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_ACTION_SEND_MESSAGE is the custom id that setImeAction sets with the
                    // Send label; other actions are returned unhandled.
                    if (actionId == IME_ACTION_SEND_MESSAGE) {
                        // With more than one active subscription the keyboard does not send. It
                        // only hides the keyboard, posted to the main thread, and returns false,
                        // leaving the SIM choice to the dual buttons.
                        if (SubscriptionUtil.getInstance().getActiveSubscriptionIds().size() > 1) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return false;
                            }
                            final View currentFocus = activity.getCurrentFocus();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentFocus != null) {
                                        IBinder binder = currentFocus.getWindowToken();
                                        if (binder != null) {
                                            mInputMethodManager.
                                                    hideSoftInputFromWindow(binder,
                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }
                                }
                            });
                            return false;
                        }

                        // With one subscription the keyboard sends on the default SMS
                        // subscription, unless a send is already in progress.
                        if (mIsComposingWatcher != null) {
                            // Notify about message sending, to reset send button icon
                            mIsComposingWatcher.messageWasSent();
                        }

                        ConversationListActivity cla = (ConversationListActivity) getActivity();
                        if (!cla.mUiController.mIsSending) {
                            int subscription = SubscriptionUtil.getDefaultSmsSubscriptionId();
                            mCallback.onClickSendMessage(subscription);
                        } else {
                            LogUtil.w("Message send blocked, we are currently sending.");
                        }
                        // The send button is re-checked and true is returned so the keyboard
                        // treats the action as handled.
                        enableDisableSendButton();
                        return true;
                    }
                    return false;
                }
            });
            // The IME options are set once at creation so the first keyboard already matches the
            // current recipients.
            checkAndSetImeAction();
        }
    }

    private void checkAndSetImeAction() {
        Activity activity = getActivity();
        if (mComposer == null || activity == null || mBodyInput == null) {
            return;
        }
        // Private IME options are only set for exactly one participant; otherwise null clears any
        // options left from earlier.
        List<Participant> participants = mComposer.getParticipants();
        String privateOption = null;
        if (participants.size() == 1) {
            Participant participant = participants.get(0);
            privateOption = createImeOptions(participant);
        }
        mBodyInput.setPrivateImeOptions(privateOption);

        // setImeAction reads the conversation's participants, so it is skipped until the composer
        // has a conversation.
        if (mComposer.getConversation() != null) {
            setImeAction(activity);
        }
    }

    private void setImeAction(Activity activity) {
        // Done is shown when there is no recipient or no active subscription; otherwise Send with
        // IME_ACTION_SEND_MESSAGE, which onEditorAction matches.
        if (!hasRecipient(activity)) {
            mBodyInput.setImeActionLabel(getString(R.string.gui_done_txt), EditorInfo.IME_ACTION_DONE);
        } else {
            if (SubscriptionUtil.getInstance().getActiveSubscriptionIds().isEmpty()) {
                mBodyInput.setImeActionLabel(getString(R.string.gui_done_txt), EditorInfo.IME_ACTION_DONE);
            } else {
                mBodyInput.setImeActionLabel(getString(R.string.conversations_strings_send_button_txt), IME_ACTION_SEND_MESSAGE);
            }
            // If the android:imeOptions has changed in the current EditText
            // we need to restart the input. By calling this method, the
            // system can choose to keep the input window open when restarting the input
            // and will call onStartInputView() - but if input is hidden no
            // input window will be opened.
            mInputMethodManager.restartInput(mBodyInput);
        }
    }

    private boolean hasRecipient(Activity activity) {
        ConversationListActivity cla = (ConversationListActivity) activity;
        // Recipients typed into the To field count as well as participants already in the
        // conversation.
        int count = cla.mUiController.getAllInputRecipientCount();
        // Either recipients are entered or the conversation already has participants.
        return count > 0 || !mComposer.getConversation().getParticipants().isEmpty();
    }

    private static String createImeOptions(Participant participant) {
        // 48 is only the builder's starting capacity; longer addresses make it grow.
        StringBuilder sb = new StringBuilder(48);

        // The result is the prediction identifier, then the participant address, then a semicolon.
        // For example, the address 5551234 gives the prefix followed by 5551234;.
        sb.append(IME_OPTIONS_PREDICTION_IDENTIFIER).append(participant.getAddress())
                .append(";");
        return sb.toString();
    }

    private void updateTextColor(EditText editText) {
        // The editor color is applied only when the resource is not transparent; a transparent
        // value keeps the field's own color.
        int textColor = getContext().getColor(R.color.editor_text_color);
        if (textColor != getContext().getColor(android.R.color.transparent)) {
            editText.setTextColor(textColor);
        }
        // The hint reuses the field's current text colors with the configured alpha, so it follows
        // the color set just above.
        editText.setHintTextColor(editText.getTextColors().withAlpha(getResources().
                getInteger(R.integer.hint_text_color_alpha)));
    }

    /**
     * Container of the schedule row; set in onCreateView and also targeted by the send animation.
     */
    ViewGroup mMessageSchedulerContainer;

    /**
     * Hiding clears the date and time texts and resets the scheduled time to -1, which means
     * nothing is scheduled. Showing fills in an existing scheduled time, or shows today and now as
     * hints when the time is -1.
     */
    public void setMessageSchedulerVisibility(boolean isVisible) {
        if (mMessageSchedulerContainer != null) {
            mMessageSchedulerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (!isVisible) {
            // Clear the schedule texts and the scheduled time.
            if (mScheduleViewHelper.mDateView != null && mScheduleViewHelper.mTimeView != null
                    && mScheduleViewHelper.mComposer != null) {
                mScheduleViewHelper.mDateView.setText("");
                mScheduleViewHelper.mTimeView.setText("");
                mScheduleViewHelper.mComposer.setScheduledTime(-1L);
            }
        } else {
            long scheduledTime = mScheduleViewHelper.mComposer.getScheduledTime();
            if (scheduledTime != -1L) {
                // The calendar is set from the stored time and read straight back, so both views
                // get the same millisecond value.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(scheduledTime);
                mScheduleViewHelper.updateScheduleDateView(calendar.getTimeInMillis());
                mScheduleViewHelper.updateScheduleTimerView(calendar.getTimeInMillis());
            } else {
                // No time scheduled yet, show "today" and "now" as hints.
                mScheduleViewHelper.mDateView.setHint(mScheduleViewHelper.getImageSpan(
                        mScheduleViewHelper.mContext.getString(R.string.gui_chron_today_txt)));
                mScheduleViewHelper.mTimeView.setHint(mScheduleViewHelper.getImageSpan(
                        mScheduleViewHelper.mContext.getString(R.string.gui_chron_now_txt)));
            }
        }
    }

    private void refreshDualSimButtons() {
        // With no active subscription the buttons keep their current ids and images.
        List<Integer> activeSubIds =
                SubscriptionUtil.getInstance().getActiveSubscriptionIds();
        if (activeSubIds.isEmpty()) {
            return;
        }
        // Active ids map to the buttons in list order: the first goes to button 1 and the second
        // to button 2.
        mDualSimSendButton1.setSubscriptionId(activeSubIds.get(0));
        mDualSimSendButton2.setSubscriptionId(activeSubIds.get(1));

        // Slot labels are 1-based, and each button also reflects whether the message is IM.
        mDualSimSendButton1.setSimCardSlotNumber(1, mComposer.isComposingImMessage());
        mDualSimSendButton2.setSimCardSlotNumber(2, mComposer.isComposingImMessage());
        mDualSimSendButton1.setOnClickListener(mSendButtonClickListener);
        mDualSimSendButton2.setOnClickListener(mSendButtonClickListener);
        // Images are updated only once setLastMessage has recorded a real subscription.
        if (mLastActiveSubscriptionId != MESSAGEID_DEFAULT_DATA_SUBSCRIPTION) {
            mDualSimSendButton1.updateButtonImage(mLastActiveSubscriptionId, mComposer.isComposingImMessage());
            mDualSimSendButton2.updateButtonImage(mLastActiveSubscriptionId, mComposer.isComposingImMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Options come from this fragment, so the menu is enabled on every resume.
        setHasOptionsMenu(true);
        boolean isTextMessagingEnabled = UiConfig.isTextMessagingEnabled(getContext());
        // Provisioning is re-read on each resume, but the editor is reworked only when the value
        // has changed since the last check.
        if (isTextMessagingEnabled != mIsTextMessagingEnabled) {
            mIsTextMessagingEnabled = isTextMessagingEnabled;

            mMenuHelper.updateMenuEditItems(mIsTextMessagingEnabled);

            // Turning off removes the subject and gives the body the disabled hint color. Turning
            // on restores the hint alpha using the subject field's colors.
            if (!mIsTextMessagingEnabled) {
                // We're going to set provisioning disabled so remove the subject.
                removeSubjectAndSubjectField();
                mBodyInput.setHintTextColor(getContext().getColor(R.color
                        .conversation_editor_messaging_disabled_hint_color));
            } else {
                // We're going to enable text messaging again.
                // Reset the alpha to the same as for the enabled subject.
                mBodyInput.setHintTextColor(mSubjectInput.getTextColors().withAlpha(getResources().
                        getInteger(R.integer.hint_text_color_alpha)));
            }

            updateTextInputView();
            updateMediaPreview(false);
            updateCounterAndButtons();

            View buttonsLayout = mEditorView
                    .findViewById(R.id.conversation_composer_buttons_container);

            // The composer buttons (add media etc.) are hidden while text messaging is disabled.
            buttonsLayout.setVisibility(!mIsTextMessagingEnabled ? View.GONE : View.VISIBLE);
        }

        // Re-checked on every resume, since subscriptions may have changed while paused.
        enableDisableSendButton();

        // Replaced on every resume and removed in onDestroy. On a subscription change the SIM
        // buttons are rebound when multi-SIM is active, then visibility and the enabled state are
        // refreshed.
        SubscriptionUtil.getInstance().setSubscriptionsUpdatedListener(
                new SubscriptionUtil.SubscriptionsUpdatedListener() {
                    @Override
                    public void activeSubscriptionsChanged() {
                        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
                            refreshDualSimButtons();
                        }
                        makeSendButtonsVisible();
                        enableDisableSendButton();
                    }
                });
    }

    /**
     * Shows the high-priority mark next to the editor; see updatePriorityIcon.
     */
    private ImageView mPriorityView;
    ImageButton mPreBtn;
    /**
     * Current row in the priority dialog; loaded from the composer each time the dialog opens.
     */
    private int mPrioritySelected;

    private void initPileView() {
        mPileView = (PileView) mEditorView.findViewById(R.id.conversation_attachment_pile_view);
        // The controller is built around the current composer; setComposer calls this again after
        // detaching the old one.
        mPileViewController = new PileViewController(getActivity(), mPileView, this);
        mPileViewController.mComposer = mComposer;
        mPileViewController.mOnContentDeletedListener = new PileViewController
                .OnContentDeletedListener() {
            @Override
            public void onContentDeleted() {
                // After content is deleted mShowEmptySubject is cleared, so updateComposerViews
                // can hide an empty subject. The host is then told, and the send button is
                // re-checked.
                mShowEmptySubject = false;
                updateComposerViews(true);
                mCallback.onPileViewContentDeleted();
                onComposerStateChanged();
            }
        };
        // Set focusable to false to prevent from gaining focus.
        mPileView.setFocusable(false);
    }

    /**
     * Hides the pile view from screen.
     */
    public void hidePileView() {
        // Only hides the pile; the composer's media stay untouched.
        if (mPileView != null) {
            mPileView.setVisibility(View.GONE);
        }
    }

    /**
     * Update composer views.
     *
     * @param mediaChanged indicating if media has changed.
     */
    public void updateComposerViews(boolean mediaChanged) {
        // The subject is shown when the composer content type is 1 or 2 and a subject exists;
        // otherwise it is removed only while mShowEmptySubject is false. The flag is then set to
        // true, so after a pile deletion an empty subject is removed once and kept on later calls.
        if (MmsConfig.getMmsSubjectEnabled()) {
            // Set visibility of subject field.
            if (mComposer != null
                    && (mComposer.getComposerContentType() == 1 ||
                    mComposer.getComposerContentType() == 2) &&
                    !TextUtils.isEmpty(mComposer.getSubject())) {
                showSubjectField();
            } else if (!mShowEmptySubject) {
                removeSubjectAndSubjectField();
            }
            mShowEmptySubject = true;
        }

        // Update composer's type.
        setJoynActive(mComposer.isComposingImMessage());
        onComposerStateChanged();
        updateTextInputView();
        updateMediaPreview(mediaChanged);
        updateCounterAndButtons();
        if (mPriorityView != null) {
            updatePriorityIcon();
        }
    }

    private void updateTextInputView() {
        if (mTextInputInfoBoxHandler == null || mBodyInput == null) {
            return;
        }
        // The composing watcher is detached while the body text is replaced, so text set by the
        // code does not count as typing; clearOrSetText attaches it again. For alien content
        // neither step runs.
        boolean isWatcherAdditionRequired = mIsComposingWatcher != null;
        if (isWatcherAdditionRequired
                && mComposer != null
                && !mComposer.holdsAlienContent()) {
            mBodyInput.removeTextChangedListener(mIsComposingWatcher);
        }
        // The info box handler refreshes even when the body text is left alone.
        mTextInputInfoBoxHandler.update();
        if (mComposer != null && !mComposer.holdsAlienContent()) {
            clearOrSetText(isWatcherAdditionRequired);
        }
    }

    private void clearOrSetText(boolean isWatcherAdditionRequired) {
        String text = mComposer.getText();
        // The composer text is copied in and the cursor moved to its end only when the text is not
        // empty and text messaging is enabled. Otherwise the body is cleared, except during the
        // send animation, whose end handler clears it itself.
        if (!TextUtils.isEmpty(text) && mIsTextMessagingEnabled) {
            mBodyInput.setText(text);
            mBodyInput.setSelection(mBodyInput.getText().length());
        } else if(!mSendAnimationActive){
            mBodyInput.getText().clear();
        }
        if (isWatcherAdditionRequired) {
            mBodyInput.addTextChangedListener(mIsComposingWatcher);
        }
    }

    public void runSendAnimation() {
        // The flag blocks send button changes, subject removal and body clearing until the end or
        // cancel handler resets it.
        mSendAnimationActive = true;
        mSendAnimation = new AnimatorSet();

        // Accessed from inside anonymous inner class
        final float startXCoordinateEditContainer = mEditContainer.getX();
        final float startXCoordinateSendButton = mSendButton.getX();
        final float startXCoordinatePileView = mPileView.getX();
        final float startXCoordinateScheduleView = mMessageSchedulerContainer.getX();
        // Whether the schedule row was showing is captured now; the handlers use it after it may
        // have changed.
        final boolean isSchedulerEnabled = mMessageSchedulerContainer.getVisibility() == View.VISIBLE;

        AnimatorSet sendAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.send_button_animator);
        sendAnimatorSet.setTarget(mSendButton);

        // The same edit-container animator resource is loaded three times, giving the edit
        // container, the pile and the schedule row each their own copy.
        AnimatorSet editAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.edit_container_animator);
        editAnimatorSet.setTarget(mEditContainer);

        AnimatorSet pileViewAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.edit_container_animator);
        pileViewAnimatorSet.setTarget(mPileView);

        AnimatorSet messageSchedulerAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.edit_container_animator);
        messageSchedulerAnimatorSet.setTarget(mMessageSchedulerContainer);

        mSendAnimation.playTogether(sendAnimatorSet, editAnimatorSet,
                pileViewAnimatorSet, messageSchedulerAnimatorSet);
        mSendAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag must be cleared before the calls below, since updateTextInputView and
                // removeSubjectAndSubjectField skip their clearing while it is set.
                mSendAnimationActive = false;

                // Now actually set the new text in the body, as the
                // animation is done.
                mBodyInput.getText().clear();
                updateTextInputView();
                removeSubjectAndSubjectField();

                // As the text is emptied we recalculate the state of the
                // send button view as the text body might not be empty
                // as before, disabling the send button.
                enableDisableSendButton();

                // Restore the values we modified.
                mEditContainer.setX(startXCoordinateEditContainer);
                mSendButton.setX(startXCoordinateSendButton);
                mSendButton.setScaleX(1);
                mSendButton.setScaleY(1);
                mPileView.setX(startXCoordinatePileView);
                mMessageSchedulerContainer.setX(startXCoordinateScheduleView);

                // All four views fade back to full opacity together from whatever alpha the send
                // animation left.
                ObjectAnimator textAlphaObjectAnimator = ObjectAnimator.ofFloat(
                        mEditContainer, View.ALPHA, 1);
                ObjectAnimator fileAlphaObjectAnimator = ObjectAnimator.ofFloat(
                        mPileView, View.ALPHA, 1);
                ObjectAnimator sendButtonAlphaObjectAnimator = ObjectAnimator.ofFloat(
                        mSendButton, View.ALPHA, 1);
                ObjectAnimator messageSchedulerAlphaObjectAnimator = ObjectAnimator.ofFloat(
                        mMessageSchedulerContainer, View.ALPHA, 1);
                AnimatorSet alphaAnimationSet = new AnimatorSet();
                alphaAnimationSet.play(textAlphaObjectAnimator)
                        .with(sendButtonAlphaObjectAnimator)
                        .with(fileAlphaObjectAnimator)
                        .with(messageSchedulerAlphaObjectAnimator);
                alphaAnimationSet.start();
                if (isSchedulerEnabled) {
                    // For a scheduled send, the composer's media are deleted only when the
                    // scheduled time is still in the future; the schedule row is then hidden and
                    // the editor refreshed.
                    if (mComposer.getScheduledTime() > System.currentTimeMillis()) {
                        mComposer.deleteAllMediaWithRefresh();
                    }
                    setMessageSchedulerVisibility(false);
                    updateComposerViews(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Same cleanup as the end handler, except the alpha is reset instantly rather than
                // faded, for example when onStop cancels the animation.
                mSendAnimationActive = false;

                mBodyInput.getText().clear();
                updateTextInputView();
                removeSubjectAndSubjectField();
                enableDisableSendButton();

                // Restore the values we modified.
                mEditContainer.setX(startXCoordinateEditContainer);
                mSendButton.setX(startXCoordinateSendButton);
                mSendButton.setScaleX(1);
                mSendButton.setScaleY(1);
                mPileView.setX(startXCoordinatePileView);
                mMessageSchedulerContainer.setX(startXCoordinateScheduleView);
                mEditContainer.setAlpha(1);
                mSendButton.setAlpha(1);
                mPileView.setAlpha(1);
                mMessageSchedulerContainer.setAlpha(1);
                if (isSchedulerEnabled) {
                    if (mComposer.getScheduledTime() > System.currentTimeMillis()) {
                        mComposer.deleteAllMediaWithRefresh();
                    }
                    setMessageSchedulerVisibility(false);
                    updateComposerViews(false);
                }
            }
        });
        mSendAnimation.start();
    }

    /**
     * Show subject field and request focus
     */
    private void showSubjectField() {
        // Only acts with a composer and with MMS subjects enabled; setting mShowEmptySubject keeps
        // the field visible when the subject is empty.
        if (mComposer == null) {
            return;
        }
        if (MmsConfig.getMmsSubjectEnabled()) {
            mSubjectTextWatcher.mAddOrDeleteListener = mSubjectChangeListener;
            mShowEmptySubject = true;
            String subject = mComposer.getSubject();

            // The field shows the composer's subject with the cursor at the end, or is emptied;
            // the watcher is started once the text is in place.
            if (!TextUtils.isEmpty(subject)) {
                mSubjectInput.setText(subject);
                mSubjectInput.setSelection(mSubjectInput.getText().length());
            } else  {
                mSubjectInput.getText().clear();
            }
            mSubjectTextWatcher.start();
            setSubjectFieldVisible();
            // The host moves focus into the editor after the field becomes visible.
            mCallback.requestEditorFocus();
        }
    }

    private void updatePriorityIcon() {
        // Priority 0 shows the high-priority icon and 1 hides it; any other value leaves the icon
        // as it is.
        switch (mComposer.getMessagePriority()) {
            case 0:
                // High priority
                mPriorityView.setImageResource(R.drawable.conv_priority_high);
                mPriorityView.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Normal priority
                mPriorityView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Update message counter, and button icons if necessary.
     * Does nothing when the fragment view is not created.
     */
    private void updateCounterAndButtons() {
        // Only the send buttons' visibility is refreshed here; mIsActive stops it before the view
        // is fully built.
        if (mComposer == null || !mIsActive) {
            return;
        }

        makeSendButtonsVisible();
    }

    private void updateMediaPreview(boolean isContentChanged) {
        // A missing or finishing activity, a missing pile or a missing composer leaves everything
        // unchanged.
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mPileView == null || mComposer == null) {
            return;
        }
        // The flag decides the whole layout. When false the pile and preview button are hidden,
        // and the provisioning-disabled hint is applied if needed. When true, the composer's
        // content picks between the two cases below.
        boolean hasMedia = isContentChanged;

        if (hasMedia) {
            // Always enable text inputs, if not done already, if composer holds no alien content.
            if (!mComposer.holdsAlienContent()) {
                enableTextInput(true);

                if (!mComposer.getSupportedMediaItems().isEmpty()) {
                    mPileViewController.update(mIsBubble);
                    mPileView.setVisibility(View.VISIBLE);
                    setPreBtnVisibility(!mIsBubble);
                    mCallback.requestEditorFocus();
                } else {
                    mPileView.setVisibility(View.GONE);
                    setPreBtnVisibility(false);
                }

            } else {
                // Alien content is shown in the pile but cannot be edited: the body is disabled
                // and the subject hidden, and mShowEmptySubject is set so updateComposerViews does
                // not remove the subject field.
                mPileViewController.update(mIsBubble);
                enableTextInput(false);

                hideSubjectField();
                mShowEmptySubject = true;
                mPileView.setVisibility(View.VISIBLE);
                setPreBtnVisibility(!mIsBubble);
            }
        } else {
            mPileView.setVisibility(View.GONE);
            setPreBtnVisibility(false);
            if (!mIsTextMessagingEnabled) {
                setProvisioningDisabledInfo();
            }
        }
    }

    @Override
    public void onAddAttachment(Attachment attachment) {
        // The attachment is added off the main thread; the result comes back in
        // onAddAttachmentPostExecute.
        AddAttachmentTask addAttachmentTask = new AddAttachmentTask();
        addAttachmentTask.execute(new Attachment[]{attachment});
    }

    @Override
    public void showCannotAddAttachmentToast() {
        ToastUtil.showToast(getActivity(),
                R.string.conversations_strings_cannot_add_more_mms_attachment_file_txt,
                Toast.LENGTH_SHORT, 0);
    }

    /**
     * Adds one attachment to the composer in the background. The first matching kind wins, in the
     * order video, audio, image, location, calendar, contact, file; locations go through the image
     * path. The result is kept in a field for onPostExecute.
     */
    final class AddAttachmentTask extends AsyncTask {

        Attachment.Result mAttachmentResult;

        @Override
        protected Object doInBackground(Object[] params) {
            // Only the first attachment passed to execute is used.
            Attachment attachment = ((Attachment[])params)[0];
            // The start time is taken only to log the elapsed time when verbose logging is on for
            // the Conversations tag.
            long start = SystemClock.uptimeMillis();
            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                LogUtil.v("onActivityResult: Add image started.");
            }

            if (attachment != null) {
                Composer composer = mComposer;
                Fragment fragment = EditorFragment.this;
                int result;
                if (attachment.mIsVideo) {
                    result = attachment.addVideo(composer);
                } else if (attachment.mIsAudio) {
                    result = attachment.addAudio(composer);
                } else if (attachment.mIsImage) {
                    result = attachment.handleAddImage(composer, fragment);
                } else if (attachment.mIsLocation) {
                    result = attachment.handleAddImage(composer, fragment);
                } else if (attachment.mIsCalendar) {
                    result = attachment.addCalendar(composer, fragment.getContext());
                } else if (attachment.mIsContact) {
                    result = attachment.addContact(composer, fragment.getContext());
                } else if (attachment.mIsFile) {
                    result = attachment.addFile(composer, fragment.getContext());
                } else {
                    // An unknown kind passes a string resource id to getAttachmentResult in place
                    // of an add result.
                    result = R.string.conversation_strings_attachment_content_description_unknown;
                }
                mAttachmentResult = attachment.getAttachmentResult(result);
            }

            if (Log.isLoggable("Conversations", Log.VERBOSE)) {
                LogUtil.v("onActivityResult: Add image ended. "
                        + "Time elapsed: " + (SystemClock.uptimeMillis() - start) + " ms");
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object readyMessage) {
            // With a null attachment no result is stored, so nothing is updated on the main
            // thread.
            if (mAttachmentResult != null) {
                onAddAttachmentPostExecute(mAttachmentResult);
            }
        }
    }

    public void onAddAttachmentPostExecute(Attachment.Result attachmentResult) {
        if (attachmentResult == null) {
            return;
        }

        // On failure the attachment's URI is taken out of the composer's file map and the error
        // text is shown at the top of the screen; the views are refreshed either way.
        if (attachmentResult.code != Attachment.AttachmentResultCode.OK) {
            Uri attachmentUri = attachmentResult.attachmentUri;
            mComposer.mFileUriMap.remove(attachmentUri);
            ToastUtil.showLongToastAtTop(getContext(), attachmentResult.errorTextCode);
        }

        updateTextInputView();
        // Passing true makes the pile re-check the composer's media, whether or not the add
        // succeeded.
        updateMediaPreview(true);
        updateCounterAndButtons();

        // We need to ensure the state of the send button, both for correct group MMS/single MMS
        // and for changed state when adding this as an attachment.
        onComposerStateChanged();
    }

    @Override
    public void notifyProvisioned() {
        // Updates the UI according to the changed provisioning of text messaging.
        updateComposerViews(false);
        // The menu is rebuilt so its items follow the new provisioning state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onRemoveAttachment(Uri uri) {
        // The given URI is first mapped through the composer, since the pile items are keyed by
        // the mapped URI.
        Uri mappedUri = mPileViewController.mComposer.getMappedUri(uri);
        int count = mPileViewController.getCount();
        ArrayList<PileItem> pileItems = new ArrayList<>();
        // The items are copied out by index, and only the first one whose URI matches is deleted;
        // with no match nothing is removed.
        for (int i = 0; i < count; i++) {
            pileItems.add(mPileViewController.getPileItem(i));
        }
        for (PileItem item : pileItems) {
            if (item.getUri().equals(mappedUri)) {
                mPileViewController.deleteItem(mPileViewController.getMediaModelForPileItem(item));
                return;
            }
        }
    }

    @Override
    public void onOpenExpandedPileView(List<PileItem> pileItems) {
        Intent intent = ExpandedPileViewActivity.makePreviewIntent(getActivity(), pileItems);
        // The expanded view reports removed items back through onActivityResult with
        // REQUEST_CODE_EXPANDED_PILE.
        startActivityForResult(intent, REQUEST_CODE_EXPANDED_PILE);
    }

    private void setProvisioningDisabledInfo() {
        // The body shows the disabled hint and is turned off, so nothing can be typed while
        // provisioning blocks text messaging.
        if (mBodyInput != null) {
            mBodyInput.setHint(R.string.conversations_strings_text_input_disabled_hint_txt);
            mBodyInput.setEnabled(false);
        }
    }

    /**
     * Clears and hides the subject field.
     */
    private void removeSubjectAndSubjectField() {
        // Does nothing while the activity is finishing, before the info box handler exists, or
        // during the send animation; the animation's handlers call it again once they have reset
        // mSendAnimationActive.
        if ((getActivity() != null && getActivity().isFinishing())
                || mTextInputInfoBoxHandler == null
                || mSendAnimationActive) {
            return;
        }
        mSubjectInput.getText().clear();
        if (MmsConfig.getMmsSubjectEnabled()) {
            // The watcher is detached and stopped before the subject is cleared in the composer,
            // and the body then takes focus.
            mSubjectTextWatcher.mAddOrDeleteListener = null;
            mSubjectTextWatcher.stop();
        }
        hideSubjectField();
        if (mComposer != null) {
            mComposer.setSubject("");
        }
        if (mBodyInput != null) {
            mBodyInput.requestFocus();
        }
    }

    /**
     * Listener that will be executed when subject TextView is changed either from nothing to text
     * entered, or vice versa all text is deleted.
     */
    private final SubjectTextWatcher.SubjectAddedOrDeletedListener mSubjectChangeListener
            = new SubjectTextWatcher.SubjectAddedOrDeletedListener() {
        // Set by showSubjectField and cleared on removal; a subject going from empty to non-empty,
        // or back, refreshes the buttons and the send state.
        @Override
        public void onFirstSubjectCharactersEntered() {
            updateCounterAndButtons();
            onComposerStateChanged();
        }

        @Override
        public void onAllSubjectCharactersDeleted() {
            updateCounterAndButtons();
            onComposerStateChanged();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // keep Pile View and Pre-button state
        if (mComposer != null && mComposer.hasMedia()) {
            mPileView.setVisibility(View.VISIBLE);
            setPreBtnVisibility(true);
        }

        // Move focus to the body when a hardware keyboard is available.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO &&
                !(getActivity().getCurrentFocus() instanceof EditText)) {
            mBodyInput.requestFocus();
        }

        mScheduleViewHelper.dismissTimeAndDatePicker();
    }

    private void enableTextInput(boolean enable) {
        // The body input is created lazily when this runs before initTextInput succeeded.
        if (mBodyInput == null) {
            initTextInput();
        }
        mBodyInput.setEnabled(enable);
        if (enable) {
            // The hint is chosen in this order: the chat hint for an IM-capable composer composing
            // IM, then the group MMS hint when group MMS is used and MMS is enabled, then the
            // plain text hint. Disabled provisioning shows the disabled info instead.
            if (mIsTextMessagingEnabled) {
                if (mComposer.isImTextCapable() && mComposer.isComposingImMessage()) {
                    mBodyInput.setHint(R.string.conversations_strings_chat_input_hint_txt);
                } else if (mComposer.shouldUseGroupMms() && MmsConfig.getMmsEnabled()) {
                    // composer is used only for mms and we may use group sending.
                    // Change the hint text to be more accurate.
                    mBodyInput.setHint(R.string.conversations_strings_group_mms_input_hint_txt);
                } else {
                    mBodyInput.setHint(R.string.conversations_strings_text_input_hint_txt);
                }
            } else {
                setProvisioningDisabledInfo();
            }
        } else {
            // When disabled, the not-editable hint is shown only for alien content.
            if (mComposer != null && mComposer.holdsAlienContent()) {
                mBodyInput.setHint(R.string.conversations_strings_ssc_text_input_not_editable_txt);
            }
        }
    }

    /**
     * Sets the composer manually
     *
     * @param composer Composer class.
     */
    public void setComposer(Composer composer) {
        // Helpers are created only when missing, which happens after the empty constructor; both
        // are then pointed at the new composer, and the fragment registers as its listener.
        mComposer = composer;
        if (mMenuHelper == null) {
            mMenuHelper = new EditorFragmentMenuHelper(this);
        }
        if (mScheduleViewHelper == null) {
            mScheduleViewHelper = new MessageScheduleViewHelper(mComposer);
        }
        mMenuHelper.mComposer = composer;
        mScheduleViewHelper.mComposer = mComposer;
        setEditorFragmentListener();
        // On multi-SIM the last known subscription is forgotten and both button images are reset
        // for the new message.
        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
            mLastActiveSubscriptionId = MESSAGEID_DEFAULT_DATA_SUBSCRIPTION;
            mDualSimSendButton1.resetButtonImage(mComposer.isComposingImMessage());
            mDualSimSendButton2.resetButtonImage(mComposer.isComposingImMessage());
        }

        // Update all submodules.
        if (mEditorView != null) {
        // TextInfoView
            if (mTextInputInfoBoxHandler != null) {
                mTextInputInfoBoxHandler.mAddOrDeleteListener = null;
                mTextInputInfoBoxHandler.stop();
                mTextInputInfoBoxHandler = null;
                initWarningTextView(mEditorView);
            }
        // SubjectField
            if (mSubjectTextWatcher != null) {
                mSubjectTextWatcher.mAddOrDeleteListener = null;
                mSubjectTextWatcher.stop();
                // An empty but visible subject field is removed before the watcher is recreated
                // for the new composer.
                if (TextUtils.isEmpty(mComposer.getSubject())
                        && mSubjectInput.getVisibility() == View.VISIBLE) {
                    removeSubjectAndSubjectField();
                }
                mSubjectTextWatcher = new SubjectTextWatcher(mComposer, mSubjectInput);
            }
        // PileView
            if (mPileView != null) {
                mPileView.setOnClickListener(null);
            }
            if (mPileViewController != null) {
                mPileViewController.mComposer = null;
                mPileViewController.mOnContentDeletedListener = null;
                // initPileView builds a new controller bound to the new composer.
                initPileView();
            }

        // Joyn
            setJoynActive(mComposer.isComposingImMessage());
        }
        checkAndSetImeAction();
    }

    // set Preview Button Visibility
    private void setPreBtnVisibility(boolean isVisible) {
        if (mPreBtn == null) {
            return;
        }

        // The button appears only when both the configuration and the caller allow it.
        if (UiConfig.isPreviewButtonAvailable() && isVisible) {
            mPreBtn.setVisibility(View.VISIBLE);
        } else {
            mPreBtn.setVisibility(View.GONE);
        }
    }

    @SuppressLint("MissingPermission")
    private void makeSendButtonsVisible() {
        // Multi-SIM shows only the two SIM buttons; otherwise only the single send button is
        // shown.
        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
            mSendButton.setVisibility(View.GONE);
            mDualSimSendButton1.setVisibility(View.VISIBLE);
            mDualSimSendButton2.setVisibility(View.VISIBLE);
        } else {
            mSendButton.setVisibility(View.VISIBLE);
            mDualSimSendButton1.setVisibility(View.GONE);
            mDualSimSendButton2.setVisibility(View.GONE);
        }
    }

    /**
     * Setup listeners for current composer member only.
     */
    private void setEditorFragmentListener() {
        // Registers only when a composer is set.
        if (mComposer!= null) {
            mComposer.setEditorFragmentListener(this);
        }
    }

    @Override
    public void onTypingChanged(boolean isTyping) {
        // Typing state is only reported for IM messages, and only when the conversation has an IM
        // id and the IM conversation API exists.
        if (!mComposer.isComposingImMessage()) {
            return;
        }

        Conversation conversation = mComposer.getConversation();
        ConversationId conversationId = conversation.getId();
        ImConversationId imConversationId = conversationId.getImConversationId();
        ImConversationApi imApi = ApiHolder.getApis().getImConversationApi();

        if (imConversationId != ConversationId.IM_CONVERSATION_ID_NONE && imApi != null) {
            IsComposingManager.startSendIsComposingTask(imApi, imConversationId, isTyping);
        }
    }

    @SuppressLint("MissingPermission")
    public void setLastMessage(final Message message) {
        // Buttons are not set up until the fragment is added.
        if (!isAdded()) {
            return;
        }
        // A null message keeps the previously recorded subscription.
        if (message != null) {
            mLastActiveSubscriptionId = message.getSubscriptionId();
        }
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d("LastActiveSubscriptionId: " + mLastActiveSubscriptionId);
        }
        // buttons need to match corresponding subscriptions, so refresh here
        if (SubscriptionUtil.getInstance().isMultiSimActive()) {
            refreshDualSimButtons();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A wallpaper result passes the picked URI to the host, and a result without data is
        // ignored. An expanded-pile result deletes every item the user removed there.
        switch(requestCode) {
            case REQUEST_CODE_WALLPAPER: {
                if (data != null) {
                    mCallback.onWallpaperSelected(data.getData());
                }
                break;
            }
            case REQUEST_CODE_EXPANDED_PILE: {
                Set<PileItem> removedPileItems = ExpandedPileViewActivity.getRemovedItems(data);
                for (PileItem removedPileItem : removedPileItems) {
                    mPileViewController.deleteItem(
                            mPileViewController.getMediaModelForPileItem(removedPileItem));
                }
                break;
            }
        }
    }

    /**
     * Dialog that dismisses itself when it is paused.
     */
    public static final class ConversationDialogFragmentDismissable extends ConversationDialogFragment {
        @Override
        public void onPause() {
            super.onPause();
            // Dismisses after the superclass pause handling, so the dialog does not stay open
            // while the host is paused.
            dismiss();
        }
    }

    public void deleteTempFileCacheDir() {
        // Deletes the file behind each URI recorded at the latest send click; the list keeps its
        // entries afterwards.
        if (mTempCacheDirVideoURIS != null && mTempCacheDirVideoURIS.size() > 0) {
            for (int i = 0; i < mTempCacheDirVideoURIS.size(); i++) {
                MediaUtil.deleteFileUri(mTempCacheDirVideoURIS.get(i));
            }
        }
    }

    /**
     * Deletes the resized temp cache files of the current pile items.
     */
    public void deleteResizedTempCache() {
        // Runs only when the pile has items; the current pile items are passed to the image
        // utility for deletion.
        if (mPileView != null && mPileView.getPileItems() != null
                && mPileView.getPileItems().size() > 0) {
            ImageUtil.deleteResizedTempCache(getContext(), mPileView.getPileItems());
        }
    }
}
