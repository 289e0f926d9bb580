/*
 * Shows the message conversation list and turns model events into list, menu and dialog updates.
 * ConversationListModel loads cursors and reports back through onModelChange. A plain conversation
 * cursor goes to ConversationListCursorAdapter, and a SearchCursor goes to SearchCursorAdapter,
 * and whichever one is attached decides how clicks, menus and the empty text behave. A long press
 * or the delete menu starts an action mode whose MarkModeCallBack drives selection and deletion
 * through a markable listener. Listeners are registered in onStart and removed in onStop. The
 * model is created in onActivityCreated and released in onDestroy, and mHandler shows progress
 * dialogs after a delay.
 */
package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BlockedNumberContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationItemApi;
import com.sonyericsson.conversations.conversation.DeleteConversationsTask;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.model.BaseModel;
import com.sonyericsson.conversations.model.ConversationListModel;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.transition.TransitionHelper;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ContactLookup;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.espresso.IdlingConversationsResource;
import com.velnenor.conversations.util.SearchCursor;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.environment.ImConnectionStatusListener;
import com.velnenor.jms.environment.ImEnvironmentApi;
import com.velnenor.jms.permission.ImPermissionApi;
import com.velnenor.jms.setting.ImProvisioningChangeListener;
import com.velnenor.multiuser.MultiUserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the list's long-click listener, which enters multi-select, and as the model's change
 * listener, which receives loaded cursors and delete progress through onModelChange.
 */
public final class ConversationListFragment extends Fragment
        implements AdapterView.OnItemLongClickListener, BaseModel.IModelChangeListener {
    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Passed as the dialog type to ConversationDialogFragment.showConfirmDialog when deletion is
     * confirmed.
     */
    private static final int TYPE_NONE = 0;

    /**
     * Delay in milliseconds for two things: debouncing search reloads while typing, and postponing
     * the deletion progress dialog so a quick delete shows none.
     */
    private static final int ANIMATION_DELAY = 300;

    /**
     * The three message codes are handled only by mHandler, and each shows the progress dialog
     * with a different text.
     */
    private static final int MSG_DELETE_CONVERSATION = 101;

    private static final int MSG_LOADING_CONVERSATIONS = 102;

    private static final int MSG_DELETE_CONVERSATIONS = 103;

    private MenuItem mNewGroupChatMenu;

    private MenuItem mDeleteConversationsMenu;

    private MenuItem mBlockedNumbersMenu;

    private MenuItem mSearchMenu;

    private MenuItem mSettingsMenu;

    private MenuItem mScheduledMessageMenu;

    private SearchView mSearchView;

    private Activity mActivity;

    /**
     * Holds at most one progress dialog, because showProgressDialog dismisses the current one
     * before creating the next.
     */
    private SomcProgressDialog mPd = null;

    /**
     * Gates almost every option item in onPrepareOptionsMenu; the code here only reads it.
     */
    public boolean mIsMenuVisible = true;

    /**
     * onDestroy sets this to false before finishing the action mode, so onNotifyActionModeDestroy
     * skips restoring a list that is being torn down.
     */
    private boolean mClosedByUser = true;

    /**
     * Read from the arguments. It is restored on the list after multi-select ends and also picks
     * adapter mode 4 (single choice) or 1.
     */
    private int mListViewChoiceMode = ListView.CHOICE_MODE_NONE;

    /**
     * Layout and list view ids come from the arguments that newInstance writes, and default to 0
     * when the key is absent.
     */
    private int mFragmentLayoutId;

    private int mFragmentListViewId;

    public SafeListView mConversationsList;

    private TextView mConversationListEmptyText;

    private ConversationListCursorAdapter mConversationsAdapter;

    private SearchCursorAdapter mSearchCursorAdapter;

    /**
     * Created once in onActivityCreated, re-initialised by reloadData and released in onDestroy
     * through uninitModel(this).
     */
    public ConversationListModel mConversationListModel = null;

    /**
     * Set by the search-mode click listener to the message under the clicked search result.
     */
    public Uri mFocusedMessageUri = null;

    /**
     * Remembered so that checkLoaderTypeAndReloadData can compare it with a freshly computed type
     * and reload only on a change.
     */
    private ConversationListModel.LoaderType mLoaderType;

    /**
     * Non-null only while the multi-select action mode is running; click handlers, search and
     * onDestroy all check it.
     */
    private ActionMode mMultiSelectionMode;

    private MarkModeCallBack mMultiSelectionModeCallback;

    private ConversationEventListener mConversationEventListener;

    /**
     * Last filter text handled by the query listener. It lets duplicate onQueryTextChange calls be
     * skipped and tells the collapse handler whether results must be reloaded.
     */
    private String mQueryString = "";

    /**
     * The expand listener vetoes expansion until onSearchRequested sets this.
     */
    private boolean mSearchRequestedByUser = false;

    /**
     * The last filter applied after stripping quote and percent characters; onPrepareOptionsMenu
     * uses it to reopen search.
     */
    public String mSearchString;

    /**
     * Conversation keys in the order of the previously loaded cursor, compared in
     * isConversationListChanged to decide whether to animate.
     */
    private List<String> mLastUsedConvKeys = new ArrayList<>();

    private TooltipDialog mTooltipDialog = null;

    private boolean mIsForwardMode = false;

    /**
     * Read and written only through the synchronized accessors below.
     */
    private boolean mAllowDeleteObsoleteThreads = false;

    private IdlingConversationsResource mWaitingForLoadedDataIdler = null;

    /**
     * Runs on the looper of the thread that creates the fragment. The progress messages are always
     * sent with a delay, and data_loaded or the delete events remove pending ones, so fast
     * operations never flash a dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // getString and getFragmentManager need an attached fragment, so a message that
            // arrives after detach is dropped.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_DELETE_CONVERSATION:
                    showProgressDialog(
                            R.string.conversations_strings_conversationlist_deleteconversation_deleting_txt);
                    break;
                case MSG_DELETE_CONVERSATIONS:
                    showProgressDialog(
                            R.string.conversations_strings_conversationlist_deleteconversations_deleting_txt);
                    break;
                case MSG_LOADING_CONVERSATIONS:
                    showProgressDialog(R.string.conversations_strings_loading_conversations_txt);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A single shared instance, so removeCallbacks can cancel a reload that is still pending
     * before a new one is posted.
     */
    private Runnable mReloadConversations = new Runnable() {
        @Override
        public final void run() {
            reload();
        }
    };

    /**
     * Click handler used in normal mode. It resolves the tapped row to a ConversationId and hands
     * it to the host, unless an action mode is active or the UI controller is composing a new
     * message.
     */
    public AdapterView.OnItemClickListener mNormalModeItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view,
                                      int pos, final long id) {
            // Converts a ListView position to an adapter row. With one header, a tap at position 3
            // becomes row 2, and a tap on the header becomes -1.
            pos = pos - mConversationsList.getHeaderViewsCount();
            final ConversationId conversationId;

            if (isUsingSearchAdapter()) {
                // Search result
                final SearchCursorAdapter searchCursorAdapter = mSearchCursorAdapter;
                final Cursor cursor = searchCursorAdapter.getCursor();
                // moveToPosition fails for a negative or past-the-end row, and then the id falls
                // back to CONVERSATION_ID_NONE.
                if (cursor != null && cursor.moveToPosition(pos)) {
                    long threadId = -1;
                    ImConversationId imConversationId = ConversationId.IM_CONVERSATION_ID_NONE;
                    // An XMS row carries a thread id. Its IM id is looked up only when RCS is
                    // configured and otherwise stays IM_CONVERSATION_ID_NONE.
                    if (SearchCursorAdapter.isXmsCursor(cursor)) {
                        // Xms item
                        threadId = SearchCursorAdapter.getThreadId(cursor);
                        if (UiConfig.isRcseConfigured()) {
                            imConversationId = searchCursorAdapter.mConversationManager
                                    .reuseOrCreateConversation(threadId).getId().getImConversationId();
                        }
                    } else {
                        // Im item
                        imConversationId = SearchCursorAdapter.getImConversationId(cursor);
                        // Group IM rows keep threadId at -1, because only one-to-one chats have a
                        // matching thread.
                        if (imConversationId != ConversationId.IM_CONVERSATION_ID_NONE &&
                                !imConversationId.isGroupId()) {
                            // For 1 to 1 im item, get the corresponding conversation id so that
                            // we can create a xms id as well.
                            threadId = searchCursorAdapter.mConversationManager
                                    .reuseOrCreateConversationAndGetThreadId(imConversationId.asOne2OneId())
                                    .getId().getThreadId();
                        }
                    }
                    // The combined id carries both halves, so the opened conversation can show
                    // SMS/MMS and IM content together.
                    conversationId = GenericConversationId.
                            fromThreadIdAndImConversationId(threadId, imConversationId);
                } else {
                    conversationId = GenericConversationId.CONVERSATION_ID_NONE;
                }

            } else {
                conversationId = mConversationsAdapter.getConversationIdAtPosition(pos);
            }

            if (LogUtil.isTestLogEnabled()) {
                LogUtil.d("Performance - List item is clicked");
            }

            // While an action mode is running, a tap only refreshes the action mode and never
            // opens a conversation.
            if (mMultiSelectionMode != null) {
                /* In case MODE_MULTI_SELECT */
                mMultiSelectionMode.invalidate();
            } else {
                /* In case NORMAL mode */
                if (pos < 0) {
                    return; // Header is clicked.
                }
                final Activity activity = getActivity();
                // The fragment may already be leaving, and opening a conversation then would act
                // on a dying host.
                if (activity == null || activity.isFinishing() || isRemoving()) {
                    return;
                }
                ConversationListActivity convListActivity = (ConversationListActivity) activity;

                final ConversationActivityUiController uiController =
                        convListActivity.mUiController;
                if (uiController != null) {
                    // Opening is suppressed while the controller is in MSG_LIST_NEW_MSG mode.
                    if (uiController.mCurrentUiMode
                            != ConversationActivityUiController.UiMode.MSG_LIST_NEW_MSG) {
                        mConversationEventListener.onConversationOpen(conversationId);
                        // jumpToCurrentState ends the ripple at once, so the pressed highlight
                        // does not linger on the row after opening.
                        if (mConversationsList.getSelector() instanceof RippleDrawable) {
                            ((RippleDrawable) mConversationsList.getSelector()).jumpToCurrentState();
                        }
                    }
                }
            }
        }
    };

    /**
     * Installed by changeToSearchMode. Unlike the normal listener, it uses pos without subtracting
     * headers, and it first records the URI of the tapped message.
     */
    private AdapterView.OnItemClickListener mSearchModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view,
                                      final int pos, final long id) {
            // Store Uri of the focused message
            mFocusedMessageUri = mSearchCursorAdapter.getMessageUriAtPosition(pos);
            final ConversationId conversationId;
            if (isUsingSearchAdapter()) {
                // Search result
                final SearchCursorAdapter searchCursorAdapter = mSearchCursorAdapter;
                final Cursor cursor = searchCursorAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(pos)) {
                    long threadId = -1;
                    ImConversationId imConversationId = ConversationId.IM_CONVERSATION_ID_NONE;
                    if (SearchCursorAdapter.isXmsCursor(cursor)) {
                        // Xms item
                        threadId = SearchCursorAdapter.getThreadId(cursor);
                        if (UiConfig.isRcseConfigured()) {
                            imConversationId = searchCursorAdapter.mConversationManager
                                    .reuseOrCreateConversation(threadId).getId().getImConversationId();
                        }
                    } else {
                        // Im item
                        imConversationId = SearchCursorAdapter.getImConversationId(cursor);
                        if (imConversationId != ConversationId.IM_CONVERSATION_ID_NONE &&
                                !imConversationId.isGroupId()) {
                            // For 1 to 1 im item, get the corresponding conversation id so that
                            // we can create a xms id as well.
                            threadId = searchCursorAdapter.mConversationManager
                                    .reuseOrCreateConversationAndGetThreadId(imConversationId.asOne2OneId())
                                    .getId().getThreadId();
                        }
                    }
                    conversationId = GenericConversationId.
                            fromThreadIdAndImConversationId(threadId, imConversationId);
                } else {
                    conversationId = GenericConversationId.CONVERSATION_ID_NONE;
                }
            } else {
                conversationId = mConversationsAdapter.getConversationIdAtPosition(pos);
            }

            if (LogUtil.isTestLogEnabled()) {
                LogUtil.d("Performance - List item is clicked");
            }

            if (mMultiSelectionMode != null) {
                /* In case MODE_MULTI_SELECT */
                mMultiSelectionMode.invalidate();
            } else {
                /* In case NORMAL mode */
                if (pos < 0) {
                    return; // Header is clicked.
                }
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || isRemoving()) {
                    return;
                }
                ConversationListActivity convListActivity = (ConversationListActivity) activity;

                final ConversationActivityUiController uiController =
                        convListActivity.mUiController;
                if (uiController != null) {
                    if (uiController.mCurrentUiMode
                            != ConversationActivityUiController.UiMode.MSG_LIST_NEW_MSG) {
                        mConversationEventListener.onConversationOpen(conversationId);
                        if (mConversationsList.getSelector() instanceof RippleDrawable) {
                            ((RippleDrawable) mConversationsList.getSelector()).jumpToCurrentState();
                        }
                    }
                }
            }
        }
    };

    /**
     * Provisioning changes can switch RCS on or off. The setting is refreshed first, because
     * getLoaderType reads it when deciding whether a reload is needed.
     */
    private ImProvisioningChangeListener mImProvisioningChangeListener =
            new ImProvisioningChangeListener() {
                @Override
                public void onProvisioningDataChanged() {
                    SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
                    // RCS setting might have changed.
                    settingsManager.initRcsConfiguredInstance();
                    settingsManager.setRcsConfigured(UiConfig.isRcseConfigured());

                    checkLoaderTypeAndReloadData();
                }
            };

    /**
     * Only the options menu depends on the connection state, so a change simply asks for it to be
     * rebuilt while the activity is alive.
     */
    private ImConnectionStatusListener mImConnectionStatusListener =
            new ImConnectionStatusListener() {
                @Override
                public void onConnectionStatusChange(ImEnvironmentApi.ConnectionStatus status) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        mActivity.invalidateOptionsMenu();
                    }
                }
            };

    /**
     * Reloads only when the loader type really changed. Example: the app is the default SMS app
     * and RCS becomes configured, so XMS becomes INTEGRATED and reloadData runs.
     */
    public void checkLoaderTypeAndReloadData() {
        ConversationListModel.LoaderType newType = getLoaderType();
        if (!newType.equals(mLoaderType)) {
            if (DEBUG) {
                LogUtil.log("Loader type changed from ").
                        add(mLoaderType).add(" to ").add(newType).
                        add(". Reload conversations").flushAsDebug();
            }
            reloadData();
        }
    }

    /**
     * Maps two flags to a loader type: default SMS app with RCS gives INTEGRATED, RCS without
     * default SMS gives JOYN, and every case without RCS gives XMS.
     */
    private static ConversationListModel.LoaderType getLoaderType() {
        SettingsManager settings = ApiHolder.getApis().getSettingsManager();
        boolean isDefaultSmsApp = settings.mIsDefaultSmsApp;
        boolean isRcsConfigured = UiConfig.isRcseConfigured();
        return isDefaultSmsApp
                ? isRcsConfigured ? ConversationListModel.LoaderType.INTEGRATED : ConversationListModel.LoaderType.XMS
                : isRcsConfigured ? ConversationListModel.LoaderType.JOYN : ConversationListModel.LoaderType.XMS;
    }

    /**
     * Collapses any open search before telling the host to start a new message, so the search view
     * does not stay expanded behind it.
     */
    private final View.OnClickListener mNewConversationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // We should close the search action view when
            // new message button is pressed.
            hideSearchView();
            mConversationEventListener.onWriteNewMessage();
        }
    };

    /**
     * Found in the activity's layout, not the fragment's, during onActivityCreated.
     */
    private ImageButton mNewConversationButton;

    /**
     * true shows the button with a scale animation and attaches the click listener; false hides it
     * and removes the listener, so a hidden button cannot start a message.
     */
    public void updateNewConversationButton(boolean doAnimate) {
        // Cancels a pending show animation, so it cannot bring the button back after a hide.
        mNewConversationButton.clearAnimation();
        if (doAnimate) {
            final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale);
            // Calculate visibility.
            Rect r = new Rect();
            mNewConversationButton.getWindowVisibleDisplayFrame(r);
            int screenHeight = mNewConversationButton.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device bottom.
            // 200 is a heuristic used to determine if keyboard is visible or not.
            int keypadHeight = screenHeight - r.bottom;
            boolean isKeypadVisible = keypadHeight > 200;
            // Longer animation delay when keypad is visible
            int animStartDelay = isKeypadVisible ? 500 : 100;
            anim.setStartOffset(animStartDelay);
            mNewConversationButton.startAnimation(anim);
        }

        mNewConversationButton.setVisibility(doAnimate ? View.VISIBLE : View.GONE);
        mNewConversationButton.setOnClickListener(doAnimate
                ? mNewConversationClickListener
                : null);
    }

    private final SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Submitting only hides the keyboard and drops focus; the search itself is driven by
            // onQueryTextChange. Returning true stops the SearchView's default submit action.
            if (mSearchView != null) {
                final Activity activity = getActivity();
                InputMethodManager imm = null;
                if (activity != null) {
                    imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                mSearchView.clearFocus();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(final String filter) {

            // Text changes while the search view is collapsed are ignored and reported as
            // unhandled.
            if (mSearchMenu.isActionViewExpanded()) {
                if (filter.equals(mQueryString)) {
                    // the filter is not changed, do not search twice
                    return false;
                }

                mQueryString = filter;

                if (!TextUtils.isEmpty(filter)) {
                    mConversationEventListener.onOpenSearchMode(filter);
                } else {
                    mConversationEventListener.onCloseSearchModeInConversationList();
                }

                // Debounce: each keystroke cancels the pending reload, so typing "abc" quickly
                // causes a single reload 300 ms after the last key.
                mHandler.removeCallbacks(mReloadConversations);
                mHandler.postDelayed(mReloadConversations, ANIMATION_DELAY);

                return true;
            }

            return false;
        }
    };

    private final MenuItem.OnActionExpandListener mOnActionExpandListener =
            new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {

                    // Returning false vetoes expansion, so the search view opens only through the
                    // onSearchRequested path.
                    if (!mSearchRequestedByUser) {
                        return false;
                    }

                    // Seeding mQueryString with the restored search means the first
                    // onQueryTextChange carrying the same text counts as unchanged and is not
                    // searched twice.
                    mQueryString = !TextUtils.isEmpty(mSearchString) ? mSearchString : "";
                    updateNewConversationButton(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    mConversationEventListener.onCloseSearchModeInConversationList();

                    // If a query was active, the search results must be replaced by the full list,
                    // so the reload is immediate; otherwise only a menu refresh is posted.
                    if (!TextUtils.isEmpty(mQueryString)) {
                        mHandler.removeCallbacks(mReloadConversations);
                        mHandler.post(mReloadConversations);
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    getActivity().invalidateOptionsMenu();
                                }
                            }
                        });
                    }
                    mQueryString = "";
                    // Assumes the host is ConversationListActivity with a controller.
                    ConversationActivityUiController uiController =
                            ((ConversationListActivity) getActivity()).mUiController;
                    // mSearchString is kept while the controller is still in search mode with
                    // content visible, so onPrepareOptionsMenu can reopen search with it.
                    if (!uiController.mIsInSearchMode || !uiController.isConvListContentAreaVisible()) {
                        mSearchString = "";
                    }
                    updateNewConversationButton(true);
                    return true;
                }

            };

    /**
     * Contact changes alter names and pictures in rows, so the adapter is redrawn. This happens
     * only while it has an open cursor and the fragment is attached and not being removed.
     */
    private final ContactLookup.ContactLookupListener mContactLookupListener = new ContactLookup.ContactLookupListener() {
        @Override
        public void onContactLookupChanged() {
            final ConversationListCursorAdapter adapter = mConversationsAdapter;
            if (adapter == null) {
                return;
            }
            final Cursor cursor = adapter.getCursor();
            if (cursor == null || cursor.isClosed()) {
                return;
            }

            if (isAdded() && !isRemoving()) {
                mConversationsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Receives select, deselect, delete and destroy callbacks from MarkModeCallBack while the
     * multi-select action mode is running.
     */
    private final MarkModeCallBack.MarkableListener mConvListFragmentMarkableListener =
            new MarkModeCallBack.MarkableListener() {

        @Override
        public void onMarkAll() {
            // Only rows that were unchecked are changed and animated, so badges that are already
            // checked do not flip again.
            int count = mConversationsList.getCount();
            for (int i = 0; i < count; i++) {
                if (!mConversationsList.isItemChecked(i)) {
                    mConversationsList.setItemChecked(i, true);
                    animateContactBadge(i);
                }
            }
            onUpdateActionMenu();
        }

        // Every row is unchecked and its badge animated, whatever its state was.
        @Override
        public void onUnMarkAll() {
            int count = mConversationsList.getCount();
            for (int i = 0; i < count; i++) {
                mConversationsList.setItemChecked(i, false);
                animateContactBadge(i);
            }
            onUpdateActionMenu();
        }

        @Override
        public void onDeleteMarkedItems() {
            // Get checked items
            final SparseBooleanArray checkedItems = mConversationsList.getCheckedItemPositions();
            // The number of checked ids picks singular or plural confirmation text; one checked
            // row gives the singular string.
            final int checkedItemCount = mConversationsList.getCheckedItemIds().length;
            final int headerCount = mConversationsList.getHeaderViewsCount();

            // Delete the Marked messages
            final int messageIdResource = checkedItemCount == 1 ? R.string.conversations_strings_action_confirm_conversation_delete_txt
                    : R.string.conversations_strings_action_confirm_conversation_delete_several_txt;
            // The ids are resolved when the user confirms, from the adapter's contents at that
            // moment.
            final DialogInterface.OnClickListener positivebuttonListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    int count = mConversationsAdapter.getCount();
                    // The array is indexed by list position, header slots included, so the checked
                    // positions index it directly. Example: one header and 3 rows give length 4,
                    // with slot 0 left null and slots 1 to 3 holding rows 0 to 2.
                    ConversationId[] convItems = new ConversationId[headerCount + count];
                    for (int i = headerCount; i < headerCount + count; i++) {
                        int pos = i - headerCount;
                        convItems[i] = mConversationsAdapter.getConversationIdAtPosition(pos);
                    }
                    if (mConversationListModel != null) {
                        final ConversationListModel model = mConversationListModel;
                        if (checkedItems != null) {
                            final List<ConversationId> selectedIds = new ArrayList<>();
                            for (int i = 0; i < convItems.length; i++) {
                                if (checkedItems.get(i)) {
                                    selectedIds.add(convItems[i]);
                                }
                            }
                            if (!selectedIds.isEmpty()) {
                                // Replace any ongoing delete task with a new one
                                if (model.mDeleteTask != null && !model.mDeleteTask.isCancelled()) {
                                    model.mDeleteTask.cancel(false);
                                }
                                model.mDeleteTask = new DeleteConversationsTask(
                                        model.mContext.getApplicationContext(), selectedIds,
                                        model.mDeleteConversationsListener);
                                // THREAD_POOL_EXECUTOR runs the task in parallel instead of
                                // queuing it behind other AsyncTasks on the serial executor.
                                model.mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                    // Finishing the action mode leads to onNotifyActionModeDestroy, which puts the
                    // list back into normal mode.
                    if (mMultiSelectionMode != null) {
                        mMultiSelectionMode.finish();
                        mMultiSelectionMode = null;
                    }
                }
            };

            // launch Dialog
            final Resources res = getResources();

            // message id depends on whether there is more than one conversation being deleted or not
            final String deleteText = res.getString(messageIdResource);
            // The cancel button gets no listener, so cancelling only closes the dialog and leaves
            // the selection as it is.
            ConversationDialogFragment.showConfirmDialog(deleteText, R.string.gui_delete_txt,
                    positivebuttonListener, R.string.gui_cancel_txt, null, null, getFragmentManager(), TYPE_NONE,
                    null, null, 0, 0);
        }

        // Delete shows only when something is checked. Example: with 5 rows, 3 checked shows
        // select-all, and 5 checked shows deselect-all instead.
        @Override
        public void onUpdateActionMenu() {
            int messageCount = mConversationsList.getCount();
            int countSelected = mConversationsList.getCheckedItemCount();

            // Set the current selected message count on the menu item.
            MenuItem deleteItem = mMultiSelectionModeCallback.actionMenu.findItem(R.id.menu_delete);
            if (null != deleteItem) {
                deleteItem.setVisible(countSelected > 0);
            }
            mMultiSelectionModeCallback.setTitleOnSelectedView(getString(
                    R.string.conversations_strings_selected_for_delete_txt, countSelected));

            MenuItem deselectAllItem = mMultiSelectionModeCallback.selectionMenu.findItem(R.id.action_deselect_all);

            MenuItem selectAllItem = mMultiSelectionModeCallback.selectionMenu.findItem(R.id.action_select_all);
            selectAllItem.setVisible(countSelected != messageCount);
            deselectAllItem.setVisible(countSelected == messageCount);
        }

        @Override
        public void onNotifyActionModeDestroy() {
            // Skipped when onDestroy closes the mode, because the list and adapter are being
            // released.
            if (mClosedByUser) {
                // Adapter mode: 4 for single choice, 1 otherwise
                if (mListViewChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                    mConversationsAdapter.mMode = 4;
                } else {
                    mConversationsAdapter.mMode = 1;
                }
                // Checked positions are read before clearChoices, so visible checked badges can be
                // unchecked and flipped back.
                final SparseBooleanArray checkedItems = mConversationsList.getCheckedItemPositions();

                int count = mConversationsList.getCount();
                for (int i = 0; i < count; i++) {
                    if (checkedItems.get(i)) {
                        mConversationsList.setItemChecked(i, false);
                        animateContactBadge(i);
                    }
                }
                mConversationsList.clearChoices();
                // Restores the original choice mode, the normal click listener and long-press,
                // undoing what switchToMultiSelectMode changed.
                mConversationsList.setChoiceMode(mListViewChoiceMode);
                mConversationsList.setOnItemClickListener(mNormalModeItemClickListener);
                mConversationsList.setLongClickable(true);
                mConversationsAdapter.notifyDataSetChanged();
                mMultiSelectionMode = null;
                mMultiSelectionModeCallback.mMarkListener = null;
                mMultiSelectionModeCallback = null;
                updateNewConversationButton(true);
                mConversationEventListener.onFinishDeleteConversationsActionMode();
            }
        }
    };

    /**
     * The host context must implement ConversationEventListenerProvider; otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        mConversationEventListener
                = ((ConversationEventListenerProvider) context).getConversationEventListener();
    }

    /**
     * Reads the arguments written by newInstance. Without arguments the ids stay 0 and mLoaderType
     * stays null.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mFragmentLayoutId = args.getInt("LayoutId", 0);
            mFragmentListViewId = args.getInt("ListViewId", 0);
            mListViewChoiceMode = args.getInt("ListViewChoiceMode", ListView.CHOICE_MODE_NONE);

            int loaderCode = args.getInt(
                    "LoaderType", ConversationListModel.LoaderType.XMS.ordinal());
            // The loader type travels as an ordinal, and an ordinal outside the enum's range
            // throws here.
            mLoaderType = ConversationListModel.LoaderType.values()[loaderCode];
        }
    }

    private static boolean shouldEnableGroupChatMenu() {
        ImPermissionApi imPermissionApi = ApiHolder.getApis().getImPermissionApi();
        if (imPermissionApi == null) {
            return false;
        }

        return imPermissionApi.isAllowedToStartGroupConversation();
    }

    /**
     * Inflates the layout and finds the list and empty-text views by the ids taken from the
     * arguments.
     */
    @Override
    @SuppressLint("InflateParams")
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(mFragmentLayoutId, container, false);

        if (null != rootView) {
            mConversationsList = (SafeListView) rootView.findViewById(mFragmentListViewId);
            mConversationListEmptyText = (TextView) rootView.findViewById(R.id.conversationlist_emptytext_view);
        }
        return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // Nothing is set up for a user who may not use messaging, which leaves the adapters, model
        // and button null.
        if (MultiUserUtils.isUserAllowedToUseMessaging() && !mActivity.isFinishing()) {
            // Image loading through Glide is tied to this fragment's lifecycle.
            RequestManager requestManager = Glide.with(this);
            // Adapter mode: 4 for single choice, 1 otherwise
            mConversationsAdapter = mListViewChoiceMode == ListView.CHOICE_MODE_SINGLE ?
                    new ConversationListCursorAdapter(mActivity, null,
                            requestManager, 4) :
                    new ConversationListCursorAdapter(mActivity, null, requestManager,
                            1);

            if (null != mConversationsList) {
                if (mListViewChoiceMode != ListView.CHOICE_MODE_NONE) {
                    mConversationsList.setChoiceMode(mListViewChoiceMode);
                }

                mConversationsList.setItemsCanFocus(true);

                mConversationsList.setAdapter(mConversationsAdapter);
                mConversationsList.setOnItemLongClickListener(this);
                mConversationsList.setOnItemClickListener(mNormalModeItemClickListener);
            }

            mSearchCursorAdapter = new SearchCursorAdapter(mActivity);
            // Forward mode is copied from the activity's controller and later passed into the
            // model.
            mIsForwardMode = ((ConversationListActivity) getActivity()).
                    mUiController.mIsInForwardMode;

            setHasOptionsMenu(true);

            // post a delayed message to delay the progress dialog a little
            final Message msg = Message.obtain(mHandler,
                    MSG_LOADING_CONVERSATIONS);
            if (msg != null) {
                mHandler.sendMessageDelayed(msg, 500);
            }
            // create the conversation list model if it does not exist

            if (mConversationListModel == null) {
                mConversationListModel = new ConversationListModel();

                Application app = mActivity.getApplication();
                mConversationListModel.initModel(
                        (ConversationsApp) app,
                        this, mLoaderType, mActivity, mIsForwardMode);
            }
            // Disable long press gesture in forward mode.
            if (mIsForwardMode && mConversationsList != null) {
                mConversationsList.setLongClickable(false);
            }
            mNewConversationButton = (ImageButton) mActivity.
                    findViewById(R.id.floating_button_new_conversation);
            updateNewConversationButton(true);
        }
    }

    /**
     * Registration is paired with onStop. The connection listener is registered under the same
     * null check as the provisioning listener, so both come and go together.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (ApiHolder.getApis().getImSettingApi() != null) {
            ApiHolder.getApis().getImSettingApi().registerProvisioningChangeListener(mImProvisioningChangeListener);
            ApiHolder.getApis().getImEnvironmentApi().registerConnectionStatusListener(mImConnectionStatusListener);
        }
        ContactLookup.getInstance().addContactLookupListener(mContactLookupListener);
    }

    /**
     * On each resume the keyboard is hidden if the content area is visible, obsolete threads are
     * cleaned up when allowed, and the list is reloaded.
     */
    @Override
    public final void onResume() {
        super.onResume();
        ConversationListActivity activity = (ConversationListActivity) getActivity();
        if (activity != null && activity.mUiController != null) {
            if (getConvListContentAreaVisibility()) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                View view;
                if ((view = getView()) != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // A no-op unless setAllowDeleteObsoleteThreads(true) was called and the model exists.
            asyncDeleteObsoleteThreads();
            reload();
        } else if (DEBUG) {
            LogUtil.w("NullPointer, ConversationActivityUiController not created " +
                    "as user is no authorised!");
        }
    }

    /**
     * Dismisses a visible tooltip and undoes each registration made in onStart.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (mTooltipDialog != null && mTooltipDialog.isShowing()) {
            mTooltipDialog.dismiss();
        }
        if (ApiHolder.getApis().getImSettingApi() != null) {
            ApiHolder.getApis().getImSettingApi().unregisterProvisioningChangeListener(mImProvisioningChangeListener);
            ApiHolder.getApis().getImEnvironmentApi().unregisterConnectionStatusListener(mImConnectionStatusListener);
        }

        ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
    }

    /**
     * The dialog is owned by this fragment's FragmentManager, so it goes before detaching.
     */
    @Override
    public final void onDetach() {
        dismissProgressDialog();
        super.onDetach();
    }

    /**
     * Order matters: handler messages are removed first so no dialog appears after destruction,
     * and mClosedByUser is cleared before finishing the action mode so its callback leaves the
     * list alone.
     */
    @Override
    public final void onDestroy() {
        dismissProgressDialog();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (null != mSearchView) {
            mSearchView.setOnQueryTextListener(null);
        }

        if (mMultiSelectionMode != null) {
            mClosedByUser = false;
            mMultiSelectionMode.finish();
            mMultiSelectionMode = null;
        }

        if (null != mConversationsList) {
            mConversationsList.setOnItemClickListener(null);
            mConversationsList.setOnItemLongClickListener(null);
            mConversationsList.setOnScrollListener(null);
            mConversationsList.setAdapter(null);

            mConversationsList = null;
        }

        mConversationEventListener = null;

        if (mConversationListModel != null) {
            mConversationListModel.uninitModel(this);
            mConversationListModel = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                       final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request code 47834 returns OK, the default SMS package is treated as changed, the
        // slideshow cache is emptied and the list reloads.
        if (requestCode == 47834 && resultCode == Activity.RESULT_OK) {
            SettingsManager.getInstance(getContext()).onDefaultSmsPackageChanged(true);
            ModelCache.getInstance().mSlideshowMap.evictAll();
            reload();
        }
    }

    /**
     * Replaces any visible progress dialog with a new one showing the given string resource.
     */
    private void showProgressDialog(final int resId) {
        dismissProgressDialog();

        final String message = getString(resId);
        mPd = SomcProgressDialog.newInstance(message);
        mPd.show(getFragmentManager(), "dialog");
    }

    private void dismissProgressDialog() {
        if (mPd != null) {
            // Allows state loss because this runs from onDetach and onDestroy, after state may
            // already have been saved.
            mPd.dismissAllowingStateLoss();
        }
        mPd = null;
    }

    @SuppressWarnings("boxing")
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(mActivity, SettingsActivity.class);
                startActivityForResult(settingsIntent, 66);
                return true;
            case R.id.menu_delete_conversations:
                if (mMultiSelectionMode == null) {
                    // -1 starts the action mode with no row pre-checked.
                    switchToMultiSelectMode(-1);
                }
                return true;
            case R.id.menu_blocked_numbers:
                Intent blockedNumberSettingsIntent = IntentFactory.getManageBlockedNumbersIntent(mActivity);
                if (blockedNumberSettingsIntent != null) {
                    startActivity(blockedNumberSettingsIntent);
                }
                return true;
            case R.id.menu_search:
                onSearchRequested(null);
                return true;
            case R.id.menu_new_group_conversation:
                // When group chat is not permitted, the menu entry shows a toast instead of
                // starting contact picking.
                if (shouldEnableGroupChatMenu()) {
                    mConversationEventListener.onPickContactsForGroupChat();
                } else {
                    ToastUtil.showShortToastAtTop(mActivity, R.string.conversations_strings_group_chat_disabled_txt);
                }
                return true;
            case R.id.menu_scheduled_message:
                Intent intent = new Intent(mActivity, ScheduledMessagesListActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ends multi-select first, then sets the flag the expand listener needs before expansion is
     * posted, and hides the new-conversation button.
     */
    private void onSearchRequested(final String query) {
        if (mMultiSelectionMode != null) {
            mMultiSelectionMode.finish();
            mMultiSelectionMode = null;
        }
        mSearchRequestedByUser = true;
        updateOptionMenuAndExpandView(query);
        updateNewConversationButton(false);
    }

    /**
     * A no-op unless the fragment is attached, the model exists and the conversation items have
     * finished loading.
     */
    public final void reload() {
        final ConversationItemApi conversationItemManager = ApiHolder.getApis().getConversationItemManager();
        if (isAdded() && mConversationListModel != null && conversationItemManager.isConversationItemsLoaded()) {
            mConversationListModel.forceLoad();
        }
    }

    public final void enableLongClickOnConvList() {
        if (mConversationsList != null) {
            mConversationsList.setLongClickable(true);
        }
    }

    /**
     * Caches the option items for onPrepareOptionsMenu and wires the search view. The maximum
     * width lets the search field take the whole bar.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mActivity.getMenuInflater().inflate(R.menu.conv_list_fragment_options_menu, menu);
        mNewGroupChatMenu = menu.findItem(R.id.menu_new_group_conversation);
        mSettingsMenu = menu.findItem(R.id.menu_settings);
        mDeleteConversationsMenu = menu.findItem(R.id.menu_delete_conversations);
        mScheduledMessageMenu = menu.findItem(R.id.menu_scheduled_message);
        mBlockedNumbersMenu = menu.findItem(R.id.menu_blocked_numbers);
        mSearchMenu = menu.findItem(R.id.menu_search);
        if (null != mSearchMenu) {
            mSearchMenu.setOnActionExpandListener(mOnActionExpandListener);
            mSearchView = (SearchView) mSearchMenu.getActionView();
        }

        if (null != mSearchView) {
            mSearchView.setOnQueryTextListener(mQueryTextListener);
            mSearchView.setMaxWidth(Integer.MAX_VALUE);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        // RCS items need both a visible menu and RCS configured.
        boolean shouldShowRcsOptions = mIsMenuVisible
                && UiConfig.isRcseConfigured();

        if (shouldShowRcsOptions) {
            if (mNewGroupChatMenu != null) {
                boolean shouldEnableGroupChatMenu = shouldEnableGroupChatMenu();
                mNewGroupChatMenu.setIcon(shouldEnableGroupChatMenu
                        ? R.drawable.conv_new_group_chat_tinted
                        : R.drawable.conv_new_group_chat_disabled_tinted);
            }
        }

        // Every other item comes from the same inflated menu, so one null check on
        // mNewGroupChatMenu guards them all.
        if (mNewGroupChatMenu != null) {
            mNewGroupChatMenu.setVisible(shouldShowRcsOptions);
            mSettingsMenu.setVisible(mIsMenuVisible);

            // Deleting is offered only when the list has rows.
            mDeleteConversationsMenu.setVisible(mIsMenuVisible && mConversationsList.getCount() > 0);
            mScheduledMessageMenu.setVisible(mIsMenuVisible && MultiUserUtils.isUserOwner());
            mBlockedNumbersMenu.setVisible(mIsMenuVisible && BlockedNumberContract.canCurrentUserBlockNumbers(getContext()));
            boolean showSearch = false;
            if (mConversationsList != null) {
                final boolean uiVisible = getConvListContentAreaVisibility();
                // For search results, search stays available while the menu or content area is
                // visible. For the plain list it also needs at least one row, and both cases need
                // no header rows.
                if (isUsingSearchAdapter()) {
                    // Search cursor
                    showSearch = (mIsMenuVisible || uiVisible)
                            && mConversationsList.getHeaderViewsCount() == 0;
                } else {
                    // Conversation list cursor
                    boolean isCursorEmpty = mConversationsAdapter == null
                            || mConversationsAdapter.getCount() == 0;
                    showSearch = !isCursorEmpty && (mIsMenuVisible || uiVisible)
                            && mConversationsList.getHeaderViewsCount() == 0;
                }
            }
            mSearchMenu.setVisible(showSearch);

            // Actions that need the default SMS app stay visible but are disabled when the app is
            // not the default.
            boolean isXmsAvailable = ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp;

            mDeleteConversationsMenu.setEnabled(isXmsAvailable);
            mScheduledMessageMenu.setEnabled(isXmsAvailable);
            mBlockedNumbersMenu.setEnabled(isXmsAvailable);
        }

        // The group chat tooltip shows once: the preference flag becomes true on dismissal, and
        // the welcome screen must already have been seen.
        if (mActivity != null && shouldShowRcsOptions && shouldEnableGroupChatMenu()) {
            SettingsManager settingsManager = ApiHolder.getApis().getSettingsManager();
            boolean shouldShowGroupChatTip =
                    !settingsManager.mSharedPreferences.getBoolean(
                            "pref_key_rcs_tooltip_new_group_chat_displayed", false)
                            && settingsManager.isJoynWelcomeScreenDisplayed();

            if (shouldShowGroupChatTip) {
                if (mTooltipDialog == null || !mTooltipDialog.isShowing()) {
                    // Posted so that the menu's anchor view exists in the action bar before the
                    // tooltip looks it up.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final View anchor = mActivity.findViewById(R.id.menu_new_group_conversation);

                            if (anchor == null || isRemoving()) {
                                return;
                            }
                            TooltipDialog.Builder builder = new TooltipDialog.Builder();
                            builder.mAnchorView = anchor;
                            builder.mWidthResId = R.dimen.tooltip_new_group_chat_width;
                            builder.mToolTipTextResId = R.string.conversation_chat_tooltip_new_group_chat;
                            builder.mTooltipYOffsetResId = R.dimen.tooltip_new_group_y_offset;
                            builder.mPlaceAboveAnchor = false;
                            builder.mOnTooltipDismissListener = new TooltipDialog.OnTooltipDismissListener() {
                                @Override
                                public void onDismissTooltip(final boolean isAnchorClicked) {
                                    SharedPreferences.Editor editor = ApiHolder.getApis().getSettingsManager()
                                            .mSharedPreferences.edit();
                                    editor.putBoolean("pref_key_rcs_tooltip_new_group_chat_displayed", true);
                                    editor.apply();
                                    // Tapping the anchor through the tooltip forwards the click to
                                    // the real menu view.
                                    if (isAnchorClicked) {
                                        anchor.callOnClick();
                                    }
                                }
                            };
                            mTooltipDialog = builder.build(mActivity);
                            mTooltipDialog.showToolTip();
                        }
                    });
                }
            }
        }

        ConversationListActivity activity = (ConversationListActivity) getActivity();
        ConversationActivityUiController uiController = activity.mUiController;
        // Restores a search after recreation with mSearchString or the controller's saved string.
        // It expands the view, applies search mode and sets the query with submit.
        if (uiController.mIsInSearchMode && uiController.isConvListContentAreaVisible()) {
            final String searchString = !TextUtils.isEmpty(mSearchString) ? mSearchString
                    : uiController.mSavedSearchString;
            onSearchRequested(searchString);
            changeToSearchMode(searchString);
            mSearchView.setQuery(searchString, true);
        }
    }

    /**
     * false when detached; otherwise the activity's controller decides.
     */
    private boolean getConvListContentAreaVisibility() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        ConversationListActivity convListActivity = (ConversationListActivity) activity;
        return convListActivity.mUiController.isConvListContentAreaVisible();
    }

    /**
     * Callbacks that the host implements, so the fragment can ask it to open conversations,
     * compose, pick contacts and follow search and delete modes.
     */
    public interface ConversationEventListener {
        void onPickContactsForGroupChat();

        void onWriteNewMessage();

        void onConversationOpen(ConversationId conversationId);

        void onStartDeleteConversations();

        void onFinishDeleteConversationsActionMode();

        void onOpenSearchMode(String query);

        void onCloseSearchModeInConversationList();

        void onSearchViewExpand();
    }

    public interface ConversationEventListenerProvider {
        ConversationEventListener getConversationEventListener();
    }

    /**
     * Both accessors synchronize on the fragment, so a write from one thread is seen by the read
     * in asyncDeleteObsoleteThreads.
     */
    public final synchronized void setAllowDeleteObsoleteThreads(boolean allow) {
        mAllowDeleteObsoleteThreads = allow;
    }

    private synchronized boolean getAllowDeleteObsoleteThreads() {
        return mAllowDeleteObsoleteThreads;
    }

    /**
     * Starts the model's obsolete-thread deletion only when allowed, attached and the model
     * exists; the result comes back as delete_obsolete_threads_complete.
     */
    public final void asyncDeleteObsoleteThreads() {
        if (isAdded() && getAllowDeleteObsoleteThreads() && mConversationListModel != null) {
            mConversationListModel.asyncDeleteObsoleteThreads();
        }
    }

    /**
     * Dispatches model events by name; each one's arguments are cast by position.
     */
    @SuppressWarnings("boxing")
    @Override
    public final void onModelChange(final String event, final Object... args) {
        switch (event) {
            // Both adapters drop their cursors, so no row reads from a cursor the model is
            // replacing.
            case "ConversationListModel_data_reset":
                mConversationsAdapter.swapCursor(null);
                if (mSearchCursorAdapter != null) {
                    mSearchCursorAdapter.swapCursor(null);
                }
                break;

            case "ConversationListModel_data_loaded":
                Cursor cursor = (Cursor) args[0];
                // The dialog stays up while a delete task runs, because the load may have been
                // caused by that delete.
                if (!mConversationListModel.isDeleteTaskRunning()) {
                    dismissProgressDialog();
                }
                // The loader can report after detach; the cursors are then released and nothing
                // touches the UI.
                if (!isAdded()) {
                    // The UI is gone, the loader has not been stopped for some reason.
                    if (mConversationsAdapter != null) {
                        mConversationsAdapter.swapCursor(null);
                    }
                    if (mSearchCursorAdapter != null) {
                        mSearchCursorAdapter.swapCursor(null);
                    }
                    break;
                }

                // A closed cursor is treated as null, which empties the adapter instead of letting
                // it read a dead cursor.
                if (cursor != null && cursor.isClosed()) {
                    cursor = null;
                }

                // The cursor type chooses the adapter, so the same event serves both the full list
                // and search results.
                final CursorAdapter adapter = (cursor instanceof SearchCursor)
                        ? mSearchCursorAdapter
                        : mConversationsAdapter;
                if (adapter != null) {
                    // The search adapter gets no transition.
                    if (adapter != null && adapter == mSearchCursorAdapter) {
                        adapter.swapCursor(cursor);
                    } else {
                        if (adapter == null) {
                            throw new IllegalArgumentException("Adapter must not be null.");
                        }
                        // Animates only when the list already had rows and the key order changed.
                        // Example: a new message moves a conversation from third to first, the
                        // keys differ and the transition runs.
                        if (adapter.getCount() > 0
                                && isConversationListChanged(cursor)) {
                            TransitionInflater inflater = TransitionInflater.from(getActivity());
                            Transition transition = inflater.inflateTransition(R.transition.conversation_list_transition);
                            TransitionHelper.beginOrIgnoreDelayedTransition(mConversationsList, transition);
                        }
                        adapter.swapCursor(cursor);
                    }
                    // When headers exist, ListView wraps the adapter in HeaderViewListAdapter, so
                    // it is unwrapped before comparing; setAdapter runs only when switching
                    // between the two adapters.
                    ListAdapter wrappedAdapter = mConversationsList.getAdapter();
                    wrappedAdapter = (wrappedAdapter instanceof HeaderViewListAdapter)
                            ? (ListAdapter) ((HeaderViewListAdapter) wrappedAdapter).getWrappedAdapter()
                            : wrappedAdapter;
                    if (wrappedAdapter != adapter) {
                        mConversationsList.setAdapter(adapter);
                    }
                }

                // Remove any pending loading conversations message.
                mHandler.removeMessages(MSG_LOADING_CONVERSATIONS);

                // A finished delete task ends the delete flow in the host and is dropped from the
                // model, so it is reported only once.
                final boolean deleteTaskIsFinished = mConversationListModel.mDeleteTask != null &&
                        mConversationListModel.mDeleteTask.getStatus() == AsyncTask.Status.FINISHED;

                if (deleteTaskIsFinished) {
                    mConversationEventListener.onFinishDeleteConversationsActionMode();
                    mConversationListModel.mDeleteTask = null;
                }

                if (!mActivity.isFinishing() && mConversationListEmptyText != null && mConversationsAdapter != null && mConversationsList != null) {
                    boolean isEmptyList;

                    // The list counts as empty only when the adapter in use has no rows and no
                    // header rows are shown.
                    if (isUsingSearchAdapter()) {
                        isEmptyList = mSearchCursorAdapter.isEmpty()
                                && mConversationsList.getHeaderViewsCount() <= 0;
                    } else {
                        isEmptyList = mConversationsAdapter.isEmpty()
                                && mConversationsList.getHeaderViewsCount() <= 0;
                    }
                    if (isEmptyList) {
                        mConversationListEmptyText.setVisibility(View.VISIBLE);
                        Resources emptyViewsContent = getResources();
                        if (isUsingSearchAdapter()) {
                            final String emptyListMasage = emptyViewsContent.getString(
                                    R.string.conversations_strings_search_empty_txt);
                            mConversationListEmptyText.setText(emptyListMasage);
                            mConversationListEmptyText.setContentDescription(emptyListMasage);
                        } else {
                            final String emptyListMasage = emptyViewsContent.
                                    getString(R.string.conversations_strings_conversationlist_empty_list_normal_txt);
                            final String emptyListActionMessage = emptyViewsContent
                                    .getString(R.string.conversations_strings_conversationlist_empty_list_display_txt);
                            Drawable writeNewMessageDrawable = getContext().getDrawable(R.drawable.ic_compose_tinted_to_secondary_text_color);

                            // The action text may hold a "%i" placeholder that becomes the compose
                            // icon.
                            SpannableString spannableString = TextUtils.isEmpty(emptyListActionMessage)
                                    ? new SpannableString("") : new SpannableString(emptyListActionMessage);

                            if (writeNewMessageDrawable != null) {
                                // Example: "Tap %i to write" gives index 4, so characters 4 to 6
                                // are covered by the image. Without "%i" the text stays plain.
                                int imageSpanStartIndex = emptyListActionMessage.indexOf("%i");
                                if (imageSpanStartIndex >= 0) {
                                    writeNewMessageDrawable.setBounds(0, 0,
                                            writeNewMessageDrawable.getIntrinsicWidth(),
                                            writeNewMessageDrawable.getIntrinsicHeight());
                                    ImageSpan imageSpan = new ImageSpan(writeNewMessageDrawable);
                                    spannableString.setSpan(imageSpan, imageSpanStartIndex,
                                            imageSpanStartIndex + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                            mConversationListEmptyText.setText(spannableString);
                            // The content description uses the plain string, since the one with
                            // the icon placeholder reads poorly aloud.
                            mConversationListEmptyText.setContentDescription(emptyListMasage);
                        }
                        mConversationsList.setEmptyView(mConversationListEmptyText);
                    } else {
                        mConversationListEmptyText.setVisibility(View.GONE);
                        mConversationsList.setEmptyView(null);
                    }
                }

                // Refreshes the selection count and menu against the new data.
                if (mMultiSelectionMode != null) {
                    mMultiSelectionMode.invalidate();
                }

                final boolean inputContentVisible = getConvListContentAreaVisibility();
                // Rebuilding the menu collapses the expanded search view, which ends the search,
                // so search results leave the menu as it is.
                if (inputContentVisible && !isUsingSearchAdapter()) {
                    mActivity.invalidateOptionsMenu();
                }
                break;

            case "ConversationListModel_delete_obsolete_threads_complete":
                // args[0] holds the completion code and args[2] the number of threads deleted.
                int event2 = (int) args[0];
                int deletedCount = (int) args[2];
                if (!mConversationListModel.isDeleteTaskRunning()) {
                    dismissProgressDialog();
                }
                if (!isAdded()) {
                    return;
                }
                switch (event2) {
                    // Obsolete threads deleted
                    case 1002:
                        // Reloads only when something was deleted.
                        if (deletedCount > 0) {
                            mConversationListModel.forceLoad();
                        }
                        break;
                    // Obsolete calendar threads deleted
                    case 1003:
                        // After the first stage finishes, the badge is updated and the regular
                        // obsolete-thread deletion starts.
                        ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                        mHandler.removeMessages(MSG_DELETE_CONVERSATION);
                        asyncDeleteObsoleteThreads();
                        break;
                    default:
                        break;
                }
                break;
            case "ConversationListModel_cancel_delete":
            case "ConversationListModel_post_delete":
                // args[0] is the number of conversations affected: 1 gives the singular toast,
                // more gives the plural one, and 0 gives none.
                int result = (int) args[0];
                // Pending dialog messages are cancelled as well, so a delete that finishes within
                // ANIMATION_DELAY never shows its dialog.
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_DELETE_CONVERSATION);
                    mHandler.removeMessages(MSG_DELETE_CONVERSATIONS);
                    dismissProgressDialog();
                }
                asyncDeleteObsoleteThreads();
                reload();
                if (result == 1) {
                    ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                    ToastUtil.showShortToastAtTop(mActivity, R.string.conversations_strings_conversationlist_deleteconversation_deleted_txt);
                } else if (result > 1) {
                    ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                    ToastUtil.showShortToastAtTop(mActivity, R.string.conversations_strings_conversationlist_deleteconversations_deleted_txt);
                }
                break;
            case "ConversationListModel_pre_delete":
                // Schedules the singular or plural progress dialog after ANIMATION_DELAY; a count
                // of 0 schedules nothing.
                int count = (int) args[0];
                mHandler.removeMessages(MSG_DELETE_CONVERSATIONS);
                mHandler.removeMessages(MSG_DELETE_CONVERSATION);

                Message dialogMessage = null;
                if (count == 1) {
                    dialogMessage = Message.obtain(mHandler,
                            MSG_DELETE_CONVERSATION);
                } else if (count > 1) {
                    dialogMessage = Message.obtain(mHandler,
                            MSG_DELETE_CONVERSATIONS);
                }
                if (dialogMessage != null) {
                    mHandler.sendMessageDelayed(dialogMessage, ANIMATION_DELAY);
                }

                break;
            default:
                ErrorUtil.handleUnsupportedCase("Event not handled by onModelChange: " + event);
                break;
        }
    }

    /**
     * Collects the conversation_key column in cursor order and compares it with the last list,
     * storing the new keys when they differ. Example: [a,b,c] then [b,a,c] returns true. A null or
     * empty cursor returns false and keeps the old keys.
     */
    private boolean isConversationListChanged(Cursor cursor) {
        boolean isConvListChanged = false;
        if (cursor != null && cursor.moveToFirst()) {
            final List<String> newUsedConvKeys = new ArrayList<>();
            final int idx = cursor.getColumnIndex("conversation_key");
            do {
                String conversationKey = cursor.getString(idx);
                newUsedConvKeys.add(conversationKey);
            }
            while (cursor.moveToNext());
            // Rewinds the cursor, because the adapter reads it after this walk.
            cursor.moveToFirst();
            // Check if conversationid list has changed
            if (!newUsedConvKeys.equals(mLastUsedConvKeys)) {
                mLastUsedConvKeys = newUsedConvKeys;
                isConvListChanged = true;
            }
        }
        return isConvListChanged;
    }

    public final void hideSearchView() {
        if (mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
            mSearchMenu.collapseActionView();
        }
    }

    /**
     * Search results have no multi-select, so the long press is left unhandled. Otherwise search
     * closes and the row starts or toggles selection.
     */
    @Override
    public final boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                         final int pos, final long id) {

        if (isUsingSearchAdapter()) {
            return false;
        }
        hideSearchView();
        switchToMultiSelectMode(pos);

        return true;
    }

    /**
     * With an action mode active, pos only toggles its check. Otherwise it sets adapter mode 2 and
     * multiple choice before starting the action mode, then checks pos unless it is -1.
     */
    private void switchToMultiSelectMode(final int pos) {
        if (mMultiSelectionMode != null) {
            // Change selection state of the item here.
            mConversationsList.setItemChecked(pos, !mConversationsList.isItemChecked(pos));
            animateContactBadge(pos);
            mMultiSelectionMode.invalidate();
        } else {
            updateNewConversationButton(false);
            mConversationEventListener.onStartDeleteConversations();
            // Adapter mode 2: multi select
            mConversationsAdapter.mMode = 2;
            mConversationsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mConversationsAdapter.notifyDataSetChanged();
            mMultiSelectionModeCallback = new MarkModeCallBack(mActivity);
            mMultiSelectionModeCallback.mMarkListener = mConvListFragmentMarkableListener;
            mMultiSelectionMode = mActivity.startActionMode(mMultiSelectionModeCallback);

            mConversationsList.setLongClickable(false);

            // Stale checks from earlier modes are cleared before the long-pressed row is checked.
            mConversationsList.clearChoices();
            if (pos != -1) { // to handle the long press
                mConversationsList.setItemChecked(pos, true);
                animateContactBadge(pos);
            }
            // In multiple-choice mode ListView toggles the check itself before calling this
            // listener, so the listener only animates the badge and updates the counts.
            mConversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    animateContactBadgeView(position, view);
                    mConvListFragmentMarkableListener.onUpdateActionMenu();
                }
            });
            // Required to set the initial number of messages to zero.
            mConvListFragmentMarkableListener.onUpdateActionMenu();
        }
    }

    /**
     * Only visible rows have views. Example: with the first visible position at 10, position 12 is
     * child 2, and off-screen rows are left to their next bind.
     */
    private void animateContactBadge(int position) {
        if (position >= mConversationsList.getFirstVisiblePosition() &&
                position <= mConversationsList.getLastVisiblePosition()) {
            animateContactBadgeView(position,
                    mConversationsList.
                            getChildAt(position - mConversationsList.getFirstVisiblePosition()));
        }
    }

    /**
     * Flips the badge in, sets the check mark from the row's current checked state once that ends,
     * then flips it out. The view must be a ConversationListItemView.
     */
    private void animateContactBadgeView(int position, View view) {
        final Animation animationFlipIn =
                AnimationUtils.loadAnimation(getContext(),
                        R.anim.conversation_contact_badge_flip_in_animation);
        final Animation animationFlipOut =
                AnimationUtils.loadAnimation(getContext(),
                        R.anim.conversation_contact_badge_flip_out_animation);
        final ConversationListItemView itemView = (ConversationListItemView) view;
        final ConversationContactBadge badge = itemView.getPicBox();

        animationFlipIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The check mark is read when the flip ends, so a state change during the flip is
                // still shown correctly.
                if (animation == animationFlipIn) {
                    badge.setCheckMarkImage(
                            mConversationsList.isItemChecked(position));

                    badge.clearAnimation();
                    badge.setAnimation(animationFlipOut);
                    badge.startAnimation(animationFlipOut);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        badge.clearAnimation();
        badge.setAnimation(animationFlipIn);
        badge.startAnimation(animationFlipIn);
    }

    /**
     * Expands only when the search item exists and is collapsed.
     */
    public final void expandSearchView(String query) {
        if (mSearchMenu != null && !mSearchMenu.isActionViewExpanded()) {
            updateOptionMenuAndExpandView(query);
        }
    }

    /**
     * Tells the host first, and warns if contacts are still being cached. Expansion is posted so
     * the menu exists; the expand listener may veto it, and then the query is not set.
     */
    private void updateOptionMenuAndExpandView(final String query) {
        mConversationEventListener.onSearchViewExpand();
        if (ApiHolder.getApis().getContactManager().mIsUpdatingPersonMap) {
            ToastUtil.showToast(getContext(), R.string.conversations_strings_search_caching_in_progress, 0, 0);
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (mSearchMenu == null) {
                    return; // Search menu is not in use
                }

                mSearchMenu.expandActionView();
                if (!mSearchMenu.isActionViewExpanded()) {
                    return;
                }
                if (!TextUtils.isEmpty(query)) {
                    // setQuery does not submit here; clearing focus keeps the keyboard from
                    // popping up over the restored results.
                    mSearchView.setQuery(query, false);
                    if (mSearchView.hasFocus()) {
                        mSearchView.clearFocus();
                    }
                }
            }
        });
    }

    /**
     * Recomputes the loader type and re-initialises the model before restarting the load. It needs
     * the model and mActivity set up by onActivityCreated.
     */
    public final void reloadData() {
        mLoaderType = getLoaderType();
        mConversationListModel.uninitModel(this);
        mConversationListModel.initModel((ConversationsApp) mActivity.getApplication(),
                this, mLoaderType, mActivity, mIsForwardMode);
        mConversationListModel.restartLoadData();
    }

    public final void reloadData(final boolean isForwardMode) {
        mIsForwardMode = isForwardMode;
        reloadData();
    }

    /**
     * Strips double quotes, percent signs and single quotes from the filter. Example: "50% off"
     * becomes "50 off", while "'%" becomes empty and search mode is not entered.
     */
    public final void changeToSearchMode(String filterString) {

        if (filterString == null || filterString.isEmpty()) {
            return;
        }

        filterString = filterString.replaceAll("[\"%']", "");
        if (TextUtils.isEmpty(filterString)) {
            return;
        }

        mSearchString = filterString;
        mConversationListModel.changeToSearchMode(filterString);
        mConversationsList.setOnItemClickListener(mSearchModeItemClickListener);
        // Handling Keyboard visibility
        mConversationsList.setOnScrollListener(new ConversationListScrollListener());
        // The search adapter receives the same sanitized string used by the model's query.
        mSearchCursorAdapter.mSearchString = filterString;
        mConversationListModel.forceLoad();
    }

    /**
     * Hides the keyboard once for each touch scroll; the flag resets when scrolling goes idle, so
     * the next drag hides it again.
     */
    final class ConversationListScrollListener implements AbsListView.OnScrollListener {
        private boolean mScrollStarted = false;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if (!mScrollStarted && AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                mScrollStarted = true;
                final InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                mScrollStarted = false;
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {
            // Unused
        }
    }

    public final boolean isSearchBoxVisible() {
        return mSearchMenu != null && mSearchMenu.isActionViewExpanded();
    }

    /**
     * Unwraps HeaderViewListAdapter, because ListView wraps the adapter when headers exist.
     */
    public final boolean isUsingSearchAdapter() {
        if (mConversationsList == null) {
            return false;
        }
        ListAdapter adapter = mConversationsList.getAdapter();
        if (adapter != null && (adapter instanceof HeaderViewListAdapter)) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter() ==
                    mSearchCursorAdapter;
        }
        return adapter != null && adapter == mSearchCursorAdapter;
    }

    /**
     * The loader type is computed from the current settings when the fragment is created and
     * passed as its ordinal; onCreate turns it back into the enum.
     */
    public static ConversationListFragment newInstance() {
        final ConversationListFragment fragment = new ConversationListFragment();

        final Bundle args = new Bundle();
        args.putInt("LayoutId", R.layout.semc_conversationlist_fragment);
        args.putInt("ListViewId", R.id.conversationlist_view);
        args.putInt("ListViewChoiceMode", ListView.CHOICE_MODE_NONE);

        int loaderTypeCode = getLoaderType().ordinal();
        args.putInt("LoaderType", loaderTypeCode);
        fragment.setArguments(args);

        return fragment;
    }
}
