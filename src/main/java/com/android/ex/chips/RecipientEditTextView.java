/*
 * Keeps each recipient as a RecipientChip span over its destination text and a separator, drawn as
 * a bitmap, while the text after the last chip is what the user is still typing. Typed text
 * becomes chips when a separator is typed (ChipWatcher), on enter, or on performValidation; a
 * dropdown click turns the typed query into the picked entry's chip. Chips without a contact start
 * a RecipientReplacementTask, which asks the adapter for matches and swaps those chips for the
 * contacts' entries. mChangingText is set around every edit the view makes itself so ChipWatcher
 * skips it, and each add or removal ends in notifyRecipientsUpdated.
 */
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.ReplacementDrawableSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A recipient field that turns typed addresses and picked contacts into chips. A typed address
 * becomes a chip on a separator (comma, semicolon, new line), on enter and when the field loses
 * focus; a chip is removed by deleting it or from the delete button of the popup a tap on it
 * shows.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    /**
     * Told whenever chips are added or removed.
     */
    public interface RecipientsCallback {
        /**
         * Receives the entries of all chips in the order they stand in the field, built anew on
         * each call.
         */
        void onRecipientsUpdated(List<RecipientEntry> recipientList);
    }

    /**
     * Ends each chip's text, and the chip span covers it too, so deleting any character of it
     * removes the whole chip.
     */
    private static final String SEPARATOR = ", ";
    /**
     * Background of chips whose entry has mIsValid false; valid chips use
     * mUnselectedChipBackgroundColor.
     */
    private static final int INVALID_CHIP_COLOR = 0xffc62828;

    /**
     * The task that looks up the contacts of chips typed or added as plain addresses.
     */
    public RecipientReplacementTask mRecipientReplacementTask;
    private RecipientsCallback mRecipientsCallback;
    private DropdownChipLayouter mDropdownChipLayouter;
    /**
     * Given to the layouter for the popup's delete button; DeleteClickListener acts only while its
     * current drawable is non-null.
     */
    private final StateListDrawable mDeleteDrawable = new StateListDrawable();
    /**
     * Zero or less means createChipDrawable uses the line height.
     */
    private int mChipHeight;
    private int mUnselectedChipBackgroundColor = Color.DKGRAY;
    /**
     * Set while the view changes its own text, so the watcher leaves those changes alone.
     */
    private boolean mChangingText;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An empty state set matches every state, so this one icon serves for any state of the
        // button.
        mDeleteDrawable.addState(new int[0],
                context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
        // Registered here so it sees every edit; edits the view makes itself are skipped through
        // mChangingText.
        addTextChangedListener(new ChipWatcher());
        // Set on super, because replaceText below inserts nothing, so this listener is what puts a
        // picked entry into the field.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientEntry entry = (RecipientEntry) getAdapter().getItem(position);
                Editable text = getText();
                replaceWithChip(lastChipEnd(), text.length(), entry);
                notifyRecipientsUpdated();
            }
        });
    }

    public void setRecipientsCallback(RecipientsCallback callback) {
        mRecipientsCallback = callback;
    }

    /**
     * Either order of this and setAdapter works, because each copies the layouter to the recipient
     * adapter.
     */
    public void setDropdownChipLayouter(DropdownChipLayouter layouter) {
        mDropdownChipLayouter = layouter;
        BaseRecipientAdapter adapter = getRecipientAdapter();
        if (adapter != null) {
            adapter.mDropdownChipLayouter = layouter;
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseRecipientAdapter) {
            ((BaseRecipientAdapter) adapter).mDropdownChipLayouter = mDropdownChipLayouter;
        }
    }

    public void setChipHeight(int height) {
        mChipHeight = height;
    }

    public void setUnselectedChipBackgroundColor(int color) {
        mUnselectedChipBackgroundColor = color;
    }

    /**
     * @return the entries of the chips, in the order they stand in the field
     */
    public List<RecipientEntry> getSelectedRecipients() {
        // getSortedChips orders chips by span start, so the list follows the field from left to
        // right.
        RecipientChip[] chips = getSortedChips();
        List<RecipientEntry> entries = new ArrayList<>(chips.length);
        for (RecipientChip chip : chips) {
            entries.add(chip.mEntry);
        }
        return entries;
    }

    /**
     * @return whether the field's validator, if any, accepts the address
     */
    public boolean isValid(String address) {
        Validator validator = getValidator();
        // With no validator every address is accepted.
        return validator == null || validator.isValid(address);
    }

    /**
     * @return the text of a chip for the entry: its destination and a separator, drawn as one
     *         chip
     */
    public CharSequence createChip(RecipientEntry entry) {
        SpannableString chip = new SpannableString(entry.mDestination + SEPARATOR);
        chip.setSpan(new RecipientChip(createChipDrawable(entry), entry), 0, chip.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }

    /**
     * Adds a chip for the entry after the last chip, ahead of any text still being typed.
     */
    public void appendRecipientEntry(RecipientEntry entry) {
        // Inserts at the end of the last chip (start equals end), so text still being typed stays
        // after the new chip.
        int end = lastChipEnd();
        replaceWithChip(end, end, entry);
        notifyRecipientsUpdated();
    }

    /**
     * The typed text becomes chips through the chip watcher; the dropdown's text is put in on
     * item click.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

    /**
     * Called when the field loses focus: the typed text becomes chips. Validation is done then;
     * the chips themselves are not revalidated.
     */
    @Override
    public void performValidation() {
        // Runs the same commit as a typed separator does.
        commitTypedText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter commits only when no dropdown row is highlighted; with a highlighted row, or
        // nothing typed, super handles the key.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                && (!isPopupShowing() || getListSelection() == ListView.INVALID_POSITION)
                && commitTypedText()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mDropdownChipLayouter != null) {
            // The text offset under the touch; a chip is hit when it lies between the span start,
            // inclusive, and end, exclusive.
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (RecipientChip chip : getSortedChips()) {
                if (offset >= getText().getSpanStart(chip) && offset < getText().getSpanEnd(chip)) {
                    showChipPopup(chip);
                    // Returning true keeps super from handling the touch that opened the popup.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private void showChipPopup(final RecipientChip chip) {
        // A one-row popup anchored to the field, showing the tapped chip's entry with the delete
        // button.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return chip.mEntry;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return mDropdownChipLayouter.bindView(convertView, parent, chip.mEntry,
                        DropdownChipLayouter.AdapterType.SINGLE_RECIPIENT, null, mDeleteDrawable);
            }
        });
        // Replaced on each popup, so the shared layouter's delete button always removes the chip
        // of the latest popup.
        mDropdownChipLayouter.mDeleteListener = new DropdownChipLayouter.ChipDeleteListener() {
            @Override
            public void onChipDelete() {
                // Dismissed first, then the chip's text is deleted and the callback told.
                popup.dismiss();
                removeChip(chip);
            }
        };
        popup.show();
    }

    private void removeChip(RecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        // A negative start means the chip is no longer in the text, so there is nothing to remove.
        if (start < 0) {
            return;
        }
        int end = text.getSpanEnd(chip);
        // Guarded so ChipWatcher neither collects this chip again nor treats the deletion as
        // typing.
        mChangingText = true;
        text.removeSpan(chip);
        text.delete(start, end);
        mChangingText = false;
        notifyRecipientsUpdated();
    }

    /**
     * Turns the text typed after the last chip into chips, one per separated address. Addresses
     * the validator rejects are replaced by its fixed text.
     *
     * @return whether there was typed text
     */
    private boolean commitTypedText() {
        Editable text = getText();
        int start = lastChipEnd();
        String typed = text.subSequence(start, text.length()).toString();
        // Whitespace-only text is left as it is and false is returned, so enter falls through to
        // super.
        if (TextUtils.getTrimmedLength(typed) == 0) {
            return false;
        }
        mChangingText = true;
        // The typed text is removed and rebuilt piece by piece from the start offset.
        text.delete(start, text.length());
        int position = start;
        List<RecipientEntry> added = new ArrayList<>();
        for (String address : typed.split("[,;\n]")) {
            address = address.trim();
            if (address.isEmpty()) {
                continue;
            }
            CharSequence replacement;
            if (isValid(address)) {
                // A typed entry has no contact; it is drawn as valid only if it reads as a phone
                // number or an email address.
                RecipientEntry entry = RecipientEntry.constructFakeEntry(address,
                        ChipsSupportUtil.isPhoneNumber(address)
                        || ChipsSupportUtil.isEmailAddress(address));
                replacement = createChip(entry);
                added.add(entry);
            } else {
                // isValid returns false only when a validator exists, so getValidator is non-null
                // here; its fixed text goes in as plain text, not a chip.
                replacement = getValidator().fixText(address);
            }
            text.insert(position, replacement);
            // Moves past what was just inserted so the next piece follows it in order.
            position += replacement.length();
        }
        mChangingText = false;
        if (!added.isEmpty()) {
            notifyRecipientsUpdated();
            if (getRecipientAdapter() != null) {
                // A pending lookup is cancelled; the new task collects every chip without a
                // contact, including earlier ones.
                if (mRecipientReplacementTask != null) {
                    mRecipientReplacementTask.cancel(true);
                }
                mRecipientReplacementTask = new RecipientReplacementTask();
                mRecipientReplacementTask.execute();
            }
        }
        return true;
    }

    private void replaceWithChip(int start, int end, RecipientEntry entry) {
        mChangingText = true;
        // Guarded so the watcher does not treat the chip text as typing or as a deleted chip.
        getText().replace(start, end, createChip(entry));
        mChangingText = false;
        // Photo is requested after the chip exists, so the callback can find and redraw it.
        fetchPhoto(entry);
    }

    private void fetchPhoto(final RecipientEntry entry) {
        BaseRecipientAdapter adapter = getRecipientAdapter();
        // Nothing to fetch when the entry already has photo bytes or when no recipient adapter or
        // photo manager is set.
        if (entry.getPhotoBytes() != null || adapter == null || adapter.mPhotoManager == null) {
            return;
        }
        adapter.mPhotoManager.populatePhotoBytesAsync(entry,
                new PhotoManager.PhotoManagerCallback() {
                    @Override
                    public void onPhotoBytesAsynchronouslyPopulated() {
                        // Redraws the chip of the entry, if it is still there.
                        for (RecipientChip chip : getSortedChips()) {
                            // Matched by identity, so a chip since swapped for another entry
                            // object is not redrawn.
                            if (chip.mEntry == entry) {
                                redrawChip(chip);
                            }
                        }
                    }
                });
    }

    private void redrawChip(RecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // The span is replaced rather than its drawable changed, so the new drawable built with
        // the photo is used for the same range.
        text.removeSpan(chip);
        text.setSpan(new RecipientChip(createChipDrawable(chip.mEntry), chip.mEntry), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private Drawable createChipDrawable(RecipientEntry entry) {
        TextPaint paint = new TextPaint(getPaint());
        // Chip height is the set height or, when unset, the line height; padding is a third of it,
        // e.g. 48 gives 16.
        int height = mChipHeight > 0 ? mChipHeight : getLineHeight();
        int padding = height / 3;
        byte[] photo = entry.getPhotoBytes();
        Bitmap icon = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // decodeByteArray gives null for bytes it cannot decode, and then the chip has no icon and
        // no icon width.
        int iconWidth = icon == null ? 0 : height;
        CharSequence label = TextUtils.isEmpty(entry.mDisplayName)
                ? entry.mDestination : entry.mDisplayName;
        // Room left for the label; when the field has no width yet this is not positive and the
        // label is not ellipsized.
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - iconWidth
                - 3 * padding;
        if (available > 0) {
            label = TextUtils.ellipsize(label, paint, available, TextUtils.TruncateAt.END);
        }
        // Icon, padding on each side of the label, and label width: with height 48, a photo and a
        // 100 px label this is 48 + 32 + 100 = 180, and the bitmap below is 196 wide.
        int chipWidth = iconWidth + 2 * padding
                + (int) Math.ceil(paint.measureText(label, 0, label.length()));

        // The bitmap is one padding wider than the chip, which keeps chips apart.
        Bitmap bitmap = Bitmap.createBitmap(chipWidth + padding, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(entry.mIsValid ? mUnselectedChipBackgroundColor : INVALID_CHIP_COLOR);
        // Corner radius of half the height gives round ends.
        canvas.drawRoundRect(new RectF(0, 0, chipWidth, height), height / 2f, height / 2f,
                background);
        if (icon != null) {
            // The photo is scaled into a square as tall as the chip at its left edge.
            canvas.drawBitmap(icon, null, new Rect(0, 0, height, height), null);
        }
        paint.setColor(Color.WHITE);
        // ascent is negative, so this places the text's middle at the chip's middle.
        float baseline = (height - paint.descent() - paint.ascent()) / 2;
        canvas.drawText(label, 0, label.length(), iconWidth + padding, baseline, paint);

        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Bounds cover the whole bitmap, gap included, and give the width the span takes in the
        // line.
        drawable.setBounds(0, 0, bitmap.getWidth(), height);
        return drawable;
    }

    private RecipientChip[] getSortedChips() {
        final Editable text = getText();
        // getSpans does not promise text order, hence the sort by span start.
        RecipientChip[] chips = text.getSpans(0, text.length(), RecipientChip.class);
        Arrays.sort(chips, new Comparator<RecipientChip>() {
            @Override
            public int compare(RecipientChip lhs, RecipientChip rhs) {
                return Integer.compare(text.getSpanStart(lhs), text.getSpanStart(rhs));
            }
        });
        return chips;
    }

    private int lastChipEnd() {
        RecipientChip[] chips = getSortedChips();
        // Zero when there are no chips; typed text always begins at this offset.
        return chips.length == 0 ? 0 : getText().getSpanEnd(chips[chips.length - 1]);
    }

    private BaseRecipientAdapter getRecipientAdapter() {
        ListAdapter adapter = getAdapter();
        // Any other adapter gives null, which turns off photos and contact lookups.
        return adapter instanceof BaseRecipientAdapter ? (BaseRecipientAdapter) adapter : null;
    }

    private void notifyRecipientsUpdated() {
        if (mRecipientsCallback != null) {
            mRecipientsCallback.onRecipientsUpdated(getSelectedRecipients());
        }
    }

    /**
     * A chip: the span over an entry's text, drawn as the chip drawable.
     */
    private static final class RecipientChip extends ReplacementDrawableSpan {
        /**
         * The entry the chip was made from; getSelectedRecipients and the lookup task read it.
         */
        final RecipientEntry mEntry;

        RecipientChip(Drawable drawable, RecipientEntry entry) {
            super(drawable);
            mEntry = entry;
        }
    }

    /**
     * Makes a chip from typed text on a separator, and removes a chip whole when part of its
     * text is deleted.
     */
    private final class ChipWatcher implements TextWatcher {
        /**
         * Chips overlapping an edited range, collected before the change, since afterwards their
         * overlap can no longer be found.
         */
        private final List<RecipientChip> mHitChips = new ArrayList<>();
        private boolean mSeparatorTyped;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // count is positive only when existing characters are deleted or replaced.
            if (!mChangingText && count > 0) {
                mHitChips.addAll(Arrays.asList(
                        getText().getSpans(start, start + count, RecipientChip.class)));
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mChangingText) {
                String inserted = s.subSequence(start, start + count).toString();
                // Any separator in the inserted text counts, so pasting "a, b" commits both
                // addresses.
                mSeparatorTyped = inserted.contains(",") || inserted.contains(";")
                        || inserted.contains("\n");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mChangingText) {
                return;
            }
            if (!mHitChips.isEmpty()) {
                mChangingText = true;
                for (RecipientChip chip : mHitChips) {
                    int start = s.getSpanStart(chip);
                    // A chip whose whole text was deleted is already gone, with a negative start;
                    // otherwise its remaining text is deleted with it.
                    if (start >= 0) {
                        int end = s.getSpanEnd(chip);
                        s.removeSpan(chip);
                        s.delete(start, end);
                    }
                }
                mHitChips.clear();
                mChangingText = false;
                notifyRecipientsUpdated();
            }
            if (mSeparatorTyped) {
                mSeparatorTyped = false;
                // Committed after any chip removal, so lastChipEnd already reflects the removed
                // chips.
                commitTypedText();
            }
        }
    }

    /**
     * Looks up the contacts of the chips that belong to no contact, and redraws those found as
     * the contact's entry. Tells the recipients callback when done.
     */
    public final class RecipientReplacementTask
            extends AsyncTask<Void, Void, Map<String, RecipientEntry>> {
        /**
         * Filled at construction, so only chips present then are looked up.
         */
        private final ArrayList<String> mAddresses = new ArrayList<>();
        /**
         * Captured at construction, on the thread that creates the task.
         */
        private final BaseRecipientAdapter mAdapter = getRecipientAdapter();

        public RecipientReplacementTask() {
            for (RecipientEntry entry : getSelectedRecipients()) {
                // Only chips with no contact, such as typed addresses, are looked up.
                if (entry.mContactId < 0) {
                    mAddresses.add(entry.mDestination);
                }
            }
        }

        @Override
        protected Map<String, RecipientEntry> doInBackground(Void... params) {
            final Map<String, RecipientEntry> matches = new HashMap<>();
            if (mAdapter != null && !mAddresses.isEmpty()) {
                // getMatchingRecipients calls back on the calling thread, so matches is filled
                // before it is returned.
                mAdapter.getMatchingRecipients(mAddresses,
                        new BaseRecipientAdapter.RecipientMatchCallback() {
                            @Override
                            public void matchesFound(Map<String, RecipientEntry> results) {
                                matches.putAll(results);
                            }
                        });
            }
            return matches;
        }

        @Override
        protected void onPostExecute(Map<String, RecipientEntry> matches) {
            // Runs on the UI thread, so the text can be edited here.
            Editable text = getText();
            for (RecipientChip chip : getSortedChips()) {
                // Chips already tied to a contact, including those swapped in by an earlier task,
                // are skipped.
                RecipientEntry match = chip.mEntry.mContactId < 0
                        ? matches.get(matchKey(chip.mEntry.mDestination)) : null;
                if (match != null) {
                    int start = text.getSpanStart(chip);
                    int end = text.getSpanEnd(chip);
                    text.removeSpan(chip);
                    // replaceWithChip also requests the photo of the matched entry.
                    replaceWithChip(start, end, match);
                }
            }
            // The callback is told even when no chip was replaced.
            notifyRecipientsUpdated();
        }

        /**
         * The key of an address in the matches: its lower case address part.
         */
        private String matchKey(String address) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address.toLowerCase(Locale.getDefault()));
            return tokens.length > 0 ? tokens[0].getAddress() : address;
        }
    }
}
