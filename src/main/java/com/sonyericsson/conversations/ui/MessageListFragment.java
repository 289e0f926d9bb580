/*
 * Displays one conversation's messages in a list fed by a MessageListModel that the loader manager
 * drives. The model reports loads and resets through onModelChange, and each load is swapped into
 * the adapter: it moves the list to the focused message once, starts the grow-in of a newly sent
 * bubble, updates the new-message snackbar and marks unread SMS/MMS read. Scroll callbacks keep
 * the sets of visible and scrolled-off message keys that the snackbar uses. A long press, the
 * delete menu item or a bubble tap in the mode drives a multiple-choice action mode whose marked
 * rows are handed to a DeleteMessagesTask.
 */
package com.sonyericsson.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.mms.ContentType;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.messages.DeleteMessagesTask;
import com.sonyericsson.conversations.model.BaseModel;
import com.sonyericsson.conversations.model.JoynMessage;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageListModel;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.notifications.NotificationUtil;
import com.sonyericsson.conversations.ui.controller.MessageStatusController;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.sonyericsson.conversations.ui.persist.WallpaperDrawableProperty;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.view.KeepBottomMessageListView;
import com.sonyericsson.provider.MessageProjection;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.OnComplete1;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shows the messages of one conversation, oldest at the top, over the conversation's wallpaper.
 * The conversation and the message to focus come as the arguments "conversation" and
 * "focusmessageuri"; the messages are loaded through a {@link MessageListModel}.
 */
public class MessageListFragment extends Fragment implements BaseModel.IModelChangeListener {

    /**
     * Callback to the controller of the hosting activity.
     */
    public interface MessageListFragmentCallback {

        /**
         * The last SMS or MMS of the conversation was deleted.
         */
        void onLastXmsInConversationDeleted(ConversationId conversationId);

        /**
         * The list became empty after it held messages.
         */
        void onAllMessagesDeleted();

        /**
         * Several messages are about to be marked for deletion.
         */
        void onStartDeleteSeveralMessages();

        /**
         * Marking messages for deletion ended.
         */
        void onFinishDeleteMessagesActionMode();

        /**
         * A load of the messages has been shown.
         */
        void onMsgListLoadFinished();

        /**
         * The user started to scroll the list.
         */
        void onScrollStarted();
    }

    /**
     * Told of clicks on a bubble while messages are being marked.
     */
    public interface BubbleClickListener {
        void onBubbleClicked(int position);
    }

    /**
     * May be null; every call site checks it before use.
     */
    public MessageListFragmentCallback mCallback;

    /**
     * Created in onCreate and null before then; update relies on that null to detect a fragment
     * that has not been created yet.
     */
    public MessageListModel mMessageListModel;

    public MessageListAdapter mMessageListAdapter;

    /**
     * The newest message of the last load, or null for an empty conversation.
     */
    public Message mLastMessage;

    /**
     * Handed to every bubble when it is bound, so a new pattern only shows on bound rows after
     * refresh or a reload.
     */
    public Pattern mHighlightPattern;

    /**
     * Kept here and in the model; setFocusedMessage updates both copies.
     */
    public Uri mFocusedMessageUri;

    /**
     * When set, the next load moves the list to the focused message, or to its end.
     */
    public boolean mNeedToUpdateFocus = true;

    /**
     * When false, onPrepareOptionsMenu hides both the delete and the schedule items.
     */
    public boolean mIsMenuVisible = true;

    private KeepBottomMessageListView mListView;

    private MessageListNewMessageSnackbar mNewMessageSnackbar;

    private View.OnTouchListener mOnTouchListener;

    /**
     * Keys of the messages that were on screen and were scrolled off it.
     */
    private final Set<String> mScrolledOffMessageKeys = new HashSet<String>();

    /**
     * The message keys that were on screen at the previous scroll callback; comparing them with
     * the current ones tells which messages just left the screen.
     */
    private final Set<String> mVisibleMessageKeys = new HashSet<String>();

    /**
     * Set once the first load of the shown conversation is in the list.
     */
    private boolean mLoaded;

    /**
     * The select mode in which messages are marked for deletion, or null outside it.
     */
    private ActionMode mMultiSelectionMode;

    /**
     * The callback of the running select mode, whose menus onUpdateActionMenu reads; it is null
     * outside the mode.
     */
    private MarkModeCallBack mMultiSelectionModeCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // If update ran before creation, it wrote the wanted conversation into these arguments, so
        // the model starts with it.
        Conversation conversation = (Conversation) arguments.getSerializable("conversation");
        String focusMessageUri = arguments.getString("focusmessageuri");
        if (focusMessageUri != null) {
            mFocusedMessageUri = Uri.parse(focusMessageUri);
        }
        mMessageListModel = new MessageListModel(conversation, mFocusedMessageUri);
        // The app is set on the model before onActivityCreated starts the loader with it.
        mMessageListModel.mConversationsApp = (ConversationsApp) getActivity().getApplication();
        // The fragment listens for the model's load and reset events until onDestroy removes it.
        mMessageListModel.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        View view = inflater.inflate(R.layout.semc_message_list_fragment, container, false);
        mListView = (KeepBottomMessageListView) view.findViewById(R.id.message_list);
        mNewMessageSnackbar = (MessageListNewMessageSnackbar) view.findViewById(
                R.id.message_list_new_message_snackbar);
        mNewMessageSnackbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewMessageSnackbar.dismiss();
                // Jumps to the last row, at index count - 1.
                mListView.setSelection(mMessageListAdapter.getCount() - 1);
            }
        });
        // The adapter starts without a cursor; the first load swaps one in.
        mMessageListAdapter = new MessageListAdapter(getActivity(), this);
        mListView.setAdapter(mMessageListAdapter);
        // A listener given through setOnTouchListener before the view existed is applied here; it
        // may be null.
        mListView.setOnTouchListener(mOnTouchListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                // Only a drag by the finger reports a scroll start; flings and programmatic
                // scrolls do not.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mCallback != null) {
                    mCallback.onScrollStarted();
                }
            }

            @Override
            public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Runs on every scroll callback, including those caused by layout and by
                // setSelection, so the key sets follow every change of the visible range.
                updateScrolledOffMessages();
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // A link under the finger and a file's thumbnail keep their own menus.
                if (view instanceof LinkifyTextView
                        && ((LinkifyTextView) view).getClickableUri() != null
                        || view.getId() == R.id.layout_file_transfer_thumbnail) {
                    return false;
                }
                // The position is in adapter terms while child indexes count from the first
                // visible row. For example, with row 10 first on screen, a long press on row 12
                // reads child 2.
                View bubble = parent.getChildAt(position - parent.getFirstVisiblePosition());
                if (!(bubble instanceof MessageBubbleView)
                        || !((MessageBubbleView) bubble).isMarkable()) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                // Starts the select mode with this row marked, or toggles the row's mark if the
                // mode is already on.
                switchToMultiSelectMode(position);
                return true;
            }
        });
        // A bubble marked before it was scrolled off is shown unmarked where it is used again.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                view.setActivated(false);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 uses the model as its callbacks; the model reports each finished load through
        // onModelChange.
        getLoaderManager().initLoader(0, null, mMessageListModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also shows a wallpaper picked while the fragment was in the background.
        setWallpaper(mMessageListModel.mConversation.getId());
        // Messages that came while the conversation was not shown are read now.
        if (hasUnreadXmsMessage(mMessageListAdapter.getCursor())) {
            markXmsMessagesAsRead();
        }
    }

    @Override
    public void onDestroyView() {
        // The views are dropped with the view hierarchy; updateScrolledOffMessages,
        // setOnTouchListener and dismissNewMessageSnackbar check for null before using them.
        mListView = null;
        mNewMessageSnackbar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregistered so that the model stops reporting to a destroyed fragment and stops
        // observing message content.
        mMessageListModel.removeListener(this);
        mMessageListModel.unregisterJoynAndXmsContentObserverIfAny();
        super.onDestroy();
    }

    @Override
    public void onModelChange(String msg, Object... extra) {
        if (MessageListModel.MODEL_EVENT_DATA_LOADED.equals(msg)) {
            // A loaded event carries the cursor as its first extra.
            onMessagesLoaded((Cursor) extra[0]);
        } else if (MessageListModel.MODEL_EVENT_DATA_RESET.equals(msg)) {
            if (mMessageListAdapter != null) {
                // On reset the adapter lets go of the old cursor, so it no longer reads one that
                // the loader closes.
                mMessageListAdapter.swapCursor(null);
            }
        }
    }

    /**
     * The adapter takes its row ids from an _id column, which chat rows lack (a group chat has
     * only those); there the position stands for it.
     */
    private static Cursor withRowIds(Cursor cursor) {
        // CursorAdapter looks up "_id" when a cursor is swapped in, so a cursor without that
        // column is wrapped.
        if (cursor.getColumnIndex("_id") != -1) {
            return cursor;
        }
        return new CursorWrapper(cursor) {
            @Override
            public int getColumnIndexOrThrow(String columnName) {
                // The added "_id" column sits at index getColumnCount(), one past the real
                // columns. For example, with 5 real columns "_id" is index 5, and getLong(5)
                // returns the row's position, so row 3 gets id 3.
                return "_id".equals(columnName)
                        ? getColumnCount() : super.getColumnIndexOrThrow(columnName);
            }

            @Override
            public long getLong(int columnIndex) {
                return columnIndex == getColumnCount() ? getPosition() : super.getLong(columnIndex);
            }
        };
    }

    private void onMessagesLoaded(Cursor cursor) {
        if (mMessageListAdapter == null) {
            return;
        }
        // The count and the newest key are read before the swap, so the new load can be compared
        // with them to find a newly appended sent message or a list that became empty.
        int previousCount = mMessageListAdapter.getCount();
        String previousLastKey = mLastMessage != null ? mLastMessage.getKey() : null;
        // A conversation without messages may come as a cursor without columns, which the
        // adapter cannot take.
        mMessageListAdapter.swapCursor(
                cursor != null && cursor.getCount() > 0 ? withRowIds(cursor) : null);
        int count = mMessageListAdapter.getCount();
        mLastMessage = count > 0 ? mMessageListAdapter.getMessage(count - 1) : null;
        // A bubble grows in only after the first load, only for a sent message, and only when it
        // replaced the previous newest message. For example, if the newest key was "a" (received)
        // and is now "b" (sent), "b" is set to animate once the editor's animator is present in
        // bindView.
        if (mLoaded && mLastMessage != null && mLastMessage.isSentMessage()
                && !mLastMessage.getKey().equals(previousLastKey)) {
            mMessageListAdapter.mAnimatedMessageKey = mLastMessage.getKey();
        }

        // The focus is applied once per request: row 3 is selected if the focused uri is at row 3,
        // and the last row is selected when the uri is null or not found.
        if (mNeedToUpdateFocus) {
            mNeedToUpdateFocus = false;
            int focusPosition = mMessageListAdapter.getPosition(mFocusedMessageUri);
            mListView.setSelection(focusPosition >= 0 ? focusPosition : count - 1);
        }
        // The first load of a conversation brought nothing new in.
        if (mLoaded && mLastMessage != null && isResumed()) {
            mNewMessageSnackbar.checkLastMessageOnDataSetChanged(mLastMessage,
                    mScrolledOffMessageKeys);
        }
        // Set only after the checks above, so the first load of a conversation neither animates a
        // bubble nor touches the snackbar.
        mLoaded = true;
        // Messages are marked read only while the fragment is resumed; onResume handles those that
        // arrived while it was not.
        if (isResumed() && hasUnreadXmsMessage(cursor)) {
            markXmsMessagesAsRead();
        }
        if (mCallback != null) {
            // Reported only when a list that held messages becomes empty, not for a conversation
            // that was empty from the start.
            if (previousCount > 0 && count == 0) {
                mCallback.onAllMessagesDeleted();
            }
            mCallback.onMsgListLoadFinished();
        }
    }

    private static boolean hasUnreadXmsMessage(Cursor cursor) {
        // An empty cursor has no first row. The scan moves the cursor's position, but the adapter
        // moves it again for every row it reads.
        if (cursor == null || !cursor.moveToFirst()) {
            return false;
        }
        // Each row has the columns of its own cursor: chat rows lack the SMS/MMS ones.
        do {
            if (!MessageUtil.isJoynMessageType(cursor)
                    && cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)) == 0) {
                return true;
            }
        } while (cursor.moveToNext());
        return false;
    }

    /**
     * The shown conversation's messages are read; the provider's change loads the list again.
     */
    private void markXmsMessagesAsRead() {
        final Context context = getActivity().getApplicationContext();
        final ConversationId conversationId = mMessageListModel.mConversation.getId();
        // The provider write runs on its own thread, off the main thread, and holds only the
        // application context and the conversation id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationUtil.markXmsMessagesAsRead(context, conversationId, false);
            }
        }).start();
    }

    private void updateScrolledOffMessages() {
        if (mListView == null || mMessageListAdapter == null) {
            return;
        }
        // For example, if keys {a, b, c} were visible before and {b, c, d} are visible now, a is
        // added to the scrolled-off set and d is removed from it.
        Set<String> visible = new HashSet<String>();
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();
        // The bounds keep the position within both the visible range and the adapter's rows.
        for (int position = Math.max(first, 0);
                position <= last && position < mMessageListAdapter.getCount(); position++) {
            Message message = mMessageListAdapter.getMessage(position);
            if (message != null) {
                visible.add(message.getKey());
                mScrolledOffMessageKeys.remove(message.getKey());
            }
        }
        for (String key : mVisibleMessageKeys) {
            if (!visible.contains(key)) {
                mScrolledOffMessageKeys.add(key);
            }
        }
        mVisibleMessageKeys.clear();
        mVisibleMessageKeys.addAll(visible);
    }

    /**
     * Shows another conversation, or loads the same one again when forced.
     */
    public void update(final Conversation conversation, boolean forceReload) {
        if (mMessageListModel == null) {
            // Not created yet: it starts with this conversation.
            getArguments().putSerializable("conversation", conversation);
            return;
        }
        // The same conversation without forceReload leaves everything as it is.
        boolean changed = !conversation.equals(mMessageListModel.mConversation);
        if (changed) {
            // State that belongs to the old conversation is reset, so the first load of the new
            // one neither animates a bubble nor counts old keys for the snackbar.
            mLastMessage = null;
            mLoaded = false;
            mScrolledOffMessageKeys.clear();
            mVisibleMessageKeys.clear();
            mMessageListModel.setConversation(conversation);
            // Before the fragment is attached, onResume shows the wallpaper instead.
            if (isAdded()) {
                setWallpaper(conversation.getId());
            }
        }
        // Before onActivityCreated the model has no loader; initLoader there then loads the
        // conversation set here.
        if ((changed || forceReload) && mMessageListModel.mLoader != null) {
            mMessageListModel.forceLoad();
        }
    }

    /**
     * Binds the shown messages again.
     */
    public void refresh() {
        if (mMessageListAdapter != null) {
            mMessageListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the wallpaper of the conversation and shows it behind the messages.
     */
    public void setWallpaper(final ConversationId conversationId) {
        final View view = getView();
        // There is no view before onCreateView or after onDestroyView, so nothing is loaded then.
        if (view == null) {
            return;
        }
        PropertyLoader loader = new WallpaperDrawableProperty(
                ConversationWallpaperManager.getInstance(), getActivity().getApplicationContext(),
                view, conversationId).loadWith(Forklift.getInstance());
        loader.mOnCompleteImpl = new OnComplete1<Drawable>() {
            @Override
            public void onComplete(Drawable wallpaper) {
                // A null drawable records that the conversation has no wallpaper and clears the
                // list's background.
                mMessageListModel.mConversation.setHasWallpaper(wallpaper != null);
                view.setBackground(wallpaper);
            }
        };
        loader.start();
    }

    /**
     * Sets the message the next load moves the list to.
     */
    public void setFocusedMessage(Uri messageUri) {
        // The new uri only moves the list while mNeedToUpdateFocus is set, as that flag is what
        // makes a load apply the focus.
        mFocusedMessageUri = messageUri;
        if (mMessageListModel != null) {
            mMessageListModel.mFocusedMessageUri = messageUri;
        }
    }

    /**
     * Touches on the list go to the given listener too, or to none.
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        mOnTouchListener = listener;
        if (mListView != null) {
            mListView.setOnTouchListener(listener);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public boolean isListViewAvailable() {
        // Both checks are needed: the view is null before onCreateView and after onDestroyView,
        // even while the fragment is still added.
        return isAdded() && mListView != null;
    }

    public void dismissNewMessageSnackbar() {
        if (mNewMessageSnackbar != null) {
            mNewMessageSnackbar.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.message_list_fragment_options_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Deleting is offered only when the menu is visible and the list holds at least one row.
        menu.findItem(R.id.menu_delete_messages).setVisible(
                mIsMenuVisible && mMessageListAdapter.getCount() > 0);
        menu.findItem(R.id.menu_schedule_message).setVisible(mIsMenuVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_messages:
                // While the select mode is already running, the delete item does nothing.
                if (mMultiSelectionMode == null) {
                    switchToMultiSelectMode(-1);
                }
                return true;
            case R.id.menu_schedule_message:
                ((ConversationListActivity) getActivity()).mUiController
                        .setMessageSchedulerView(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the select mode with the message at the position marked (none for -1), or marks or
     * unmarks that message when the mode is on.
     */
    private void switchToMultiSelectMode(int position) {
        if (mMultiSelectionMode != null) {
            // With the mode on, the call toggles the row's mark; callers only pass -1 when the
            // mode is off.
            mListView.setItemChecked(position, !mListView.isItemChecked(position));
            mMultiSelectionMode.invalidate();
            return;
        }
        if (mCallback != null) {
            mCallback.onStartDeleteSeveralMessages();
        }
        // Rows can only be checked once the list is in multiple-choice mode.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mMultiSelectionModeCallback = new MarkModeCallBack(getActivity());
        mMultiSelectionModeCallback.mMarkListener = mMessageListMarkableListener;
        mMultiSelectionMode = getActivity().startActionMode(mMultiSelectionModeCallback);
        if (position != -1) {
            mListView.setItemChecked(position, true);
        }
        // Runs once the mode has started, so the title and menu items match the marked count from
        // the start.
        mMessageListMarkableListener.onUpdateActionMenu();
    }

    /**
     * Group chat events, shown in system bubbles, are not marked.
     */
    private boolean isMarkable(int position) {
        // TYPE_SYSTEM comes from typeOf, which gives it to group chat joined and left events.
        return mMessageListAdapter.getItemViewType(position) != MessageListAdapter.TYPE_SYSTEM;
    }

    private final MarkModeCallBack.MarkableListener mMessageListMarkableListener =
            new MarkModeCallBack.MarkableListener() {

                @Override
                public void onMarkAll() {
                    for (int i = 0; i < mListView.getCount(); i++) {
                        // Select all checks only markable rows and clears the system rows, so they
                        // never count as selected.
                        mListView.setItemChecked(i, isMarkable(i));
                    }
                    onUpdateActionMenu();
                }

                @Override
                public void onUnMarkAll() {
                    for (int i = 0; i < mListView.getCount(); i++) {
                        mListView.setItemChecked(i, false);
                    }
                    onUpdateActionMenu();
                }

                @Override
                public void onDeleteMarkedItems() {
                    // The checked positions may also hold rows that were unmarked again with the
                    // value false, hence the check of each value.
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    List<String> keys = new ArrayList<String>();
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            // Keys rather than positions are handed to the task, so the messages
                            // to delete stay the same even if the list reloads before the task
                            // runs.
                            keys.add(mMessageListAdapter.getMessage(checked.keyAt(i)).getKey());
                        }
                    }
                    new DeleteMessagesTask(mMessageListModel.mConversationsApp,
                            mMessageListModel.mConversation.getId(), keys,
                            mDeleteMessagesListener)
                            .executeOnExecutor(DeleteMessagesTask.DELETE_TASK_EXECUTOR);
                    mMultiSelectionMode.finish();
                }

                @Override
                public void onUpdateActionMenu() {
                    int countSelected = mListView.getCheckedItemCount();
                    // For example, with 5 rows of which 1 is a system row, 4 rows are markable.
                    // With 4 marked, select-all is hidden and deselect-all is shown; with 3 marked
                    // it is the other way round.
                    int markableCount = 0;
                    for (int i = 0; i < mListView.getCount(); i++) {
                        if (isMarkable(i)) {
                            markableCount++;
                        }
                    }
                    mMultiSelectionModeCallback.actionMenu.findItem(R.id.menu_delete)
                            .setVisible(countSelected > 0);
                    mMultiSelectionModeCallback.setTitleOnSelectedView(getString(
                            R.string.conversations_strings_selected_for_delete_txt,
                            countSelected));
                    mMultiSelectionModeCallback.selectionMenu.findItem(R.id.action_select_all)
                            .setVisible(countSelected != markableCount);
                    mMultiSelectionModeCallback.selectionMenu.findItem(R.id.action_deselect_all)
                            .setVisible(countSelected == markableCount);
                }

                @Override
                public void onNotifyActionModeDestroy() {
                    // Marks are cleared before the choice mode is switched off, and the mode
                    // fields are set to null so the next long press starts a new mode.
                    for (int i = 0; i < mListView.getCount(); i++) {
                        mListView.setItemChecked(i, false);
                    }
                    mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    mMultiSelectionMode = null;
                    mMultiSelectionModeCallback = null;
                    if (mCallback != null) {
                        mCallback.onFinishDeleteMessagesActionMode();
                    }
                }
            };

    private final DeleteMessagesTask.DeleteMessagesListener mDeleteMessagesListener =
            new DeleteMessagesTask.DeleteMessagesListener() {

                @Override
                public void preMessagesDelete() {
                }

                @Override
                public void onMessagesDeleted(int count, boolean isLastXmsDeleted) {
                    // The badge icon is updated after every successful delete.
                    ApiHolder.getApis().getNotificationManagerProxy().updateBadgeIcon();
                    // A count of exactly 1 uses the singular text, and any other count uses the
                    // plural one.
                    ToastUtil.showShortToastAtTop(mMessageListModel.mConversationsApp, count == 1
                            ? R.string.conversations_strings_action_message_deleted_txt
                            : R.string.conversations_strings_action_messages_deleted_txt);
                    // The callback hears of it only when the task reports that the last SMS or MMS
                    // is gone.
                    if (isLastXmsDeleted && mCallback != null) {
                        mCallback.onLastXmsInConversationDeleted(
                                mMessageListModel.mConversation.getId());
                    }
                }

                @Override
                public void onMessagesDeleteFailure(Exception exception) {
                    LogUtil.log("Failed to delete messages").flushAsError(exception);
                    // On failure the error is logged and a toast is shown.
                    ToastUtil.showShortToastAtTop(mMessageListModel.mConversationsApp,
                            R.string.conversations_strings_action_delete_message_failed_txt);
                }

                @Override
                public void onMessagesDeleteCancelled() {
                }
            };

    /**
     * One bubble per message of the loaded cursor: the bubble of its kind with the content view
     * for the message.
     */
    public static final class MessageListAdapter extends CursorAdapter {

        /**
         * The thirteen types run from 0 to 12, matching getViewTypeCount; a list view needs every
         * type to be at least 0 and below that count.
         */
        private static final int TYPE_TEXT = 0;
        private static final int TYPE_MMS = 1;
        private static final int TYPE_MMS_NOTIFICATION = 2;
        private static final int TYPE_SYSTEM = 3;
        private static final int TYPE_FILE_INVITE = 4;
        private static final int TYPE_FILE_PROGRESS = 5;
        private static final int TYPE_FILE_ERROR = 6;
        private static final int TYPE_FILE_RECEIVED = 7;
        /**
         * The visual types keep the same order as the plain file types, 4 higher, which the
         * arithmetic in fileTypeOf relies on.
         */
        private static final int TYPE_VISUAL_FILE_INVITE = 8;
        private static final int TYPE_VISUAL_FILE_PROGRESS = 9;
        private static final int TYPE_VISUAL_FILE_ERROR = 10;
        private static final int TYPE_VISUAL_FILE_RECEIVED = 11;
        private static final int TYPE_AUDIO_FILE = 12;

        /**
         * The editor's send animation; the next sent message's bubble grows in when it ends.
         */
        public AnimatorSet mEditorAnimator;

        /**
         * Key of the newly sent message whose bubble is to grow in.
         */
        String mAnimatedMessageKey;

        /**
         * Gives the adapter access to the fragment's callback, model, list and select-mode state.
         */
        private final MessageListFragment mFragment;

        private final LayoutInflater mInflater;

        /**
         * Deletions made from a single bubble's own actions report here, so the host still learns
         * when the last SMS or MMS is gone.
         */
        private final MessageActionsController.DeleteListener mDeleteListener =
                new MessageActionsController.DeleteListener() {
                    @Override
                    public void onContentDeleted(boolean isLastXmsDeleted) {
                        if (isLastXmsDeleted && mFragment.mCallback != null) {
                            mFragment.mCallback.onLastXmsInConversationDeleted(
                                    mFragment.mMessageListModel.mConversation.getId());
                        }
                    }
                };

        private final View.OnClickListener mBubbleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment.mMultiSelectionMode != null) {
                    // In the select mode a tap toggles the row's mark; outside it the bubble
                    // animates its timestamp.
                    mFragment.switchToMultiSelectMode(
                            mFragment.mListView.getPositionForView(v));
                } else {
                    ((MessageBubbleView) v).animateTimestampFromLastState();
                }
            }
        };

        MessageListAdapter(Context context, MessageListFragment fragment) {
            super(context, null, 0);
            mFragment = fragment;
            mInflater = LayoutInflater.from(context);
        }

        Message getMessage(int position) {
            // getItem moves the adapter's cursor to the position and returns it, or null when
            // there is no cursor.
            Cursor cursor = (Cursor) getItem(position);
            return cursor == null ? null : messageAt(cursor);
        }

        private Message messageAt(Cursor cursor) {
            // Builds or fetches the Message for the cursor's current row, within the shown
            // conversation's thread.
            return ModelCache.getInstance().getMessage(mContext, cursor,
                    MessageProjection.MessageProjectionType.COMMON,
                    mFragment.mMessageListModel.mConversation.getId().getThreadId());
        }

        /**
         * The position of the message with the given uri, or -1.
         */
        int getPosition(Uri messageUri) {
            if (messageUri == null) {
                return -1;
            }
            // A linear scan that builds a message for each row until a match is found.
            for (int position = 0; position < getCount(); position++) {
                Message message = getMessage(position);
                if (message != null && messageUri.equals(message.getUri())) {
                    return position;
                }
            }
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants above.
            return 13;
        }

        @Override
        public int getItemViewType(int position) {
            return typeOf(getMessage(position));
        }

        private static int typeOf(Message message) {
            if (message instanceof MmsMessage) {
                // An MMS that is not yet downloaded gets the notification bubble.
                return ((MmsMessage) message).isDownloaded() ? TYPE_MMS : TYPE_MMS_NOTIFICATION;
            }
            if (message instanceof JoynMessage) {
                ImMessageStorageApi.ImMessageType type = ((JoynMessage) message).mImMsgType;
                if (type == ImMessageStorageApi.ImMessageType.GROUP_CHAT_EVENT_JOINED
                        || type == ImMessageStorageApi.ImMessageType.GROUP_CHAT_EVENT_LEFT) {
                    return TYPE_SYSTEM;
                }
                if (type == ImMessageStorageApi.ImMessageType.FILE_MESSAGE) {
                    return fileTypeOf((JoynMessage) message);
                }
            }
            // SMS and chat messages that are neither events nor files all use the text bubble.
            return TYPE_TEXT;
        }

        /**
         * A received offer not yet answered, a transfer under way, a failed one, or a file
         * transferred; pictures and videos show as a thumbnail, a transferred audio file with
         * its player.
         */
        private static int fileTypeOf(JoynMessage message) {
            ImFileMessage.Status status = message.getImFileMessageStatus();
            int type;
            // Only a received offer is an invite; a sent one in the INVITED state falls through to
            // progress.
            if (status == ImFileMessage.Status.INVITED && message.isReceivedMessage()) {
                type = TYPE_FILE_INVITE;
            } else if (MessageStatusController.IM_FILE_MESSAGE_FAILED_STATES.contains(status)) {
                type = TYPE_FILE_ERROR;
            } else if (status == ImFileMessage.Status.TRANSFERRED
                    || status == ImFileMessage.Status.INVITATION_DELIVERED
                    || status == ImFileMessage.Status.FILE_DOWNLOADED) {
                type = TYPE_FILE_RECEIVED;
            } else {
                type = TYPE_FILE_PROGRESS;
            }
            String mimeType = message.getMimeType();
            if (ContentType.isImageType(mimeType) || ContentType.isVideoType(mimeType)) {
                // Maps a plain file type to its visual counterpart. For example, TYPE_FILE_ERROR
                // (6) becomes 6 - 4 + 8 = 10, TYPE_VISUAL_FILE_ERROR.
                return type - TYPE_FILE_INVITE + TYPE_VISUAL_FILE_INVITE;
            }
            // Only transferred audio gets the player; audio in any other state keeps its plain
            // file type.
            if (type == TYPE_FILE_RECEIVED && ContentType.isAudioType(mimeType)) {
                return TYPE_AUDIO_FILE;
            }
            return type;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The type is computed the same way as in getItemViewType, so the list only reuses a
            // view for a row of the same type.
            int type = typeOf(messageAt(cursor));
            if (type == TYPE_SYSTEM) {
                // System events use their own bubble layout, with their content added directly to
                // the bubble.
                SystemMessageBubbleView bubble = (SystemMessageBubbleView) mInflater.inflate(
                        R.layout.semc_message_system_bubble, parent, false);
                View content = mInflater.inflate(R.layout.semc_message_content_system, bubble,
                        false);
                bubble.addView(content);
                bubble.setBubbleContent(content);
                return bubble;
            }
            MessageBubbleView bubble = (MessageBubbleView) mInflater.inflate(
                    R.layout.semc_message_bubble, parent, false);
            ViewGroup bubbleLayout = (ViewGroup) bubble.findViewById(R.id.message_bubble);
            int contentLayout;
            switch (type) {
                case TYPE_MMS:
                    contentLayout = R.layout.semc_message_content_slideshow;
                    break;
                case TYPE_MMS_NOTIFICATION:
                    contentLayout = R.layout.semc_message_content_mms_notification;
                    break;
                case TYPE_FILE_INVITE:
                    contentLayout = R.layout.semc_message_content_file_invite;
                    break;
                case TYPE_FILE_PROGRESS:
                    contentLayout = R.layout.semc_message_content_file_progress;
                    break;
                case TYPE_FILE_ERROR:
                    contentLayout = R.layout.semc_message_content_file_error;
                    break;
                case TYPE_FILE_RECEIVED:
                    contentLayout = R.layout.semc_message_content_file_received;
                    break;
                case TYPE_VISUAL_FILE_INVITE:
                    contentLayout = R.layout.semc_message_content_visual_file_invite;
                    break;
                case TYPE_VISUAL_FILE_PROGRESS:
                    contentLayout = R.layout.semc_message_content_visual_file_progress;
                    break;
                case TYPE_VISUAL_FILE_ERROR:
                    contentLayout = R.layout.semc_message_content_visual_file_error;
                    break;
                case TYPE_VISUAL_FILE_RECEIVED:
                    contentLayout = R.layout.semc_message_content_visual_file_received;
                    break;
                case TYPE_AUDIO_FILE:
                    contentLayout = R.layout.semc_message_content_audio_file;
                    break;
                default:
                    contentLayout = R.layout.semc_message_content_text;
                    break;
            }
            // The content is inflated with the bubble layout's layout params and then added to it
            // by hand.
            View content = mInflater.inflate(contentLayout, bubbleLayout, false);
            bubbleLayout.addView(content);
            bubble.setBubbleContent(content);
            // Only non-system bubbles get the click listener, so in the select mode system rows
            // are never toggled by a tap.
            bubble.setMessageOnClickListener(mBubbleClickListener);
            return bubble;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Message message = messageAt(cursor);
            Conversation conversation = mFragment.mMessageListModel.mConversation;
            MessageBubbleView bubble = (MessageBubbleView) view;
            if (message instanceof MmsMessage && !((MmsMessage) message).isDownloaded()) {
                // When mRetrievalStatus is 1 the tag is the downloading text; otherwise it is an
                // empty string.
                bubble.getBubbleContent().setTag(((MmsMessage) message).mRetrievalStatus == 1
                        ? context.getString(R.string.conversation_strings_mms_content_downloading_tag)
                        : "");
            }
            bubble.setMessage(message, conversation.getId());
            // System bubbles skip alignment, the badge, highlighting and animation.
            if (bubble instanceof SystemMessageBubbleView) {
                return;
            }
            // A recycled bubble may have shown a message of the other direction, so the alignment
            // is set again on every bind.
            alignBubble(bubble, message.isSentMessage());
            // Stacking is also reset on every bind.
            bubble.setStacked(false);
            bubble.setTimestampAndContactBadgeVisibility(
                    MessageBubbleView.StackedVisibility.USE_STACKED_STATUS);
            bubble.setContactBadge(message, conversation.getParticipants());
            bubble.setHighlightPattern(mFragment.mHighlightPattern);
            if (bubble.getActionController() != null) {
                bubble.getActionController().mDeleteListener = mDeleteListener;
            }
            // The animation needs both the editor's animator and the matching key. The key is
            // cleared first, so a later bind of the same bubble does not animate it again.
            if (mEditorAnimator != null && message.getKey().equals(mAnimatedMessageKey)) {
                mAnimatedMessageKey = null;
                animateSentBubble(bubble, message);
            }
        }

        /**
         * Sent messages stand at the end of the row with the badge after them, received ones at
         * the start with the badge before them.
         */
        private static void alignBubble(MessageBubbleView bubble, boolean sent) {
            int side = sent ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START;
            int beside = sent ? RelativeLayout.START_OF : RelativeLayout.END_OF;
            // An anchor of 0 turns the rule into a parent alignment, using TRUE.
            align(bubble.findViewById(R.id.contact_badge), side, 0);
            align(bubble.findViewById(R.id.message_bubble), beside, R.id.contact_badge);
            align(bubble.findViewById(R.id.message_status_progress), beside, R.id.message_bubble);
            align(bubble.findViewById(R.id.message_status_icon), beside, R.id.message_bubble);
            View header = bubble.findViewById(R.id.message_item_header);
            ((LinearLayout.LayoutParams) header.getLayoutParams()).gravity =
                    sent ? Gravity.END : Gravity.START;
        }

        private static void align(View view, int verb, int anchor) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            // All four rules are cleared first, because a recycled view keeps the rules of its
            // previous direction. A received bubble with END_OF, rebound as sent, would otherwise
            // carry both START_OF and END_OF.
            for (int rule : new int[] {RelativeLayout.ALIGN_PARENT_START,
                    RelativeLayout.ALIGN_PARENT_END, RelativeLayout.START_OF,
                    RelativeLayout.END_OF}) {
                params.removeRule(rule);
            }
            params.addRule(verb, anchor == 0 ? RelativeLayout.TRUE : anchor);
            view.setLayoutParams(params);
        }

        private void animateSentBubble(MessageBubbleView bubble, Message message) {
            final Animator contentAnimator = bubble.getContentAnimator(mContext, message);
            AnimatorSet editorAnimator = mEditorAnimator;
            // The field is cleared, so one send animation drives one bubble only.
            mEditorAnimator = null;
            // While the editor's animation is still running, the bubble waits for it to end;
            // otherwise it grows in at once.
            if (editorAnimator.isRunning()) {
                editorAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contentAnimator.start();
                    }
                });
            } else {
                contentAnimator.start();
            }
        }
    }
}
