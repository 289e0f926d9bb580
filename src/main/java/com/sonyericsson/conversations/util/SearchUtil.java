/*
 * Builds the cursors behind conversation search: one matches conversation titles against the
 * search text, one comes from IM message storage, and one merges SMS body matches with MMS
 * text-part matches. getXmsParticipantCursor fills an in-memory MatrixCursor laid out by
 * COLUMN_NAMES and uses getConversationName to produce each title it compares. The other two
 * cursors come straight from the IM storage API or the telephony content provider.
 */
package com.sonyericsson.conversations.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.SpannableStringBuilder;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationItem;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.jms.exception.ImPersistentStorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SearchUtil.
 * Util for combine cursor.
 */
public final class SearchUtil {
    /**
     * Rows in getXmsParticipantCursor are filled by position, so this order must match it: 0
     * running row id, 1 date, 2 snippet, 3 snippet charset, 4 thread id, 5 a true flag marking a
     * title match.
     */
    private static final String[] COLUMN_NAMES = {
            "REAL_ID_COLUMN_NAME",
            Telephony.BaseMmsColumns.DATE,
            Telephony.TextBasedSmsColumns.BODY,
            "charset",
            "thread_id",
            "search_string_in_title"
    };

    /**
     * Returns the xms participant search cursor
     *
     * @param context Context
     * @param args search string
     * @return cursor
     */
    public static Cursor getXmsParticipantCursor(Context context, String args) {
        /* Search in the active conversation & matching participants  */
        final List<ConversationItem> xmsConversationItems =
                ApiHolder.getApis().getConversationItemManager().getXmsItems();
        // A null item list gives a null cursor rather than an empty one, so callers must check for
        // null.
        if (null == xmsConversationItems) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
        // Only matching rows take an id, so ids run 0, 1, 2 with no gaps even when items are
        // skipped.
        int i = 0;
        // The search text and each title are lowercased with the same default locale, so the
        // contains check ignores case; args must not be null.
        final String arg = args.toLowerCase(Locale.getDefault());
        for (ConversationItem item : xmsConversationItems) {
            final List<Participant> participants = new ArrayList<Participant>();
            // More than one space-separated recipient id means a group, whose participants are
            // loaded through ConversationManager; for example "12 15" gives two tokens and is
            // loaded, while "12" gives one and a single Participant is built from item.address.
            if(item.recipientIds.split(" ").length!=1){
                ApiHolder.getApis();
                participants.addAll(ConversationManager.getParticipants(context, item.recipientIds));
            } else {
                participants.add(new Participant(item.address));
            }
            // false means a lone participant is not forced into list form, and true asks for the
            // search form of the name rather than the display form.
            final String conversationName = getConversationName(context, participants, false, true).toLowerCase(Locale.getDefault());
            if (conversationName.contains(arg)) {
                final Object[] values = new Object[COLUMN_NAMES.length];
                values[0] = i++;
                values[1] = item.date;
                values[2] = item.snippet;
                values[3] = item.snippetCharset;
                values[4] = item.conversationId.getThreadId();
                values[5] = true;
                cursor.addRow(values);
            }
        }
        // The cursor may have no rows when nothing matches.
        return cursor;
    }

    /**
     * Returns Im search cursor
     *
     * @param args search string
     * @return cursor
     */
    public static Cursor getImSearchCursor(String args) {
        // Stays null when storage throws, so callers get null after the error is reported through
        // ErrorUtil.
        Cursor imCursor = null;
        try {
            imCursor = ApiHolder.getApis().getImMessageStorageApi().getMessagesContaining(args);
        } catch (ImPersistentStorageException e) {
            ErrorUtil.handleTerminalCheckedException("Failed to retrieve search result from im messages", e);
        }
        return imCursor;
    }

    /**
     * Returns Sms Mms search cursor
     *
     * @param context Context
     * @param args search string
     * @return cursor
     */
    public static Cursor getXmsSearchCursor(Context context, String args) {
        // Wrapping in % makes LIKE a substring match, e.g. "hi" becomes "%hi%"; the text is bound
        // as a selection argument, but any % or _ it contains still act as wildcards.
        final String likeArg = "%" + args + "%";
        String searchString = "( body like ?) AND transport_type = 'sms'";
        String[] projection = {
                Telephony.BaseMmsColumns._ID,
                "thread_id", "address",
                "body", "date",
                "date_sent",
                "body", "_id",
                "transport_type"
        };
        final Cursor smsCursor = context.getContentResolver().query(
                TelephonyExtra.URI_COMPLETE_CONVERSATION,
                projection, searchString, new String[] {likeArg}, null);

        // MMS matches come from the part table, limited to text/plain parts whose text contains
        // the search text.
        searchString = "( text like ?) AND ct=?";
        // Each subselect maps a matching part to its message through mid, pulling the pdu id,
        // thread, dates and the addr row whose type is 151.
        String[] mmsSmsProjection = {"(select _id from pdu where pdu._id = mid) as _id",
                "(select thread_id from pdu where pdu._id = mid) as thread_id",
                "(select address from addr where addr.msg_id = mid AND type = 151) as address",
                "text as body",
                "(select date from pdu where pdu._id = mid) as date",
                "(select date_sent from pdu where pdu._id = mid) as date_sent",
                "(select index_text from words where words.source_id = part._id) as index_text",
                "(select _id from words where words.source_id = part._id) as _id"};
        String[] selectionArgs = new String[] {likeArg, "text/plain"};
        Uri uri = Uri.parse(Telephony.Mms.CONTENT_URI + "/part");
        final Cursor mmsCursor = context.getContentResolver().query(
                uri, mmsSmsProjection, searchString, selectionArgs, null);
        // Rows come back with all SMS matches first, then all MMS matches, with no combined sort.
        return new MergeCursor(new Cursor[] {smsCursor, mmsCursor });
    }

    /**
     * Returns the custom conversation for search
     *
     * @param context Context.
     * @param participants Participants of the in-memory conversation we are forming
     * @param asListForExplicitForceGroup if this function should return a name list
     *            even if the number of participants is 1
     * @param seachParticipant is set to true if this function is being called from
     *            searchParticipant to get search string,
     *            else it will return a formatted name
     * @return String The participant name
     */
    public static String getConversationName(Context context, List<Participant> participants, boolean asListForExplicitForceGroup, boolean seachParticipant) {
        // Zero participants gives the draft title; one gives a single name unless
        // asListForExplicitForceGroup is set, in which case it takes the list branch like any
        // group.
        final SpannableStringBuilder title = new SpannableStringBuilder();
        final int participantCount = participants.size();
        if (participantCount == 0) {
            final String draftString = context.getResources()
                    .getString(R.string.conversations_strings_conversationlist_conversation_title_draft_txt);
            title.append(draftString);
        } else if (participantCount == 1 && !asListForExplicitForceGroup) {
            final Participant participant = participants.get(0);
            if (seachParticipant) {
                // seachParticipant picks the search form of the name over the formatted display
                // form.
                ParticipantUtils.appendForParticipantSearch(title, context, participant);
            } else {
                ParticipantUtils.appendFormatted(title, context, participant);
            }
        } else if (participantCount > 1 || asListForExplicitForceGroup) {
            ParticipantUtils.appendFormattedListForSearch(title, context, participants);
        }

        // toString drops any spans the append helpers added, leaving plain text.
        return title.toString();
    }
}
