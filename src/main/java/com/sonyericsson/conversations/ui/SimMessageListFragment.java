/*
 * Shows the SMS messages stored on one SIM card as a list and lets the user copy or delete them
 * through a long-press menu. onCreateView builds the list and query handler, then init picks the
 * SIM from the host activity's slot index, clears that SIM's full notification and starts an
 * asynchronous query. QueryHandler.onQueryComplete either hands a non-empty cursor to the adapter
 * or switches to the empty text. mState and updateState keep exactly one of the list, the empty
 * text or the progress dialog shown. Each long-press builds a fresh MessageActionsController, and
 * its delete callback triggers a re-query, which waits until resume if the fragment is paused.
 */
package com.sonyericsson.conversations.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.SimMessage;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.ui.util.MessageActionsController;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import android.database.sqlite.SqliteWrapper;

/**
 * Fragment class associated with viewing SMS Messages of SIM card present in the device.
 */
public class SimMessageListFragment extends Fragment
        implements DialogInterface.OnCancelListener, MessageActionsController.DeleteListener {
    // URI to query on for the first SIM
    public static final Uri ICC_PHONE_ID_SIM1_URI = Uri.parse("content://sms/icc_subId/1");
    // URI to query on for the second SIM
    public static final Uri ICC_PHONE_ID_SIM2_URI = Uri.parse("content://sms/icc_subId/2");
    /**
     * View states driven by updateState. mState starts at 0, which equals STATE_SIM_MESSAGES, so a
     * first updateState(STATE_SIM_MESSAGES) would return without touching the views; init moves to
     * STATE_IN_PROGRESS first.
     */
    private static final int STATE_SIM_MESSAGES = 0;
    private static final int STATE_NO_SIM_MESSAGES_OR_SIM_ERROR = 1;
    private static final int STATE_IN_PROGRESS = 2;
    // Context menu item ids
    private static final int MENU_COPY = 1;
    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int MENU_DELETE = 2;
    // Flag passed to the actions controller for messages that are not status reports
    private static final int FLAG_ALLOW_COPY = 32;
    // Handler for async query
    private AsyncQueryHandler mQueryHandler = null;
    // List adapter
    private CursorAdapter mListAdapter = null;
    // TextView for empty list
    private TextView mEmptyListText;
    // This is our list container.
    ListView mSimList;
    // Track current mState
    int mState;
    /**
     * True between onResume and onPause; decides whether a finished deletion refreshes now or only
     * sets mPendingRefresh.
     */
    private boolean mIsResumed;
    /**
     * Set when a deletion finishes while paused; onResume refreshes the list and clears it.
     */
    private boolean mPendingRefresh;
    /**
     * The loading dialog, non-null only while shown; showProgressDialog and onDestroy create,
     * dismiss and clear it.
     */
    private SomcProgressDialog mProgressDialog;
    // Context used instead of the activity when created from unit tests.
    private static Context sContextForTest;
    /**
     * Rebuilt for the long-pressed message in each onCreateContextMenu and used by the menu item
     * chosen afterwards; null until the first menu is opened.
     */
    private MessageActionsController mMessageActionsController;

    @Override
    public final void onContentDeleted(boolean isDeleting) {
        // While paused the refresh is only recorded, and onResume runs it.
        if (mIsResumed) {
            refreshMessageList();
        } else {
            mPendingRefresh = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // The content resolver comes from the test context when one is set; the adapter and action
        // bar below still use the activity.
        Context context = (sContextForTest != null)
                ? sContextForTest
                : getActivity();
        mQueryHandler = new QueryHandler(context.getContentResolver());

        View view = inflater.inflate(
                com.sonyericsson.conversations.R.layout.semc_sim_list, container, false);
        mSimList = (ListView) view.findViewById(com.sonyericsson.conversations.R.id.sim_message_list);
        mEmptyListText = (TextView) view.findViewById(com.sonyericsson.conversations.R.id.sim_empty_text);
        // The adapter starts with no cursor and gets one only when a query returns at least one
        // row.
        mListAdapter = new SimCursorAdapter(getActivity());
        mSimList.setAdapter(mListAdapter);

        // The long-press menu is enabled only while this app is the default SMS app; onResume
        // checks again, since that can change while the screen is away.
        registerOrUnregisterContextMenu();

        // init must run after mSimList, mEmptyListText and mQueryHandler are set, because
        // updateState and startQuery use them.
        init();

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_USE_LOGO);
        }

        return view;
    }

    private void registerOrUnregisterContextMenu() {
        boolean isDefaultSmsApp = ApiHolder
                .getApis().getSettingsManager().mIsDefaultSmsApp;
        if (isDefaultSmsApp) {
            registerForContextMenu(mSimList);
        } else {
            unregisterForContextMenu(mSimList);
        }
    }

    /**
     * Receives the result of startQuery. A cursor with at least one row replaces the adapter's
     * cursor, and changeCursor closes the previous one. An empty cursor is closed here because the
     * adapter never takes it. Both an empty and a null result show the empty text.
     */
    final class QueryHandler extends AsyncQueryHandler {

        QueryHandler(final ContentResolver cr) {
            super(cr);
        }

        @Override
        protected final void onQueryComplete(final int token, final Object cookie,
                final Cursor cursor) {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    mListAdapter.changeCursor(cursor);
                    updateState(SimMessageListFragment.STATE_SIM_MESSAGES);
                } else {
                    updateState(SimMessageListFragment.STATE_NO_SIM_MESSAGES_OR_SIM_ERROR);
                    cursor.close();
                }
            } else {
                updateState(SimMessageListFragment.STATE_NO_SIM_MESSAGES_OR_SIM_ERROR);
            }
        }
    }

    /**
     * Fills each item with the sender's address, formatted as a participant, and the message body.
     * The false flag turns off automatic requery, so the list changes only when a new cursor is
     * set.
     */
    static final class SimCursorAdapter extends CursorAdapter {
        SimCursorAdapter(final Context context) {
            // Passing false as third argument will disable content notifier
            // and we shall not need to update the view.
            super(context, null, false);
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            TextView counterpartName =
                    (TextView) view.findViewById(com.sonyericsson.conversations.R.id.sim_message_address);
            TextView preview = (TextView) view.findViewById(com.sonyericsson.conversations.R.id.sim_message_text);

            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the
            // address or body column.
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));

            SpannableStringBuilder builder = ParticipantUtils.appendFormatted(
                    new SpannableStringBuilder(), context, new Participant(address));

            counterpartName.setText(builder);
            preview.setText(body);
        }

        @Override
        public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            return View.inflate(context, com.sonyericsson.conversations.R.layout.semc_sim_item, null);
        }
    }

    /**
     * Clears the SIM full notification of the shown SIM and starts loading its messages.
     */
    public final void init() {

        // Slot index 1 selects the second SIM; any other value, for example 0, selects SIM_1_FULL
        // here and the first SIM URI in getUri. The host must be a SimMessagesActivity, or the
        // cast throws.
        SimMessagesActivity activity = (SimMessagesActivity)getActivity();
        NotificationManagerApi.NotificationType notificationType =
                (activity.mSimCardSlotIndex == 1) ?
                        NotificationManagerApi.NotificationType.SIM_2_FULL
                        : NotificationManagerApi.NotificationType.SIM_1_FULL;
        ApiHolder.getApis()
                .getNotificationManagerProxy()
                .removeAllNotificationsOfType(notificationType);

        // The progress state hides both list and empty text and shows the dialog until
        // onQueryComplete chooses the final state.
        updateState(STATE_IN_PROGRESS);

        startQuery();
    }

    private void startQuery() {
        try {
            if (null != mQueryHandler) {
                // Token 0 with no cookie, projection, selection or sort asks for all columns of
                // every message on that SIM; the rows arrive later in onQueryComplete. A
                // SQLiteException thrown while starting the query is handed to
                // SqliteWrapper.checkSQLiteException instead of propagating.
                mQueryHandler.startQuery(0, null, getUri(), null, null, null, null);
            }
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(getActivity().getApplicationContext(), e);
        }
    }

    private Uri getUri() {
        SimMessagesActivity activity = (SimMessagesActivity)getActivity();
        // Slot 1 gives the icc_subId/2 URI; every other slot value gives icc_subId/1.
        return (activity.mSimCardSlotIndex == 1) ? ICC_PHONE_ID_SIM2_URI
                : ICC_PHONE_ID_SIM1_URI;
    }

    private void refreshMessageList() {
        // Re-queries only after some earlier query has put a cursor in the adapter; if no query
        // has returned rows yet, nothing is refreshed.
        if (null != mListAdapter && null != mListAdapter.getCursor()) {
            updateState(STATE_IN_PROGRESS);
            startQuery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        registerOrUnregisterContextMenu();

        // Runs a refresh for a deletion that finished while the fragment was paused.
        if (mPendingRefresh) {
            refreshMessageList();
            mPendingRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so none outlives the fragment.
        if (null != mProgressDialog) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
        if (mListAdapter != null) {
            // Passing null closes the adapter's current cursor.
            mListAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * @param state the new view state of the list
     */
    private void updateState(final int state) {
        // A repeated state returns early, so the views and the dialog are touched only on a real
        // change.
        if (mState == state) {
            return;
        }
        // mState is stored before the switch, so even an unknown value is kept while the switch
        // only logs it.
        mState = state;
        switch (state) {
            case STATE_IN_PROGRESS:
                mSimList.setVisibility(View.GONE);
                mEmptyListText.setVisibility(View.GONE);
                // Show progress dialog
                showProgressDialog(true);
                break;
            case STATE_NO_SIM_MESSAGES_OR_SIM_ERROR:
                // Show the empty list text
                mSimList.setVisibility(View.GONE);
                mEmptyListText.setVisibility(View.VISIBLE);
                showProgressDialog(false);
                break;
            case STATE_SIM_MESSAGES:
                mSimList.setVisibility(View.VISIBLE);
                mEmptyListText.setVisibility(View.GONE);
                showProgressDialog(false);
                break;
            default:
                LogUtil.e("Invalid State");
                break;
        }
    }

    private void showProgressDialog(final boolean show) {
        // At most one dialog exists: showing creates one only when none is held, and hiding acts
        // only on a held one.
        if (show && (null == mProgressDialog)) {
            mProgressDialog = SomcProgressDialog.newInstance(
                    getString(com.sonyericsson.conversations.R.string.conversations_strings_sim_reading_txt));
            mProgressDialog.show(getFragmentManager(), "dialog");
        } else if (!show && (null != mProgressDialog)) {
            // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
            // state.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COPY:
                // The copy targets the slot of the SIM currently shown.
                int slotId = ((SimMessagesActivity)getActivity()).mSimCardSlotIndex;
                mMessageActionsController.copyMessage(slotId);
                return true;
            case MENU_DELETE:
                // Deletion runs only after the user confirms. The controller is read when the
                // button is pressed and is null-checked then.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (mMessageActionsController != null) {
                            mMessageActionsController.deleteMessage();
                        }
                    }
                };
                ConversationDialogFragment.showConfirmDialog(
                        getResources()
                                .getString(com.sonyericsson.conversations.R.string.conversations_strings_action_confirm_message_delete_txt),
                        listener,
                        getFragmentManager());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreateContextMenu(
            final ContextMenu menu,
            final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // info.position is the long-pressed row; the adapter's shared cursor is moved there before
        // any column is read.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Cursor cursor = mListAdapter.getCursor();
        cursor.moveToPosition(info.position);
        String index = cursor.getString(cursor.getColumnIndexOrThrow("index_on_icc"));
        int flags = 0;
        // Any is_status_report value other than the string "true", null included, adds
        // FLAG_ALLOW_COPY; for example "false" gives flags 32, while "true" leaves 0.
        if (!"true".equals(cursor.getString(
                cursor.getColumnIndexOrThrow("is_status_report")))) {
            flags |= FLAG_ALLOW_COPY;
        }
        Uri uri = getUri().buildUpon().appendPath(index).build();
        SimMessage message = new SimMessage(getActivity().getApplicationContext(), uri);
        mMessageActionsController =
                new MessageActionsController(getActivity(), GenericConversationId.fromThreadIdOnly(0L),
                        message, flags);
        // With this fragment as delete listener, a finished delete calls onContentDeleted, which
        // reloads the list.
        mMessageActionsController.mDeleteListener = this;
        // Copy is offered only when the controller allows it, with a different label on tablets;
        // Delete is always added.
        if (mMessageActionsController.isCopyVisible()) {
            if (UiConfig.isTablet(getContext())) {
                menu.add(0, MENU_COPY, 0,
                        com.sonyericsson.conversations.R.string.conversations_strings_action_message_copy_to_tablet_txt);
            } else {
                menu.add(0, MENU_COPY, 0,
                        com.sonyericsson.conversations.R.string.conversations_strings_action_message_copy_txt);
            }
        }
        menu.add(0, MENU_DELETE, 0,
                com.sonyericsson.conversations.R.string.conversations_strings_action_message_delete_txt);
    }

    @Override
    public final void onCancel(final DialogInterface arg0) {
        // Cancelling a dialog that reports to this listener closes the whole screen, unless the
        // activity is already gone or finishing.
        Activity activity = getActivity();
        if (null != activity && !activity.isFinishing()) {
            activity.finish();
        }
    }

}
