/*
 * Lays out the rows of the recipient autocomplete dropdown for two adapter types. For base
 * recipient rows, bindView builds a case-insensitive pattern from the typed filter.
 * themeHighlightMatchingText then marks the first match in both the name and the destination, and
 * the styled text goes into the row's RecipientDropdownItemData. After that, the method picks the
 * name text and decides which badge and text views show. For single recipient chips, it binds the
 * name, the destination, an optional delete button and a badge image, using the layouter's own
 * Glide request manager.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ex.chips.DropdownChipLayouter;
import com.android.ex.chips.RecipientEntry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.model.RecipientDropdownItemData;
import com.sonyericsson.conversations.ui.ConversationContactBadge;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.util.RecipientEntryUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A customized dropdown layouter which handles both base recipient list entries and single
 * recipient chips.
 */
public final class RecipientEditorDropdownLayouter extends DropdownChipLayouter {

    /**
     * Glide request manager tied to the constructing context; only the single-recipient branch
     * uses it, while base rows load their badge through the item view's own request manager.
     */
    private final RequestManager mRequestManager;
    /**
     * Last compiled highlight pattern; null until the first base-recipient row is bound, and
     * replaced whenever its pattern text differs from the incoming filter.
     */
    private Pattern mFilterPattern;
    /**
     * Highlight background for entries flagged as IM contacts; mAccentColor is used for every
     * other entry.
     */
    private int mJoynYellowColor;
    private int mAccentColor;

    /**
     * Both highlight colors are resolved once here, and every later bind reuses the stored values.
     */
    public RecipientEditorDropdownLayouter(Context context) {
        super(context);
        mJoynYellowColor = context.getColor(R.color.conversation_joyn_yellow);
        mAccentColor = UiConfig.getAccentColor(context);
        mRequestManager = Glide.with(context);
    }

    /**
     * Inflating or reusing the view is left to the parent's reuseOrInflateView; an adapter type
     * other than the two handled below gets the view back with nothing bound.
     */
    @Override
    public View bindView(View convertView, ViewGroup parent, RecipientEntry recipientEntry,
            AdapterType type, String filter, StateListDrawable deleteDrawable) {

        String displayName = recipientEntry.mDisplayName;
        String destination = recipientEntry.mDestination;
        boolean isImContact = recipientEntry.mIsImContact;

        // Pass this off to the parent class to inflate a view if necessary.
        View view = reuseOrInflateView(convertView, parent, type);

        if (type == AdapterType.BASE_RECIPIENT) {
            if (mFilterPattern == null || !TextUtils.equals(mFilterPattern.pattern(), filter)) {
                // The query anchors a match at the text start or a word boundary, and each
                // punctuation character of the filter gets a backslash so it matches literally;
                // for filter "a.b" the query is (^|\b)a\.b. A null filter leaves only the anchor,
                // which matches an empty span at index 0, so nothing visible is highlighted.
                String query = (filter == null) ? "(^|\\b)" :
                        "(^|\\b)" + filter.replaceAll("\\p{Punct}", "\\\\$0");
                mFilterPattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
            }

            // The same color is applied to both the name match and the destination match.
            int color = isImContact ? mJoynYellowColor : mAccentColor;

            // Index 0 is the styled name and index 1 the styled destination; either is null when
            // its source string is null or empty.
            CharSequence[] text = {
                themeHighlightMatchingText(
                        displayName, mFilterPattern, color),
                themeHighlightMatchingText(
                        destination, mFilterPattern, color)
            };
            // Base-recipient rows must be RecipientDropdownItemView instances, otherwise this cast
            // throws ClassCastException.
            RecipientDropdownItemView recipientDropdownItemView = (RecipientDropdownItemView) view;
            RecipientDropdownItemData itemData = recipientDropdownItemView.mDropdownItemData;
            itemData.mRecipientEntry = recipientEntry;
            itemData.mStyledName = text[0];
            itemData.mStyledDestination = text[1];

            // The entry is read back from the item data just filled in, so it is the same object
            // as recipientEntry.
            RecipientEntry entry = itemData.mRecipientEntry;
            String destinationText = String.valueOf(itemData.getDestination());
            // The label comes from the platform's phone type and custom label, and it is set even
            // on rows that hide this view further down.
            String typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    recipientDropdownItemView.getResources(),
                    entry.mDestinationType,
                    entry.mDestinationLabel).toString();
            recipientDropdownItemView.mContactDetailTypeTextView.setText(typeLabel);

            CharSequence name;
            // Precedence: highlighted name, then the send-to-destination text for the special
            // contact id, then the plain display name, then the raw destination. mStyledName is
            // null only when the display name is null or empty, so the later branches apply only
            // to such entries.
            if (itemData.mStyledName != null) {
                name = itemData.mStyledName;
            } else if (entry.mContactId == -1001L) {
                // Entry offering to send directly to the typed destination.
                name = ConversationsApp.getAppContext().getString(
                        R.string.recipient_dropdown_send_to_destination_text, entry.mDestination);
            } else if (!TextUtils.isEmpty(entry.mDisplayName)) {
                name = entry.mDisplayName;
            } else {
                name = entry.mDestination;
            }
            TextView nameView = recipientDropdownItemView.mContactNameTextView;
            // Both display name and destination may be null, so an empty string is set instead of
            // null.
            nameView.setText(name == null ? "" : name);
            recipientDropdownItemView.mContactDetailsTextView.setText(itemData.getDestination());

            // The participant built from the destination text drives the badge image in both
            // badge-showing branches.
            Participant participant = new Participant(destinationText);
            // Send-to-destination entries without a display name show the badge with the
            // shortened-number flag set and the name line only; the destination and type label are
            // hidden.
            if (RecipientEntryUtil.isSendToDestinationContact(entry)
                    && entry.mDisplayName == null) {
                recipientDropdownItemView.mContactBadge.showRecipientDropdownContactImage(
                        recipientDropdownItemView.mRequestManager, participant, true);
                recipientDropdownItemView.mContactBadge.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactNameTextView.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactDetailsTextView.setVisibility(View.GONE);
                recipientDropdownItemView.mContactDetailTypeTextView.setVisibility(View.GONE);
            } else if (entry.mIsFirstLevel) {
                recipientDropdownItemView.mContactBadge.showRecipientDropdownContactImage(
                        recipientDropdownItemView.mRequestManager, participant, false);
                recipientDropdownItemView.mContactBadge.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactNameTextView.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactDetailsTextView.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactDetailTypeTextView.setVisibility(View.VISIBLE);
            } else {
                // Further destinations of a contact only show their details.
                recipientDropdownItemView.mContactBadge.setVisibility(View.INVISIBLE);
                // The badge is made INVISIBLE rather than GONE, so it keeps its space while the
                // name is removed and only the details lines show.
                recipientDropdownItemView.mContactNameTextView.setVisibility(View.GONE);
                recipientDropdownItemView.mContactDetailsTextView.setVisibility(View.VISIBLE);
                recipientDropdownItemView.mContactDetailTypeTextView.setVisibility(View.VISIBLE);
            }
        } else if (type == AdapterType.SINGLE_RECIPIENT) {
            // A new ViewHolder is built on every bind; it is not stored on the view.
            ViewHolder viewHolder = new ViewHolder(view);

            // Bind the name to the view.
            bindTextToView(displayName, viewHolder.displayNameView);
            // Bind the destination to the view.
            bindTextToView(destination, viewHolder.destinationView);

            ImageView deleteButton = viewHolder.deleteView;
            // Layouts without a delete view skip this block. With a view but no drawable, the
            // button is hidden. A click listener is attached only when the parent has a delete
            // listener.
            if (deleteButton != null) {
                if (deleteDrawable == null) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setImageDrawable(deleteDrawable);
                    // The destination doubles as the delete button's accessibility description.
                    deleteButton.setContentDescription(destination);
                    if (mDeleteListener != null) {
                        deleteButton.setOnClickListener(
                                new DeleteClickListener(deleteDrawable));
                    }
                }
            }

            ConversationContactBadge conversationContactBadge =
                    (ConversationContactBadge) view.findViewById(R.id.contact_badge);
            Participant participant = new Participant(destination);
            // A shortened number is requested only for send-to-destination entries whose
            // participant has no resolved person name.
            boolean showShortenedNumber =
                    RecipientEntryUtil.isSendToDestinationContact(recipientEntry)
                    && participant.getPersonName() == null;
            conversationContactBadge.showRecipientDropdownContactImage(
                    mRequestManager, participant, showShortenedNumber);
        }
        return view;
    }

    @Override
    public int getItemLayoutResId(AdapterType type) {
        int res;
        // BASE_RECIPIENT uses the list item layout; every other type, SINGLE_RECIPIENT included,
        // falls to the chip layout.
        switch (type) {
            case BASE_RECIPIENT:
                res = R.layout.recipient_list_dropdown_item;
                break;
            default:
                res = R.layout.recipient_chip_dropdown_item;
                break;
        }
        return res;
    }

    /**
     * Alternate rows share the regular layouts.
     */
    @Override
    public int getAlternateItemLayoutResId(AdapterType type) {
        return getItemLayoutResId(type);
    }

    /**
     * Returns null for a null or empty source. Otherwise it returns a new spannable of the text,
     * with valid phone numbers first reformatted by AddressUtil.formatNoBidiString. Matching runs
     * on that reformatted text, so the filter must match the formatted form of a number.
     */
    private static Spannable themeHighlightMatchingText(String source, Pattern match,
            int highlightColor) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }

        SpannableStringBuilder styledResults = new SpannableStringBuilder();
        if (AddressUtil.isValidPhoneNumber(source)) {
            styledResults.append(AddressUtil.formatNoBidiString(source));
        } else {
            styledResults.append(source);
        }

        UiConfig.getSearchTextColor();
        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(highlightColor);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.WHITE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        final Matcher matcher = match.matcher(styledResults);
        // Only the first match gets the background, white text and bold; INCLUSIVE_EXCLUSIVE spans
        // grow with text inserted at their start but not at their end.
        if (matcher.find()) {
            styledResults.setSpan(backgroundColorSpan,
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            styledResults.setSpan(foregroundColorSpan,
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            styledResults.setSpan(boldSpan,
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return styledResults;
    }
}
