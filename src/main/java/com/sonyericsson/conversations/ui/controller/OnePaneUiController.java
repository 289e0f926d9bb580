/*
 * Runs the one-pane conversation UI, where one activity switches between the conversation list
 * area and the message list area by toggling their visibility. Each switch follows the same order:
 * change the visible area, then call updateOptionMenu and updateActionBar. Both read that
 * visibility to choose which fragments show menus and which of two lazily created action bar
 * controllers is active. handleNewIntent picks the starting area from the intent, a notification
 * or saved state. Leaving the message list goes through onBackPressed and backToConversationList,
 * which save or discard the draft.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.ConversationCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.notifications.Notifications;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationActivityLaunchHelper;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListFragment;
import com.sonyericsson.conversations.ui.ConversationMainViewLayout;
import com.sonyericsson.conversations.ui.EditorFragment;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.persist.MessagePersistManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Module for handling one pane UI. One pane UI switches between showing the list of conversations
 * and the message list.
 */
public class OnePaneUiController extends ConversationActivityUiController {

    private ConversationListActionBarController mConvListActionBarController = null;
    private MessageListActionBarController mMsgListActionBarController = null;
    /**
     * Set when a conversation is opened during search. The next onEndSearchMode only clears this
     * flag and keeps the search state, so returning to the list can restore the search.
     */
    private boolean mOpenConversationInsearchMode = false;
    /**
     * Bound to the thread that builds the controller; used to run a menu refresh on a later pass
     * of that thread's message queue.
     */
    private Handler mHandler = new Handler();
    /**
     * Bundle keys used by onSaveInstanceState and read back by handleNewIntent on restore.
     */
    private static final String CONVERATION_LIST_VISIBLE = "ConvListVisible";
    private static final String CONVERATION_LIST_VISIBLE_IN_HISTORY = "IsConvListInHistory";
    // Store the flag that CONVERATIONLIST was shown in history.
    private boolean mIsConvListVisibleInHistory = false;

    /**
     * The Virtual KeyBoard Showing state.
     */
    private boolean mVirtualKeyBoardShowing = false;

    /**
     * The DisplayHeightChangeListener.
     */
    private ConversationMainViewLayout.DisplayHeightChangeListener mDisplayHeightChangeListener =
            new ConversationMainViewLayout.DisplayHeightChangeListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onDisplayheightChange(int heightOfKeyBoard) {
            // The available height is the screen height minus the window y position of the message
            // list area. Example: a 1920 pixel screen with the area starting at y 200 gives 1720.
            // A reported 1720 is treated as keyboard hidden, 1000 as keyboard shown, and anything
            // larger than 1720 is ignored.
            Point size = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(size);
            int[] contentAreaCoordinates = new int[2];
            mMsgListContentArea.getLocationInWindow(contentAreaCoordinates);
            int displayHeight = size.y - contentAreaCoordinates[1];

            if (heightOfKeyBoard == displayHeight) {
                // The flag makes each branch act only on a change of state, so repeated reports of
                // the same height do nothing.
                if (mVirtualKeyBoardShowing) {
                    mVirtualKeyBoardShowing = false;
                    if (mEditorFragment != null && mEditorFragment.isAdded()) {
                        mEditorFragment.updateBottomPanelToolbar(mVirtualKeyBoardShowing);
                    }
                    // The action bar is hidden with the keyboard only for a conversation with no
                    // participants, and only when UiConfig enables that behaviour.
                    if (getComposer().getConversation() != null
                            && getComposer().getConversation().getParticipants().size() == 0
                            && UiConfig.isActionbarHideWhenKeypadOpen()) {
                        mActivity.getActionBar().show();
                    }
                }
            } else if (heightOfKeyBoard < displayHeight) {
                if (!mVirtualKeyBoardShowing) {
                    mVirtualKeyBoardShowing = true;
                    if (getComposer().getConversation() != null
                            && getComposer().getConversation().getParticipants().size() == 0
                            && UiConfig.isActionbarHideWhenKeypadOpen()) {
                        mActivity.getActionBar().hide();
                    }
                    if (mEditorFragment != null && mEditorFragment.isAdded()) {
                        mEditorFragment.updateBottomPanelToolbar(mVirtualKeyBoardShowing);
                    }
                }
            }
        }
    };

    /**
     * The activity is passed to the inherited controller, which supplies mActivity, the content
     * areas and the fragments used here.
     */
    public OnePaneUiController(ConversationListActivity activity) {
        super(activity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing null makes the new intent be read as a fresh launch rather than as a restore
        // from saved state.
        handleNewIntent(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMsgListContentArea != null) {
            // The keyboard listener is attached before handleNewIntent, so the first layout pass
            // after the pane is chosen is already tracked.
            mMsgListContentArea.setKeyboardVisibilityListener(mDisplayHeightChangeListener);
        }
        handleNewIntent(savedInstanceState);

        if (null != savedInstanceState) {
            // The bundle is emptied once its values have been applied, so its keys are not read
            // again through this object.
            savedInstanceState.clear();
        }
    }

    @Override
    public void onDestroy() {
        // The message list controller registers with the ContactLookup singleton, so it is
        // detached here before the inherited teardown runs.
        if (null != mMsgListActionBarController) {
            mMsgListActionBarController.removeContactLookupListener();
        }
        collapseRecipientsList();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records which area is visible and whether the list was ever shown, so a restore can
        // return to the same pane with the same back behaviour.
        boolean convlistVisible = isConvListContentAreaVisible();
        outState.putBoolean(CONVERATION_LIST_VISIBLE, convlistVisible);
        // Save whether the conversation list was shown in history.
        outState.putBoolean(CONVERATION_LIST_VISIBLE_IN_HISTORY, mIsConvListVisibleInHistory);
    }

    /**
     * Returns early if the activity is already finishing. Otherwise it chooses a pane, creates the
     * matching action bar controller, and either shows the list or opens the composer's thread.
     */
    private void handleNewIntent(Bundle savedInstanceState) {
        if (mActivity.isFinishing()) { // Nothing to do here!
            return;
        }

        boolean showConversationList;
        Intent intent = mActivity.getIntent();
        if (savedInstanceState == null) {
            showConversationList = ConversationActivityLaunchHelper
                    .shouldShowConversationListPane(intent);

            // Additionally, if this new intent is coming from a notification,
            // we need to check to see whether we should show the conversation
            if (ConversationActivityLaunchHelper.isNotificationIntent(intent)) {
                // Example: with 3 unread threads the list stays visible; with 1 unread thread and
                // a conversation that has participants, that conversation opens. A conversation
                // with no participants also keeps the list and triggers a notification refresh.
                boolean validNotification = isNotificationValid();
                int unread = ConversationActivityLaunchHelper
                        .getUnReadMessagesThreadsFromNotificationIntent(intent);
                // stay in conlist if there are many notifications or the
                // conversation is invalid
                showConversationList = unread != 1 || !validNotification;
                if (!validNotification) {
                    Notifications.updateAll(mActivity.getApplicationContext());
                }
            }
        } else {
            // In restore instance case, we need to recall the status of whether message list is
            // visible.
            if (mComposer.getConversation().getThreadId() != -1L) {
                showConversationList = savedInstanceState.getBoolean(CONVERATION_LIST_VISIBLE);
            } else {
                showConversationList = true;
            }
            mIsConvListVisibleInHistory =
                    savedInstanceState.getBoolean(CONVERATION_LIST_VISIBLE_IN_HISTORY);
        }
        initActionBarController(showConversationList);
        if (showConversationList) {
            // Showing the list at startup marks it as being in history, which makes back from the
            // message list return here instead of to the activity.
            mIsConvListVisibleInHistory = true;
            showConvListContentArea();
            setConvListFragmentVisibility(true);
            updateOptionMenu();
            updateActionBar();
        } else {
            onConversationOpen(mComposer.getConversation().getThreadId());
        }
    }

    /**
     * Valid only when the composer holds a conversation with at least one participant; a null
     * participant list also counts as invalid.
     */
    private boolean isNotificationValid() {
        Conversation conversation = mComposer.getConversation();
        if (conversation == null) {
            return false;
        }
        List<Participant> participants = conversation.getParticipants();
        if (participants == null || participants.size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onConversationOpen(long threadId) {
        super.onConversationOpen(threadId);
        updateMessageReadIndicators(threadId, false);
        if (mActivity.isInSearchMode()) {
            mOpenConversationInsearchMode = true;
        }
        if (mConvListFragment != null) {
            mConvListFragment.hideSearchView();
        }
        // Only create a new composer for a different or a new thread
        if (threadId != mComposer.getConversation().getThreadId()
                || threadId == -1L) {
            Conversation conversation;
            if (-1L == threadId) {
                conversation = Conversation.fromParticipants(-1L,
                        new ArrayList<Participant>());
            } else {
                // The cache is tried first; the conversation is built from the thread id only on a
                // cache miss.
                conversation = ConversationCache.get(threadId);
                if (conversation == null) {
                    conversation = Conversation.fromThreadId(mActivity, threadId);
                }
            }
            if (conversation == null) {
                // If the thread cannot be loaded, the method returns before any pane switch,
                // leaving the current view unchanged.
                return;
            }
            mComposer = new Composer(mActivity, conversation);
        }
        // The area becomes visible first, because updateOptionMenu and updateActionBar both decide
        // their result from that visibility.
        showMsgListContentArea();
        updateOptionMenu();
        setupFragments();
        updateActionBar();
    }

    @Override
    public void onEndSearchMode() {
        super.onEndSearchMode();
        // Resets the search state, highlight pattern, focused message and list mode. The menu
        // refresh is posted to the handler instead of running at once.
        if (!mOpenConversationInsearchMode) {
            mActivity.setInSearchMode(false, "");
            mHighlightPattern = null;
            mFocusMessageUri = null;
            if (mMsgListFragment != null) {
                mMsgListFragment.setHighlightPattern(null);
                mMsgListFragment.setFocusedMessage(null);
            }
            if (mConvListFragment != null) {
                mConvListFragment.changeToNormalMode();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateOptionMenu();
                }
            });
        } else {
            mOpenConversationInsearchMode = false;
        }
    }

    @Override
    public void onSearchViewExpand() {
        super.onSearchViewExpand();
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onCloseSearchModeInMessageList() {
        if (mActivity.isInSearchMode()) {
            onEndSearchMode();
            if (mConvListFragment != null) {
                mConvListFragment.restartLoaderAfterEndSearchMode();
            }
        }
    }

    @Override
    public void onCloseSearchModeInConversationList() {
        onEndSearchMode();
    }

    private void showMsgListContentArea() {
        mMsgListContentArea.setVisibility(View.VISIBLE);
        mConvListContentArea.setVisibility(View.GONE);
    }

    private void showConvListContentArea() {
        mMsgListContentArea.setVisibility(View.GONE);
        mConvListContentArea.setVisibility(View.VISIBLE);
    }

    /**
     * Only the visible area's fragments get menu visibility. If neither area is visible, no flags
     * change, but the options menu is still invalidated.
     */
    private void updateOptionMenu() {
        if (mMsgListContentArea.getVisibility() == View.VISIBLE) {
            if (mMsgListFragment != null) {
                mMsgListFragment.setMenuVisibleFlag(true);
            }
            if (mEditorFragment != null) {
                mEditorFragment.setMenuVisibleFlag(true);
            }
            if (mConvListFragment != null) {
                mConvListFragment.setMenuVisibleFlag(false);
            }
        } else if (mConvListContentArea.getVisibility() == View.VISIBLE) {
            if (mMsgListFragment != null) {
                mMsgListFragment.setMenuVisibleFlag(false);
            }
            if (mEditorFragment != null) {
                mEditorFragment.setMenuVisibleFlag(false);
            }
            if (mConvListFragment != null) {
                mConvListFragment.setMenuVisibleFlag(true);
            }
        }
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Only creates the controller for the chosen pane; mActionBarController is assigned later by
     * updateActionBar.
     */
    private void initActionBarController(Boolean showConversationList) {
        if (showConversationList) {
            if (null == mConvListActionBarController) {
                mConvListActionBarController = new ConversationListActionBarController(mActivity);
            }
        } else {
            if (null == mMsgListActionBarController) {
                mMsgListActionBarController = new MessageListActionBarController(mActivity);
            }
        }
    }

    @Override
    public void updateActionBar() {
        // When the list becomes visible while the message list controller is active, its contact
        // listener is removed before the active controller is swapped.
        if (mConvListContentArea.getVisibility() == View.VISIBLE) {
            if (null != mMsgListActionBarController
                    && mActionBarController == mMsgListActionBarController) {
                mMsgListActionBarController.removeContactLookupListener();
            }

            if (null == mConvListActionBarController) {
                mConvListActionBarController = new ConversationListActionBarController(mActivity);
            }
            mActionBarController = mConvListActionBarController;
        } else {
            if (null == mMsgListActionBarController) {
                mMsgListActionBarController = new MessageListActionBarController(mActivity);
            }
            mActionBarController = mMsgListActionBarController;
        }
        // mActionBarController is always assigned in one of the two branches above, so this call
        // has a target.
        mActionBarController.updateActionBar();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (mMsgListContentArea.getVisibility() == View.VISIBLE) {
            if (!mBackDisabled) {
                // The save-draft dialog takes priority, but only when the config enables it and
                // the composer holds unsaved, non-empty content.
                if (MmsConfig.isSaveDraftDialogEnabled() && mComposer != null
                        && mComposer.isDirty() && !mComposer.isMessageEmpty()) {
                    showSaveDraftDialog();
                } else if (mIsConvListVisibleInHistory) {
                    backToConversationList();
                } else {
                    mBackKeyPressed = true;
                    // Let the activity handle the back key
                    return handled;
                }
            }
            handled = true;
        }
        return handled;
    }

    private void backToConversationList() {
        // The read indicators are updated with the thread id before the composer is cleared below,
        // because clearing may change it.
        updateMessageReadIndicators(mComposer.getConversation().getThreadId(), true);
        // We need to update message list after back to conversation list from
        // one pane UI.
        setMsgListUpdateNecessity(true);
        showConvListContentArea();
        updateOptionMenu();
        updateActionBar();
        setConvListFragmentVisibility(true);
        // A dirty composer is saved unless the discard button set mStopDraftSavingFlag. Otherwise
        // the composer is cleared and threads left obsolete are removed.
        if (mComposer.isDirty() && !mStopDraftSavingFlag) {
            if (mActivity.isInSearchMode()) {
                onEndSearchMode();
                if (mConvListFragment != null) {
                    mConvListFragment.restartLoaderAfterEndSearchMode();
                }
            }
            saveDraft();
        } else {
            // Register ConvListFragment to receive message persist handler.
            MessagePersistManager.getInstance().registerMessagePersistListener(mConvListFragment);
            if (mComposer.holdsSlideshow()) {
                // If this composition was of an mms, we should rebuild slideshows
                mComposer.resetConversation();
            }
            mComposer.clear();

            // Remove threads left obsolete by the composition
            mConvListFragment.asyncDeleteObsoleteThreads();
        }
        // The discard flag applies to one return only and is reset for the next composition.
        mStopDraftSavingFlag = false;
        setToFieldFragmentVisibility(false);
        // If search mode is still on, the list's search view is expanded again with the current
        // search string.
        if (mActivity.isInSearchMode() && mConvListFragment != null) {
            mConvListFragment.expandSearchView(mActivity.getSearchString());
        }
    }

    @Override
    public void onConversationDeleted() {
        backToConversationList();
    }

    /**
     * Saves the current conversation as a draft.
     */
    @Override
    public void saveDraft() {
        // Delegates to the two-argument overload with both flags set to true.
        saveDraft(true, true);
    }

    /**
     * Save returns to the list, where backToConversationList saves the dirty draft. Discard sets
     * the stop flag and discards the drafts first, so that path skips saving. Cancel has no
     * listener here. Without the list in history, both save and discard finish the activity
     * instead.
     */
    private void showSaveDraftDialog() {
        DialogInterface.OnClickListener savePositiveClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // need to back to Conversation List
                        if (mIsConvListVisibleInHistory) {
                            backToConversationList();
                        } else {
                            mBackKeyPressed = true;
                            mActivity.finish();
                        }
                    }
                };
        DialogInterface.OnClickListener saveNeutralClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mStopDraftSavingFlag = true;
                        mComposer.discardDraftMessages();
                        if (mIsConvListVisibleInHistory) {
                            backToConversationList();
                        } else {
                            mActivity.finish();
                        }
                    }
                };
        showDialog(mActivity.getString(R.string.conversations_strings_confirm_draft_saved_title_txt),
                android.R.drawable.ic_dialog_alert,
                android.R.attr.alertDialogIcon,
                R.string.conversations_strings_confirm_draft_saved_txt,
                R.string.gui_save_draft_txt,
                savePositiveClickListener,
                R.string.gui_cancel_draft_txt,
                null,
                R.string.gui_discard_draft_txt,
                saveNeutralClickListener, null, null, null, true);
    }

    @Override
    protected ConversationListFragment createConversationListFragment() {
        // The one-pane list fragment is built from its own layout and list view id.
        return new ConversationListFragment(R.layout.semc_conversationlist_fragment,
                R.id.conversationlist_view);
    }

    @Override
    protected EditorFragment createEditorFragment(Composer composer) {
        return new EditorFragment(composer, true);
    }

    @Override
    protected void expandRecipientsList() {
        // Only the message list controller has a recipient view, so expanding or collapsing does
        // nothing while the list controller is active.
        if ((null != mActionBarController)
                && (mActionBarController == mMsgListActionBarController)) {
            mMsgListActionBarController.expandSelf();
        }
    }

    @Override
    protected void collapseRecipientsList() {
        if ((null != mActionBarController)
                && (mActionBarController == mMsgListActionBarController)) {
            mMsgListActionBarController.collapseSelf();
        }
    }
}
