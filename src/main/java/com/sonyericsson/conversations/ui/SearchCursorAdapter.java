/*
 * Binds search-result rows from SMS/MMS or IM message cursors into list items, showing a
 * conversation avatar, name, message snippet, date and a section header for each row. bindView
 * tells the cursor kinds apart only by which columns exist: a "thread_id" column marks an SMS/MMS
 * row, and a SEARCH_STRING_IN_TITLE_COLUMN_NAME column marks a row that matched a participant
 * rather than a message. Each title or subtitle is a TextViewSnippet, which starts a
 * HighlightSearchStringTask on a background thread to build a highlighted snippet that fits the
 * view's current width. When the view's size changes, the snippet cancels any running task and
 * starts a new one. getMessageUriAtPosition maps a row back to a message Uri, querying the SMS
 * provider to decide between the SMS and MMS tables.
 */
package com.sonyericsson.conversations.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.util.DateFormatter;
import com.sonyericsson.conversations.util.SearchUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.espresso.IdlingConversationsResource;
import com.velnenor.conversations.util.ExtendedCursorAdapter;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImMessageStorageApi;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on ExtendedCursorAdapter for cursor handling; only row creation, binding and Uri lookup
 * are defined here.
 */
public final class SearchCursorAdapter extends ExtendedCursorAdapter {

    /**
     * Cursor column name used to query the message table.
     */
    public static final String REAL_ID_COLUMN_NAME = "REAL_ID_COLUMN_NAME";

    /**
     * Boolean column name used to indicate in which table the search string
     * exists.
     */
    public static final String SEARCH_STRING_IN_TITLE_COLUMN_NAME =
            "search_string_in_title";

    /**
     * Measured in pixels by the highlight task and added before or after a snippet when the shown
     * window does not reach that end of the text.
     */
    private static String sEllipsis = "\u2026";

    /**
     * Builds the highlighted text off the UI thread and sets it on the snippet view in
     * onPostExecute; a null result leaves the view's current text in place.
     */
    static final class HighlightSearchStringTask
            extends AsyncTask<Void, Void, SpannableString> {

        private TextViewSnippet mTextViewSnippet;

        private TextPaint mTextPaint;

        /**
         * Pixel width of the view when the task was created; it is 0 if the view has not been laid
         * out yet, which is why onSizeChanged starts a new task once the width is positive.
         */
        private float mTextFieldWidth;

        private String mFullText;

        private String mTargetString;

        private Pattern mPattern;

        private ForegroundColorSpan mForegroundColorSpan;

        private BackgroundColorSpan mBackgroundColorSpan;

        private StyleSpan mStyleSpan;

        /**
         * Runs on the thread that calls execute, so the paint and width are captured there and not
         * read from the view during doInBackground.
         */
        HighlightSearchStringTask(final TextViewSnippet snippet,
                                  final String fullText,
                                  final String targetString,
                                  final Pattern pattern,
                                  final ForegroundColorSpan foregroundSpan,
                                  final BackgroundColorSpan backgroundSpan,
                                  final StyleSpan styleSpan) {
            mTextViewSnippet = snippet;
            mFullText = fullText;
            mTargetString = targetString;
            mPattern = pattern;
            mForegroundColorSpan = foregroundSpan;
            mBackgroundColorSpan = backgroundSpan;
            mStyleSpan = styleSpan;
            mTextPaint = mTextViewSnippet.getPaint();
            mTextFieldWidth = mTextViewSnippet.getWidth();
        }

        @Override
        protected SpannableString doInBackground(final Void... params) {
            // Either value can be null when setTextAndHighlight was given null text; returning
            // null then keeps whatever the view already shows.
            if (mFullText == null || mTargetString == null) {
                return null;
            }
            SpannableString spannableStringToReturn = null;
            // The lower-cased copies are used only for their lengths; matching itself goes through
            // the case-insensitive, quoted pattern.
            String fullTextToLowerCase = mFullText.toLowerCase(Locale
                    .getDefault());
            String targetStringToLowerCase = mTargetString.toLowerCase(Locale
                    .getDefault());
            final int targetStringLength = targetStringToLowerCase.length();
            final int fullTextStringLength = fullTextToLowerCase.length();
            int matchingIndex = -1;
            // The match is searched in the original text, so matchingIndex indexes mFullText
            // directly.
            Matcher matcher = mPattern.matcher(mFullText);
            if (matcher != null && matcher.find(0)) {
                matchingIndex = matcher.start();
            } else {
                // no match, show the full text without highlighting
                return new SpannableString(mFullText);
            }

            // Compares the width of the searched string, not the whole text, against the view
            // width to pick between cutting to the match and growing a window around it.
            if (mTextPaint.measureText(mTargetString) > mTextFieldWidth) {
                // if the match length itself is too big we will show only the
                // matching part and highlight it
                mFullText = mFullText.substring(matchingIndex,
                        matchingIndex + targetStringLength);
                spannableStringToReturn = new SpannableString(mFullText);
                matcher = mPattern.matcher(mFullText);
                if (matcher.find(0)) {
                    spannableStringToReturn
                            .setSpan(mForegroundColorSpan,
                                    matcher.start(), matcher.end(), 0);
                    spannableStringToReturn
                            .setSpan(mBackgroundColorSpan, matcher.start(),
                                    matcher.end(), 0);
                    spannableStringToReturn
                            .setSpan(mStyleSpan, matcher.start(),
                                    matcher.end(), 0);
                    // Cancellation is checked again after the spans are set, so a result from a
                    // cancelled task is dropped before it is returned.
                    if (isCancelled()) {
                        return null;
                    }
                }
            } else {
                // match length is smaller than the view, we can try to extend
                // the match, and ellipse it both side if needed
                int currentResult = -1;
                int textStart = -1;
                int textEnd = -1;
                String textToSet = null;
                final float ellipseWidth =
                        mTextPaint.measureText(sEllipsis);
                // Room left for text after keeping space for an ellipsis at both ends; with a 300
                // px view and a 10 px ellipsis, a window fits only while it measures at most 280
                // px.
                final float minimumRequiredWidth = mTextFieldWidth - 2
                        * ellipseWidth;
                // Each pass widens the window by one character on each side, and the loop also
                // stops when the task is cancelled.
                while (!isCancelled()) {
                    currentResult++;
                    // step back 1 character and forward 1 character and check
                    // if the total matching string length exceeds the view
                    // width. iterate until the string length did not change
                    final int newTextStart = Math.max(0, matchingIndex - currentResult);
                    final int newTextEnd = Math.min(fullTextStringLength, matchingIndex
                            + targetStringLength + currentResult);

                    // if neither the begin nor the end changed, the whole
                    // string is already covered
                    if (newTextStart == textStart && newTextEnd == textEnd) {
                        break;
                    }

                    String fullTextSubSequence = mFullText.substring(
                            newTextStart, newTextEnd);
                    // The first window too wide for the reserved room ends the loop, so textToSet
                    // keeps the last window that fit.
                    if (mTextPaint.measureText(fullTextSubSequence) > minimumRequiredWidth) {
                        break;
                    } else {
                        // we have not reached the view width yet, we need to
                        // try to extend
                        // check if this window is closer to one side of the
                        // string and we really need the ellipse
                        textToSet = String.format("%s%s%s",
                                newTextStart == 0 ? "" : sEllipsis,
                                fullTextSubSequence,
                                newTextEnd == fullTextStringLength ? "" : sEllipsis);
                        textStart = newTextStart;
                        textEnd = newTextEnd;
                    }
                }
                // Null here means even the bare match was wider than the view width minus two
                // ellipses, so no window was accepted.
                if (textToSet == null) {
                    return null;
                }
                spannableStringToReturn = new SpannableString(textToSet);
                // now the text is extended or ellipsed, we have to change the
                // search string highlighting again
                matcher = mPattern.matcher(textToSet);
                if (matcher.find(0)) {
                    spannableStringToReturn
                            .setSpan(mForegroundColorSpan,
                                    matcher.start(), matcher.end(), 0);
                    spannableStringToReturn
                            .setSpan(mBackgroundColorSpan, matcher.start(),
                                    matcher.end(), 0);
                    spannableStringToReturn
                            .setSpan(mStyleSpan, matcher.start(),
                                    matcher.end(), 0);
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return spannableStringToReturn;
        }

        @Override
        protected void onPostExecute(final SpannableString result) {
            // A task cancelled by a newer call can still reach onPostExecute; checking isCancelled
            // keeps its stale text out of the view.
            if (!isCancelled() && result != null) {
                mTextViewSnippet.setText(result);
                mTextViewSnippet.requestLayout();
            }

            IdlingConversationsResource tmp = sWaitingForHighlightTaskIdler;
            if (tmp != null) {
            }
        }
    }

    /**
     * Text to highlight when rows are bound; null means rows are bound without highlighting.
     */
    String mSearchString = null;

    final ConversationManager mConversationManager;

    private RequestManager mRequestManager;

    private static IdlingConversationsResource sWaitingForHighlightTaskIdler;

    /**
     * Holds the text, term and pattern of the last setTextAndHighlight call so the highlight can
     * be rebuilt when the view's width changes.
     */
    public static class TextViewSnippet
            extends TextView {

        /**
         * At most one highlight task per view; each new request cancels the previous one so an
         * older result cannot overwrite a newer one.
         */
        private HighlightSearchStringTask mTask;

        private Pattern mPattern;

        private String mFullText;

        private String mTargetString;

        private ForegroundColorSpan mForegroundColorSpan;

        private BackgroundColorSpan mBackgroundColorSpan;

        private StyleSpan mStyleSpan;

        public TextViewSnippet(final Context context,
                               final AttributeSet attrs) {
            super(context, attrs);
            initTextViewSnippetStyle();
        }

        public TextViewSnippet(final Context context) {
            super(context);
            initTextViewSnippetStyle();
        }

        public TextViewSnippet(final Context context, final
                               AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
            initTextViewSnippetStyle();
        }

        @Override
        public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only restarts when a term is set and the new width is positive; a width of 0 would
            // make every window too wide.
            if (!TextUtils.isEmpty(mTargetString) && w > 0) {
                if (mTask != null) {
                    mTask.cancel(true);
                    mTask = null;
                }
                mTask = new HighlightSearchStringTask(this, mFullText,
                        mTargetString, mPattern, mForegroundColorSpan,
                        mBackgroundColorSpan, mStyleSpan);
                mTask.execute();
            }
        }

        /**
         * The match is drawn in white bold text on the theme's accent colour; the span objects are
         * created once per view and reused by every task.
         */
        private void initTextViewSnippetStyle() {
            final int accentColor = UiConfig.getAccentColor(getContext());
            UiConfig.getSearchTextColor();
            mForegroundColorSpan = new ForegroundColorSpan(Color.WHITE);
            mBackgroundColorSpan = new BackgroundColorSpan(accentColor);
            mStyleSpan = new StyleSpan(Typeface.BOLD);
        }

        /**
         * Sets the text with highlighting the searched string with the defined
         * color. It is done with an AsyncTask, see the task class for details.
         *
         * @param fullText       the text to show
         * @param searchedString the string to highlight, or null/empty for none
         */
        public void setTextAndHighlight(final String fullText,
                                        final String searchedString) {
            // An empty or null term clears mTargetString, so a later size change does not start a
            // highlight task for this view.
            if (TextUtils.isEmpty(searchedString)) {
                mTargetString = null;
                setText(fullText);
                return;
            }
            // Pattern.quote makes the user's term match literally, so characters such as "." or
            // "*" are not read as regex syntax.
            mPattern = Pattern.compile(Pattern.quote(searchedString),
                    Pattern.CASE_INSENSITIVE);
            mFullText = fullText;
            mTargetString = searchedString;
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            mTask = new HighlightSearchStringTask(this, mFullText,
                    mTargetString, mPattern, mForegroundColorSpan,
                    mBackgroundColorSpan, mStyleSpan);
            mTask.execute();
        }
    }

    /**
     * Starts without a cursor and with no flags, and keeps one Glide request manager for loading
     * avatar images on every row.
     */
    public SearchCursorAdapter(final Context context) {
        super(context, null, 0);
        mConversationManager = ApiHolder.getApis().getConversationManager();
        mRequestManager = Glide.with(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public final View newView(final Context context,
                              final Cursor cursor,
                              final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.semc_search_item, parent, false);
        // The row layout is always laid out left to right, whatever the text direction of the
        // locale.
        v.setTextDirection(View.TEXT_DIRECTION_LTR);
        return v;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public final void bindView(final View view,
                               final Context context,
                               final Cursor cursor) {
        final TextViewSnippet title = (TextViewSnippet) view
                .findViewById(R.id.searchlist_item_title);
        final TextViewSnippet subtitle = (TextViewSnippet) view
                .findViewById(R.id.searchlist_item_subtitle);
        final TextView date = (TextView) view.findViewById(R.id.searchlist_item_date);
        final ImageView joynIndication = (ImageView) view.findViewById(R.id
                .searchlist_item_joyn_indication);
        final ConversationContactBadge threadAvatar = (ConversationContactBadge) view
                .findViewById(R.id.searchlist_item_contact_badge);
        final TextView separator = (TextView) view.findViewById(R.id.separator_text);

        Conversation conversation;
        // SMS/MMS rows are found by the presence of a thread_id column; every other cursor is
        // treated as an IM message cursor.
        boolean isXmsCursor = isXmsCursor(cursor);
        if (isXmsCursor) {
            long threadId = getThreadId(cursor);
            conversation = mConversationManager.reuseOrCreateConversation(threadId);
        } else {
            ImConversationId imConversationId = getImConversationId(cursor);
            // IM_CONVERSATION_ID_NONE is also what getImConversationId returns after a storage
            // failure, and such rows end at the null check below without being filled in.
            if (imConversationId == ConversationId.IM_CONVERSATION_ID_NONE) {
                conversation = null;
            } else if (imConversationId.isGroupId()) {
                conversation = mConversationManager.reuseOrCreateConversation(
                        imConversationId.asGroupId());
            } else {
                conversation = mConversationManager.reuseOrCreateConversationAndGetThreadId(
                        imConversationId.asOne2OneId());
            }
        }

        // When no conversation is found, the row's views keep whatever a previous bind put in
        // them.
        if (conversation == null) {
            LogUtil.e("Conversation should not be null");
            return;
        }

        List<Participant> participants = conversation.getParticipants();
        boolean isJoynGroupConversation = conversation.getId().getType() ==
                ConversationId.Type.JOYN_GROUP_CONVERSATION;

        //---Thread image
        final int participantCount = participants.size();
        // One participant shows a single contact, unless the conversation is a joyn group. A group
        // conversation, or more than one participant, shows the group avatar.
        if (participantCount == 0) {
            threadAvatar.setVisibility(View.GONE);
        } else if (participantCount == 1 && !isJoynGroupConversation) {
            threadAvatar.showContact(mRequestManager, participants.get(0));
        } else if (participantCount > 1 || isJoynGroupConversation) {
            threadAvatar.showGroupContact(mRequestManager, participants);
        }

        String conversationName = SearchUtil.getConversationName(context,
                participants, isJoynGroupConversation, false);
        String messageText = getMessageText(cursor, isXmsCursor);

        // A participant match highlights the search term in the conversation name, while a message
        // match highlights it in the message text; the other field is shown plain.
        boolean searchMatchInParticipantTable = isXmsParticipantCursor(cursor);
        if (searchMatchInParticipantTable) {
            title.setTextAndHighlight(conversationName, mSearchString);
            subtitle.setTextAndHighlight(messageText, null);
        } else {
            title.setTextAndHighlight(conversationName, null);
            subtitle.setTextAndHighlight(messageText, mSearchString);
        }

        long timestamp = 0;
        if (isXmsCursor) {
            // the xms date may be in seconds, convert to milliseconds if needed
            timestamp = cursor.getLong(cursor.getColumnIndex("date"));
            // Values of at most 10 digits are treated as seconds; for example 1500000000 becomes
            // 1500000000000 milliseconds, while a 13-digit value is left as it is.
            if (String.valueOf(timestamp).length() <= 10) {
                timestamp *= 1000;
            }
        } else {
            timestamp = ApiHolder.getApis().getImMessageStorageApi().asLocalTimestamp(cursor);
        }
        date.setText(DateFormatter.getFormatter(mContext).formatConversationListDate(timestamp));

        final int joynVisibility = UiConfig.getBrandingPolicy()
                .getJoynConversationIndicatorVisibility(conversation.getId());
        joynIndication.setVisibility(joynVisibility);

        if (searchMatchInParticipantTable) {
            //search match in participant table

            final boolean shouldBeVisible = cursor.isFirst();
            // Participant matches get their header only on the first row, which assumes they come
            // first in the cursor.
            setHeaderViewTextAndVisibility(separator, R.string
                            .conversations_strings_attach_send_contact_txt,
                    shouldBeVisible);

        } else {
            //search match in conversation table

            boolean shouldBeVisible = true;
            // A message row shows the conversations header when it is the first row or directly
            // follows a participant row. Moving back to the next row restores the position the
            // adapter bound, so later reads of this cursor still see the current row.
            if (cursor.moveToPrevious()) {
                shouldBeVisible = isXmsParticipantCursor(cursor);
                cursor.moveToNext();
            }
            setHeaderViewTextAndVisibility(separator, R.string
                            .conversations_strings_search_conversations_header_txt,
                    shouldBeVisible);
        }
    }

    /**
     * Only the column's presence is checked, not its value.
     */
    private static boolean isXmsParticipantCursor(final Cursor cursor) {
        return cursor.getColumnIndex(SEARCH_STRING_IN_TITLE_COLUMN_NAME) != -1;
    }

    private static void setHeaderViewTextAndVisibility(
            final TextView headerView,
            final int resource,
            final boolean visible) {
        if (visible) {
            headerView.setText(resource);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * For SMS/MMS rows the charset defaults to 0 when the cursor has no charset column, and the
     * body is decoded with TextUtil.decodeRawString.
     */
    private static String getMessageText(final Cursor cursor, final boolean isXmsCursor) {
        if (isXmsCursor) {
            String body = cursor.getString(cursor.getColumnIndex("body"));
            int charset = 0;
            final int charsetColumnIndex = cursor.getColumnIndex("charset");
            if (charsetColumnIndex != -1) {
                charset = cursor.getInt(charsetColumnIndex);
            }
            return TextUtil.decodeRawString(body, charset);
        } else {
            ImMessageStorageApi imMessageStorageApi = ApiHolder.getApis().getImMessageStorageApi();
            try {
                ImMessageStorageApi.ImMessageType type = imMessageStorageApi.asMessageType(cursor);
                switch (type) {
                    case TEXT_MESSAGE:
                        return imMessageStorageApi.asTextMessage(cursor).mText;
                    case GEOLOC_MESSAGE:
                        return imMessageStorageApi.asGeolocMessage(cursor).mLabel;
                    default:
                        // An unsupported IM message type falls through to the empty-string return
                        // after it is reported.
                        ErrorUtil.handleUnsupportedCase("Usupported im message type for search");
                }
            } catch (ImPersistentStorageException e) {
                ErrorUtil.handleTerminalCheckedException(
                        "Failed to get persisted message from search cursor", e);
            }
            // Reached only for IM rows that were not text or geolocation messages, or when reading
            // the message failed.
            return "";
        }
    }

    static boolean isXmsCursor(final Cursor cursor) {
        return cursor.getColumnIndex("thread_id") != -1;
    }

    /**
     * Returns -1 when the cursor has no thread_id column, which getMessageUriAtPosition treats as
     * having no Uri.
     */
    static long getThreadId(final Cursor cursor) {
        final int index = cursor.getColumnIndex("thread_id");
        if (index != -1) {
            return cursor.getLong(index);
        }
        return -1L;
    }

    static ImConversationId getImConversationId(final Cursor cursor) {
        try {
            return ApiHolder.getApis().getImMessageStorageApi().asConversationId(cursor);
        } catch (ImPersistentStorageException e) {
            ErrorUtil.handleTerminalCheckedException("Failed to get im conversation id", e);
        }
        // Returned only after a storage failure has been passed to the terminal exception handler.
        return ConversationId.IM_CONVERSATION_ID_NONE;
    }

    public final Uri getMessageUriAtPosition(final int cursorPosition) {
        Uri uri = null;
        // getItem returns the adapter's cursor moved to the requested position, so every read
        // below comes from that row.
        Cursor cursor = (Cursor) this.getItem(cursorPosition);
        if (cursor != null && cursor.getCount() != 0) {
            if (isXmsCursor(cursor)) {
                boolean isSearchStringInTitle = cursor
                        .getColumnIndex(SEARCH_STRING_IN_TITLE_COLUMN_NAME) != -1;
                // Participant-match rows carry no message id, so no message Uri can be built for
                // them.
                if (isSearchStringInTitle) {
                    return null; // there is no id in the conversation table
                }
                // The message id is read from REAL_ID_COLUMN_NAME rather than from _id.
                long messageId = cursor.getLong(cursor.getColumnIndex
                        (SearchCursorAdapter.REAL_ID_COLUMN_NAME));
                long threadId = getThreadId(cursor);

                if (threadId == -1L) {
                    return null;
                }

                final String[] projection = new String[]{
                        "thread_id", "_id"
                };

                String selection = "thread_id" + " = ?"
                        + " AND " + "_id" + "= ?";

                String[] selectionArgs = new String[]{
                        String.valueOf(threadId), String.valueOf(messageId)
                };

                final ContentResolver contentResolver = mContext.getContentResolver();
                // The id is looked up in the SMS table under the same thread. A hit gives an SMS
                // Uri; otherwise the id is assumed to belong to the MMS table. The query cursor is
                // closed by try-with-resources.
                try (Cursor smsCursor = contentResolver
                        .query(Telephony.Sms.CONTENT_URI, projection, selection, selectionArgs,
                                null)) {
                    if (smsCursor != null && smsCursor.getCount() > 0) {
                        uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
                    } else {
                        uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
                    }
                }
            } else {
                // IM rows get their Uri from the storage API; after a storage failure the method
                // returns null.
                try {
                    uri = ApiHolder.getApis().getImMessageStorageApi().asUri(cursor);
                } catch (ImPersistentStorageException e) {
                    ErrorUtil.handleTerminalCheckedException("Failed to get uri from cursor", e);
                }
            }
        }
        return uri;
    }
}
