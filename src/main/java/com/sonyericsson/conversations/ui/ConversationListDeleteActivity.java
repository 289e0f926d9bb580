/*
 * Lets the user pick conversation threads from a multi-choice list and delete them. onCreate
 * starts an asynchronous thread query, and its result, delivered to QueryHandler, builds the list
 * adapter. The list's checked positions are the only selection state, read by the item-click,
 * mark-all and delete listeners, and the mark-all label doubles as that button's mode. Deletion
 * runs on a worker thread, then returns to the UI thread to update notifications and the cache,
 * show a toast and finish.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.ConversationCache;
import com.sonyericsson.conversations.notifications.Notifications;
import com.sonyericsson.provider.TelephonyExtra;

import java.util.ArrayList;

public class ConversationListDeleteActivity extends Activity {

    private static final String TAG = "ConversationListActivity";
    /**
     * Lets startAsyncQuery cancel a pending thread-list query and lets onQueryComplete recognise
     * its result; any other token is ignored.
     */
    private static final int THREAD_LIST_QUERY_TOKEN = 1010;
    private QueryHandler mQueryHandler;
    private ListView mConversationsList;
    private ConversationListCursorAdapter mConversationsAdapter;
    private Button mDeleteButton;
    private Button mMarkAllButton;
    private TextView mConversationListEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_conversationlist_deletescreen);
        // Must exist before startAsyncQuery, which does nothing while the handler is null.
        mQueryHandler = new QueryHandler(getContentResolver(), this);

        // The result comes back through the handler on this thread's looper, so it cannot arrive
        // before onCreate has found mConversationsList and the other views below.
        startAsyncQuery();

        //Setting list variables
        mConversationsList = (ListView)findViewById(R.id.conversationlist_view);
        // Multiple choice makes the list keep a checked state per position, which the listeners
        // below read and write instead of keeping their own selection set.
        mConversationsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mConversationsList.setItemsCanFocus(false);

        // Set the list empty text
        mConversationListEmptyText = (TextView) findViewById(R.id.conversationlist_emptytext_view);
        mConversationListEmptyText.setText(
                R.string.ics_conversations_strings_conversationlist_empty_list_delete_txt);

        //Setting button variables
        mMarkAllButton = (Button)findViewById(R.id.conversationlist_mark_all_button);

        mDeleteButton = (Button)findViewById(R.id.conversationlist_delete_button);
        // Starts disabled because nothing is checked yet; the item-click and mark-all listeners
        // switch it.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setFocusable(false);

        mDeleteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray checkState = mConversationsList.getCheckedItemPositions();
                // The sparse array can also hold positions that were checked and later unchecked,
                // stored as false, so each entry's value is tested, not just its key.
                ArrayList<Long> markedThreadIds = new ArrayList<Long>();

                //Get all checked items
                for (int i = 0; i < checkState.size(); i++) {
                    int pos = checkState.keyAt(i);
                    if (checkState.get(pos)) {
                        markedThreadIds.add(mConversationsAdapter.getThreadIdAtPosition(pos));
                    }
                }

                //Delete threads
                deleteThreads(markedThreadIds);
            }
        });

        //Callback function when ListItem is clicked
        mConversationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                SparseBooleanArray checkState = mConversationsList.getCheckedItemPositions();
                boolean anyItemsMarked = false;
                boolean anyItemsUnmarked = false;
                // Scans every list position rather than the array's entries, because untouched
                // positions are absent and get(i) returns false for them.
                int checkStateSize = mConversationsList.getCount();

                for (int i = 0; i < checkStateSize; i++) {
                    if (checkState.get(i)) {
                        anyItemsMarked = true;
                    } else {
                        anyItemsUnmarked = true;
                    }
                    // Once both kinds are seen the outcome is fixed: with three rows and only row
                    // 0 checked, the loop stops at row 1.
                    if (anyItemsMarked == true && anyItemsUnmarked == true) {
                        break;
                    }
                }

                mDeleteButton.setEnabled(anyItemsMarked);
                mDeleteButton.setFocusable(anyItemsMarked);

                // The label changes only at the extremes: all checked gives unmark-all, none
                // checked gives mark-all, and a mixed selection keeps the current label.
                if (!anyItemsUnmarked) {
                    mMarkAllButton.setText(
                            getResources().getString(R.string.
                            conversations_strings_conversationlist_menu_deleteconversations_unmark_all_txt));
                } else if (!anyItemsMarked) {
                    mMarkAllButton.setText(
                            getResources().getString(R.string.
                            conversations_strings_conversationlist_menu_deleteconversations_mark_all_txt));
                }
            }});

        //Callback function for MarkAll/UnMarkAll button
        mMarkAllButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int n = mConversationsList.getCount();

                // The current label picks the action: mark-all text checks every row, any other
                // text unchecks them all.
                if (mMarkAllButton.getText().toString().equals(getResources().getString(R.string.
                        conversations_strings_conversationlist_menu_deleteconversations_mark_all_txt))) {
                    for (int i = 0; i < n; i++) {
                        mConversationsList.setItemChecked(i, true);
                    }
                    // On an empty list nothing got checked, so delete stays disabled even though
                    // the label still flips.
                    if (n > 0) {
                        mDeleteButton.setEnabled(true);
                        mDeleteButton.setFocusable(true);
                    }

                    mMarkAllButton.setText(getResources().getString(R.string.
                            conversations_strings_conversationlist_menu_deleteconversations_unmark_all_txt));
                } else {
                    for (int i = 0; i < n; i++) {
                        mConversationsList.setItemChecked(i, false);
                    }
                    mDeleteButton.setEnabled(false);
                    mDeleteButton.setFocusable(false);

                    mMarkAllButton.setText(getResources().getString(R.string.
                            conversations_strings_conversationlist_menu_deleteconversations_mark_all_txt));
                }
            }
        });
    }

    /**
     * Results arrive on the thread that created the handler, the UI thread here, so the list views
     * can be touched directly.
     */
    private class QueryHandler extends AsyncQueryHandler {
        private Context mContext;
        public QueryHandler(ContentResolver cr, Context context) {
            super(cr);
            mContext = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            switch (token) {
                case THREAD_LIST_QUERY_TOKEN:

                    // Only the first completed query creates the adapter from its cursor.
                    if(mConversationsAdapter == null) {
                        mConversationsAdapter = new ConversationListCursorAdapter(
                                mContext, cursor, 2,
                                mConversationsList, false);
                    }
                    if(mConversationsAdapter != null) {
                        mConversationsList.setAdapter(mConversationsAdapter);
                        // An empty result hides the list, shows the empty text and disables
                        // mark-all, so nothing can be selected.
                        if(mConversationsAdapter.getCount() == 0) {
                            mConversationsList.setVisibility(View.GONE);
                            mConversationListEmptyText.setVisibility(View.VISIBLE);
                            mMarkAllButton.setEnabled(false);
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void startAsyncQuery() {

        String[] projection = {
                "_id", "recipient_ids",
                "snippet", "snippet_cs",
                "snippet_type", "unread_count",
                "send_failed_count",
                "delivery_failed_count",
                "download_failed_count"
        };

        try {
            if (mQueryHandler != null) {
                // Cancels any earlier query with this token that has not started yet, then starts
                // a fresh one.
                mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
                // Threads come back newest first by date; no selection is given, so every thread
                // is requested.
                mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null,
                        TelephonyExtra.SemcThreads.CONTENT_URI, projection, null, null,
                        "date DESC");
            }
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }

    /**
     * The list is read by the worker thread and then by the UI callback, so the caller must not
     * change it afterwards.
     */
    void deleteThreads(final ArrayList<Long> checkedThreads) {
        // Indeterminate and not cancelable, so the user cannot dismiss it while deletion runs.
        final ProgressDialog pd = ProgressDialog.show(this, "",
                getString(R.string.conversations_strings_conversationlist_deleteconversations_deleting_txt),
                true, false);

        // Deletes run off the UI thread with one provider delete per id; an empty list deletes
        // nothing but still shows the toast and finishes.
        new Thread() {
            public void run() {
                ContentResolver cr = getContentResolver();
                for (int i = 0; i < checkedThreads.size(); i++) {
                    // Each id is appended to the threads URI, so id 42 targets CONTENT_URI/42
                    // alone.
                    Uri uri = ContentUris.withAppendedId(TelephonyExtra.SemcThreads.CONTENT_URI,
                            checkedThreads.get(i));
                    cr.delete(uri, null, null);
                }
                // Notifications, the cache, the dialog and the toast are handled only after every
                // delete has returned, and on the UI thread that owns the dialog.
                ConversationListDeleteActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Notifications.updateAll(ConversationListDeleteActivity.this);
                        // Delete conversations from the conversations cache
                        ConversationCache.delete(checkedThreads);
                        pd.dismiss();
                        Toast.makeText(ConversationListDeleteActivity.this,
                                R.string.conversations_strings_conversationlist_deleteconversations_deleted_txt,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null if no query completed before the activity was destroyed.
        if (mConversationsAdapter != null) {
            mConversationsAdapter.close();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The superclass restores the list's checked positions, so they can only be cleared after
        // it runs.
        super.onRestoreInstanceState(savedInstanceState);

        // Clear any restored selection.
        mConversationsList.clearChoices();
    }
}
