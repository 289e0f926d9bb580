package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.draft.Draft;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.draft.DraftsListener;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the messages scheduled for sending, latest saved first, with their recipients, time and
 * text; a long press deletes one.
 */
public class ScheduledMessagesListActivity extends Activity implements DraftsListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ArrayAdapter<ScheduledMessage> mAdapter;

    /**
     * A scheduled draft with its recipients as shown.
     */
    static final class ScheduledMessage {
        final Draft mDraft;
        final CharSequence mRecipients;

        ScheduledMessage(Draft draft, CharSequence recipients) {
            mDraft = draft;
            mRecipients = recipients;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_scheduled_messages_list);
        ListView list = (ListView) findViewById(R.id.scheduled_messages_list);
        list.setEmptyView(findViewById(R.id.scheduled_messages_empty));
        mAdapter = new ArrayAdapter<ScheduledMessage>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ScheduledMessage message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.mRecipients);
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        DateUtils.formatDateTime(getContext(), message.mDraft.getScheduledTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                                + "  " + message.mDraft.getBodyText());
                return view;
            }
        };
        list.setAdapter(mAdapter);
        registerForContextMenu(list);
        ApiHolder.getApis().getDraftsManager().registerListener(this);
        load();
    }

    @Override
    protected void onDestroy() {
        ApiHolder.getApis().getDraftsManager().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(ContextMenu.NONE, R.id.delete, ContextMenu.NONE, R.string.gui_delete_txt);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.delete) {
            return super.onContextItemSelected(item);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        final long draftId = mAdapter.getItem(position).mDraft.getId();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ApiHolder.getApis().getDraftsManager().deleteScheduledDraft(draftId);
            }
        });
        return true;
    }

    private void load() {
        new AsyncTask<Void, Void, List<ScheduledMessage>>() {
            @Override
            protected List<ScheduledMessage> doInBackground(Void... params) {
                DraftsApi drafts = ApiHolder.getApis().getDraftsManager();
                List<ScheduledMessage> messages = new ArrayList<ScheduledMessage>();
                try (Cursor cursor = drafts.getAllScheduledMessagesCursor()) {
                    while (cursor.moveToNext()) {
                        Draft draft = drafts.getDraft(null, cursor);
                        messages.add(new ScheduledMessage(draft, ParticipantUtils.getFormattedList(
                                ScheduledMessagesListActivity.this, draft.getParticipants())));
                    }
                }
                return messages;
            }

            @Override
            protected void onPostExecute(List<ScheduledMessage> messages) {
                mAdapter.clear();
                mAdapter.addAll(messages);
            }
        }.execute();
    }

    private void reload() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    load();
                }
            }
        });
    }

    @Override
    public void onDraftSaved() {
        reload();
    }

    @Override
    public void onDraftDeleted() {
        reload();
    }

    @Override
    public void onScheduledDraftDeleted() {
        reload();
    }
}
