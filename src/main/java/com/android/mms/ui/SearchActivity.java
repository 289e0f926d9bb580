/*
 * Shows the results of a message text search as a list and opens the matching conversation when a
 * row is tapped. onCreate takes the search term from the launching intent, builds a search URI
 * from it and starts an asynchronous query. The completion callback sets a title with the result
 * count and installs a cursor adapter. Each row finds the thread's conversation for its title and
 * image and shows the message body through TextViewSnippet. TextViewSnippet keeps the body and
 * term given to its two-argument setText and, on each layout, shows a window around the first
 * match that fits the view width, with every match in bold. A row click reads thread id, row id
 * and transport type from the same cursor to build the launch intent.
 */
package com.android.mms.ui;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.ConversationCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.util.ConversationItemDecorator;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dedicated Activity for searching for content inside the user's SMS messages.
 */
public class SearchActivity extends ListActivity {

    /**
     * List shown by the activity; it gets an adapter only once the query completes.
     */
    private ListView mListView;
    private AsyncQueryHandler mQueryHandler;
    /**
     * Trimmed search term, or null when the intent carries neither extra; used for the query, for
     * highlighting in each row and as the highlight extra on click.
     */
    private String mSearchString;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.search_activity);

        // The "query" extra wins; "intent_extra_data_key" is read only when it is absent.
        String searchStringParameter = getIntent().getStringExtra("query");
        if (searchStringParameter == null) {
            searchStringParameter =
                getIntent().getStringExtra("intent_extra_data_key");
        }
        mSearchString = searchStringParameter != null ? searchStringParameter.trim() : null;

        final ContentResolver cr = getContentResolver();

        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setFocusable(true);
        mListView.setClickable(true);

        // The title stays empty until onQueryComplete sets it from the result count.
        setTitle("");

        // Callbacks arrive on the thread that created the handler, here the UI thread, so the
        // title and adapter can be set directly.
        mQueryHandler = new AsyncQueryHandler(cr) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                // Starts as the plural title; only a count of exactly 1 switches to the singular
                // form, so 0 results also use the plural string.
                int title_res_id = R.string.conversations_strings_search_results_title_many_txt;
                if (c != null) {
                    try {
                        // A failing search shows up when the cursor is first moved; on
                        // SQLiteException the title reports 0 results and no adapter is set.
                        c.moveToFirst();
                    } catch (SQLiteException e) {
                        setTitle(getResources()
                                .getString(title_res_id, 0));
                        e.printStackTrace();
                        return;
                    }
                    // Column positions are looked up once here and reused by every bindView call
                    // on this cursor.
                    final int threadIdPos = c.getColumnIndex("thread_id");
                    final int bodyPos = c.getColumnIndex("body");
                    int count = c.getCount();
                    if (count == 1) {
                        title_res_id = R.string.conversations_strings_search_results_title_one_txt;
                    }
                    setTitle(getResources().getString(title_res_id, count));

                    // autoRequery is false, so the list shows the cursor as returned and the query
                    // is not re-run when content changes.
                    mListView.setAdapter(new CursorAdapter(SearchActivity.this, c, false) {

                        @Override
                        public void bindView(View view, Context context, Cursor cursor) {
                            TextView titleView = (TextView) view.findViewById(R.id.title);
                            TextViewSnippet subtitle =
                                    (TextViewSnippet) view.findViewById(R.id.subtitle);
                            ImageView image = (ImageView) view.findViewById(R.id.image);
                            QuickContactBadge badge = (QuickContactBadge) view.findViewById(
                                    R.id.badge);

                            final long threadId = cursor.getLong(threadIdPos);
                            // The shared cache is checked first; on a miss the thread is loaded
                            // and cached, so later rows of the same thread skip the load.
                            Conversation conv = ConversationCache.get(threadId);
                            if (conv == null) {
                                conv = Conversation.fromThreadId(context, threadId);
                                if (conv != null) {
                                    ConversationCache.put(conv);
                                }
                            }
                            // If the thread cannot be loaded, this row's title, image and snippet
                            // are not updated.
                            if (conv != null) {
                                final List<Participant> participants = conv.getParticipants();
                                ConversationItemDecorator.setTitleAndImage(context,
                                        participants, titleView, image, badge, true);

                                final String msgText = cursor.getString(bodyPos);
                                // Hands the body and term to the snippet view, which picks and
                                // highlights its visible part at its next layout.
                                subtitle.setText(msgText, mSearchString);
                            }
                        }

                        @Override
                        public View newView(Context context, Cursor cursor, ViewGroup parent) {
                            // attachToRoot is false, so the list adds the row itself.
                            View view = LayoutInflater.from(context).inflate(
                                    R.layout.semc_search_item, parent, false);
                            return view;
                        }
                    });
                    // Focus moves to the list so its rows can be navigated as soon as results
                    // appear.
                    mListView.setFocusable(true);
                    mListView.setFocusableInTouchMode(true);
                    mListView.requestFocus();
                }
            }
        };

        String selection = mSearchString;
        // The term goes in the "pattern" query parameter of the platform search URI; projection,
        // selection and sort order are left null for the provider to decide.
        Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("semc_ext", "true")
                .appendQueryParameter("pattern", selection).build();
        // Token 0 and a null cookie; onQueryComplete reads neither.
        mQueryHandler.startQuery(0, null, uri, null, null, null, null);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, 
            final long id) {
        final ListAdapter listAdapter = l.getAdapter();
        // For a CursorAdapter the item is the shared cursor moved to the clicked row, so the reads
        // below come from that row.
        final Cursor cursor = (Cursor) listAdapter.getItem(position);

        final int threadIdPos = cursor.getColumnIndex("thread_id");
        // The _id is a rowid that we can search for in either sms or mms. In other words:
        // if the transport type is sms, it is an sms message; if it is mms, an mms message.
        final int rowidPos = cursor.getColumnIndex("_id");
        final int msgTypePos = cursor.getColumnIndex("transport_type");

        final long threadId = cursor.getLong(threadIdPos);
        final long rowid = cursor.getLong(rowidPos);
        final String msgType = cursor.getString(msgTypePos);

        // The conversation screen gets the thread and the search term to highlight.
        final Intent onClickIntent = new Intent(this, ConversationListActivity.class);
        onClickIntent.putExtra("thread_id", threadId);
        onClickIntent.putExtra("highlight", mSearchString);

        Uri messageUri = null;
        // The transport type picks the provider table for the row id; for example, "sms" with row
        // 12 gives the SMS content URI with /12 appended. Any other type leaves messageUri null,
        // and no view_msg_uri extra is sent.
        if ("sms".equals(msgType)) {
            messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, rowid);
        } else if ("mms".equals(msgType)) {
            messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, rowid);
        }
        if (messageUri != null) {
            onClickIntent.putExtra("view_msg_uri", messageUri);
        }
        startActivity(onClickIntent);
    }

    /**
     * A {@link TextView} that renders a snippet of a full text. The snippet is decided by
     * {@link #setText(String, String)}, which defines not only how the text is decomposed, but
     * also the {@link Pattern} of keywords to be highlighted.
     */
    public static class TextViewSnippet extends TextView {

        /**
         * Marker for a snippet end that is cut off; its width is reserved twice when fitting.
         */
        private static String sEllipsis = "\u2026";
        private static int sTypefaceHighlight = Typeface.BOLD;

        /**
         * Body and term as given to setText(String, String); the layout pass reads them but never
         * changes them.
         */
        private String mFullText;
        private String mTargetString;
        /**
         * Case-insensitive pattern that matches the literal term only where it starts at a word
         * boundary.
         */
        private Pattern mPattern;

        public TextViewSnippet(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextViewSnippet(Context context) {
            super(context);
        }

        public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The lowercased copies are used only for their lengths; substrings and measuring use
            // the original strings.
            String fullText = mFullText != null ? mFullText.toLowerCase() : "";
            String targetString = mTargetString != null ? mTargetString.toLowerCase() : "";

            float spaceToTake = 0;
            int searchstrlen = targetString.length();
            int bodylen = fullText.length();
            int start = 0;

            // mPattern is only set by setText(String, String); until then the plain layout is kept.
            if (mPattern == null) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            // The start of the first match anchors the window; with no match it stays 0.
            final Matcher matcher = mPattern.matcher(mFullText);
            if (matcher.find(start)) {
                start = matcher.start();
            }

            final TextPaint paint = getPaint();
            final float keywordLength = paint.measureText(mTargetString);
            final float width = getWidth();
            String snippet = null;
            // If the term alone is wider than the view, the snippet is just the matched span, with
            // no ellipses.
            if (keywordLength > width) {
                // the keyword is fatter than what can be allowed in this view, anyway.
                snippet = mFullText.substring(start, start + searchstrlen);
            } else {
                final float ellipsisWidth = paint.measureText(sEllipsis);
                // Width left for text after reserving one ellipsis on each side.
                spaceToTake = width - 2 * ellipsisWidth;
                int dynstart = -1;
                int dynend = -1;
                int ellipsis = -1;
                // Each pass widens the window by one character on each side, clamped to the body.
                // For body "see you at home" and term "you", the match is at 4 with length 3, so
                // the passes try 4-7, 3-8, 2-9 and so on. The last window that fits spaceToTake is
                // kept.
                while (true) {
                    ellipsis++;
                    int newstart = Math.max(0, start - ellipsis);
                    int newend = Math.min(bodylen, start + searchstrlen + ellipsis);
                    // When both ends are clamped and no longer move, the whole body already fits,
                    // so growing stops.
                    if (newstart == dynstart && newend == dynend) {
                        break;
                    } else {
                        dynstart = newstart;
                        dynend = newend;
                    }
                    String dynSnippet = mFullText.substring(dynstart,
                            dynend);

                    if (paint.measureText(dynSnippet) > spaceToTake) {
                        break;
                    }
                    // An ellipsis is added only on a side where the window stops short of the
                    // body's start or end.
                    snippet = String.format("%s%s%s",
                            dynstart == 0 ? ""
                                    : sEllipsis,
                            dynSnippet,
                            dynend == bodylen ? ""
                                    : sEllipsis);
                }
            }

            // Null when even the bare match is wider than spaceToTake; the view then keeps its
            // current text.
            if (snippet != null) {
                SpannableString spannable = new SpannableString(snippet);
                final Matcher m = mPattern.matcher(snippet);
                int lastEnd = 0;
                // Every match in the snippet gets a bold span, searching on from the end of the
                // previous one.
                while (m.find(lastEnd)) {
                    spannable.setSpan(new StyleSpan(sTypefaceHighlight), m.start(), m.end(), 0);
                    lastEnd = m.end();
                }
                // This is TextView's own setText(CharSequence), so the stored body, term and
                // pattern stay as they are.
                setText(spannable);
            }
            // The base layout runs after the text is replaced, so it lays out the snippet.
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Set the full text and keyword to be searched for inside of it.
         * The implementation will result in this view to display a small portion of
         * <code>fullText</code>, with all of the (case-insensitive) instances of
         * <code>target</code> highlighted.
         * 
         * @param fullText
         *            The full text to be searched for inside of.
         * @param target
         *            The keyword to be searched for, in a case-insensitive manner.
         */
        public void setText(final String fullText, final String target) {
            // Pattern.quote makes regex characters in the term match literally, and the leading \b
            // requires a word boundary before the match.
            mPattern = Pattern.compile("\\b" + Pattern.quote(target), Pattern.CASE_INSENSITIVE);
            mFullText = fullText;
            mTargetString = target;
            // A layout is requested because the snippet is built in onLayout, which needs the view
            // width.
            requestLayout();
        }
    }
}
