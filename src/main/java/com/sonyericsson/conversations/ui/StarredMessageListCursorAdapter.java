/*
 * Binds rows of the starred-message cursor into list items. The column index constants follow the
 * order of getQueryProjection, which the activity passes to its CursorLoader, so the two must
 * change together. Each row shows the conversation's participants as title and badge, looked up
 * through ConversationCache or loaded by thread id and then cached. The subtitle is the body or,
 * failing that, the decoded subject. Tapping a row finishes the hosting activity and opens
 * ConversationListActivity with the thread id and, for sms or mms rows, the message URI.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.ConversationCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.util.ConversationItemDecorator;
import com.sonyericsson.conversations.util.TextUtil;

import java.util.List;

/**
 * StarredMessageListCursorAdapter
 */
public class StarredMessageListCursorAdapter extends CursorAdapter {

    /**
     * Positions in getQueryProjection: _id 0, transport_type 1, thread_id 2, body 3, sub 4, sub_cs
     * 5. Reordering the projection requires updating these.
     */
    private static final int COLUMN_INDEX_ID = 0;

    private static final int COLUMN_INDEX_DISCRIMINATOR = 1;

    private static final int COLUMN_INDEX_THREADID = 2;

    private static final int COLUMN_INDEX_BODY = 3;

    private static final int COLUMN_INDEX_SUBJECT = 4;

    private static final int COLUMN_INDEX_SUBJECT_CHARSET = 5;

    /**
     * Needed both by the title decorator and by the click listener, which finishes this activity
     * and starts the next one.
     */
    private Activity mActivity;

    private final LayoutInflater mLayoutInflater;
    /**
     * New StarredMessageListCursorAdapter.
     *
     * @param context
     *            context
     * @param c
     *            cursor
     * @param flags
     *            refer to {@link CursorAdapter CursorAdapter}
     * @param autoRequery
     *            refer to {@link CursorAdapter CursorAdapter}
     */
    public StarredMessageListCursorAdapter(Activity context, Cursor c, int flags,
            boolean autoRequery) {
        super(context, c, flags);
        mActivity = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public String[] getQueryProjection() {
        // A new array is built on each call, so callers cannot alter a shared projection.
        String[] projection = {
                "_id",
                "transport_type",
                "thread_id", "body",
                "sub",
                "sub_cs" };
        return projection;
    }

    public String getQueryOrder() {
        return "normalized_date";
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the row itself.
        return mLayoutInflater.inflate(
                R.layout.semc_conversation_starredmessagelist_listitem, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

        ConversationContactBadge badge =
                (ConversationContactBadge) view.findViewById(R.id.conversation_contact_badge);

        final long rowid = cursor.getLong(COLUMN_INDEX_ID);
        final String msgbody = cursor.getString(COLUMN_INDEX_BODY);
        // The raw subject is decoded with the charset stored beside it in the sub_cs column.
        final String subject = TextUtil.decodeRawString(cursor.getString(COLUMN_INDEX_SUBJECT),
                cursor.getInt(COLUMN_INDEX_SUBJECT_CHARSET));
        final String msgType = cursor.getString(COLUMN_INDEX_DISCRIMINATOR);
        final long threadId = cursor.getLong(COLUMN_INDEX_THREADID);
        // Tags the row with its thread id, boxed as a Long.
        view.setTag(threadId);

        // The cache is checked first. On a miss the conversation is loaded by thread id, and only
        // a non-null result is cached, so later binds of the same thread skip the load.
        Conversation conv = ConversationCache.get(threadId);
        if (conv == null) {
            conv = Conversation.fromThreadId(context, threadId);
            if (conv != null) {
                ConversationCache.put(conv);
            }
        }

        if (conv != null) {
            List<Participant> participants = conv.getParticipants();
            ConversationItemDecorator.setTitleAndImage(mActivity, participants, title, badge);
        }

        // The body is preferred; the subject is shown only when the body column is null.
        subtitle.setText(msgbody != null ? msgbody : subject);
        // The listener captures final copies of the row values because the cursor moves to other
        // rows after binding, and reading it inside onClick would give the wrong row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ConversationListActivity.class);
                intent.putExtra("thread_id", threadId);
                Uri msguri = null;
                // transport_type picks the content URI. For example, an sms row with _id 42 gives
                // the Sms content URI with 42 appended. Any other type adds no URI extra, only the
                // thread id.
                if ("sms".equals(msgType)) {
                    msguri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, rowid);
                } else if ("mms".equals(msgType)) {
                    msguri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, rowid);
                }
                if (msguri != null) {
                    intent.putExtra("view_msg_uri", msguri);
                }
                // The hosting activity is finished first and then the conversation list is started
                // from it.
                mActivity.finish();
                mActivity.startActivity(intent);
            }
        });
    }
}
