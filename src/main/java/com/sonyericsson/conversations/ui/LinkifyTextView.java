package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ui.util.SmileyParser;
import com.velnenor.conversations.util.ConversationsLinkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A TextView that applies the appropriate "Linkyfy:ing" asynchronously to the text.
 * This is done to avoid any heavy rendering processes on the GUI thread.
 * </p><p>
 * The linkyfication involves:
 * <li>Find all phone numbers in the text.</li>
 * <li>Detect all URLs to websites.</li>
 * </p>
 */
public class LinkifyTextView extends TextView {

    /**
     * Linkify:ing task that runs in the background.
     */
    private LinkifyTask mLinkifyTask;

    /**
     * Pointer to clickableUri that is specific for a link.
     */
    private Uri mClickableUri;

    /**
     * Boolean indicating if the highlight pattern is dirty.
     */
    private boolean mHighLightPatternIsDirty = false;

    /**
     * Pattern to which parts will be highlighted.
     */
    private Pattern mHighlightPattern;

    /**
     * See corresponding constructors in {@link TextView}.
     */
    public LinkifyTextView(Context context) {
        super(context);
    }

    /**
     * See corresponding constructors in {@link TextView}.
     */
    public LinkifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * See corresponding constructors in {@link TextView}.
     */
    public LinkifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Interface that walks hand in hand with the {@link LinkHandler} class.
     */
    public interface LinkifyTextViewListener {

        /**
         * Set on and off the highlight for a highlighted search word.
         * @param pattern what text will be highlighted, can be null to remove highlight.
         */
        void setHighlightPattern(Pattern pattern);

        /**
         * Called when a link is clicked on.
         * @param sender The LinkifyTextView that is clicked
         * @param uri The Uri that is the key to a link.
         */
        void onLinkClicked(TextView sender, Uri uri);
    }

    /**
     * A change between null and non-null, or to a different pattern, marks the view dirty so that
     * the next linkify redraws even when the text is the same.
     */
    synchronized public void setHighlightPattern(final Pattern pattern) {
        if (mHighlightPattern == null && pattern == null) {
            return;
        }

        // Pattern does not override equals, so two separately compiled but identical patterns
        // still count as a change.
        if (mHighlightPattern == null && pattern != null
                || mHighlightPattern != null && !mHighlightPattern.equals(pattern)) {

            mHighLightPatternIsDirty = true;
            mHighlightPattern = pattern;
        }
    }

    /**
     * Sets the text (the text message body) to this TextView and starts
     * linkifying it in the background.
     * This method can ONLY BE CALLED ON THE UI THREAD, since it calls setText.
     * @param text This text message.
     * @param linkifyTextViewListener A listener to perform actions when a link
     * is detected to be clicked in one of the messages in the list
     */
    synchronized public final void linkify(String text, LinkifyTextViewListener linkifyTextViewListener) {
        /*
         * Insert a space between Latin letters and Chinese characters.
         */
        text = text
                .replaceAll("(?<=[A-Za-z])(?=[\u4e00-\u9fa5])|(?<=[\u4e00-\u9fa5])(?=[A-Za-z])", " ");
        // Cleared so that a reused view does not report a link from its earlier message.
        setClickableUri(null);
        // If the same text is tried to be set again and the highlight
        // pattern is unchanged, do not try again.
        if (mHighLightPatternIsDirty || !getText().toString().equals(text)) {
            mHighLightPatternIsDirty = false;
            final SpannableStringBuilder spannableStringBuilderWithHighlights;
            int highlightingColor = UiConfig.getAccentColor(getContext());
            int textColor = UiConfig.getSearchTextColor();
            spannableStringBuilderWithHighlights = new SpannableStringBuilder();
            spannableStringBuilderWithHighlights.append(
                            SmileyParser.sInstance.addSmileySpans(text));
            if (mHighlightPattern != null) {
                Matcher m = mHighlightPattern.matcher(spannableStringBuilderWithHighlights
                        .toString());
                // Every match gets three spans (foreground colour, background colour and bold)
                // over the same range. An empty match adds zero-width spans.
                while (m.find()) {
                    spannableStringBuilderWithHighlights.setSpan(
                            new ForegroundColorSpan(textColor), m.start(), m.end(), 0);
                    spannableStringBuilderWithHighlights.setSpan(
                            new BackgroundColorSpan(highlightingColor), m.start(), m.end(), 0);
                    spannableStringBuilderWithHighlights.setSpan(
                            new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
                }
            }

            if (!getText().equals(spannableStringBuilderWithHighlights)) {
                setText(spannableStringBuilderWithHighlights);
            }

            // A task still running for earlier text is cancelled, so its result is not drawn over
            // the new text.
            if (mLinkifyTask != null) {
                mLinkifyTask.cancel(true);
            }

            mLinkifyTask = new LinkifyTask(spannableStringBuilderWithHighlights,
                    linkifyTextViewListener);
            // Linkify runs off the UI thread; the text with highlights set above is shown until
            // the task finishes.
            mLinkifyTask.execute();
        }
    }

    public Uri getClickableUri() {
        return mClickableUri;
    }

    public void setClickableUri(Uri uri) {
        mClickableUri = uri;
    }

    /**
     * The task that runs in the background to perform the linkify operation.
     * This means that Linkify:ing will not happen on the UI thread.
     * onPostExecute is called on the UI thread when the {@code doInBackground} is done,
     * from which the TextView is set to the finished result.
     */
    final class LinkifyTask extends AsyncTask<Void, Void, SpannableString> {

        private CharSequence mBodyText;
        private LinkifyTextViewListener mLinkifyTextViewListener;

        LinkifyTask(CharSequence bodyText, LinkifyTextViewListener linkifyTextViewListener){
            mBodyText = bodyText;
            mLinkifyTextViewListener = linkifyTextViewListener;
        }

        /**
         * Setup a new SpannableString().
         */
        @Override
        protected SpannableString doInBackground(Void... arg0) {
            // Works on a copy, so the builder already displayed is not changed from the background
            // thread.
            final SpannableString spannableString = new SpannableString(mBodyText);
            if (MmsConfig.getConversationsLinkifyEnabled()) {
                ConversationsLinkify.addLinks(spannableString);
            } else {
                try {
                    // Any AndroidRuntimeException is swallowed and the text is returned without
                    // links.
                    Linkify.addLinks(spannableString, Linkify.ALL);
                } catch (AndroidRuntimeException exception) {
                  //Linkifying failed
                }
            }
            return spannableString;
        }

        @Override
        protected void onPostExecute(SpannableString spannableString) {
            // Runs on the UI thread, and only if the task was not cancelled, so a newer linkify
            // call is never overwritten.
            setText(spannableString);

            URLSpan[] urlSpans = getUrls();
            // LinkHandler is installed only once links exist, and is not replaced when it is
            // already present.
            if (urlSpans != null && urlSpans.length > 0 &&
                     !(getMovementMethod() instanceof LinkHandler)) {
                setMovementMethod(new LinkHandler(getContext(), mLinkifyTextViewListener));
            }
        }
    }
}
