package com.android.ex.chips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Adapter of the recipient dropdown. Subclasses give its filter, which queries the contacts and
 * publishes the matches through {@link #updateEntries(List)}, and look up the contacts of chips
 * through {@link #getMatchingRecipients(ArrayList, RecipientMatchCallback)}.
 */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    /**
     * Receives the entries found for a list of addresses.
     */
    public interface RecipientMatchCallback {
        /**
         * @param results the entry found for each address, by address; addresses without a
         *            match are absent
         */
        void matchesFound(Map<String, RecipientEntry> results);
    }

    protected final Context mContext;
    /**
     * Fetches the photos shown on chips; null shows chips without photos.
     */
    protected PhotoManager mPhotoManager;
    /**
     * Entries kept while a query is in progress; the filter clears them.
     */
    protected List<RecipientEntry> mTempEntries;
    /**
     * The text whose matches are shown.
     */
    protected CharSequence mCurrentConstraint;
    DropdownChipLayouter mDropdownChipLayouter;
    private final int mPreferredMaxResultCount;
    /**
     * Empty until the first update, so the dropdown shows no rows before the filter publishes.
     */
    private List<RecipientEntry> mEntries = Collections.emptyList();

    /**
     * @param preferredMaxResultCount the most entries shown
     * @param queryMode the kind of destination the subclass queries (1: phone numbers)
     */
    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mPreferredMaxResultCount = preferredMaxResultCount;
    }

    /**
     * Looks up the entries of the given addresses and hands them to the callback, on the
     * calling thread.
     */
    public abstract void getMatchingRecipients(ArrayList<String> addresses,
            RecipientMatchCallback callback);

    /**
     * Shows the given entries in the dropdown.
     */
    protected void updateEntries(List<RecipientEntry> entries) {
        // A count of 0 shows no entries. The shorter list is a view over the given list, so the
        // caller must not change that list afterwards.
        mEntries = entries.size() > mPreferredMaxResultCount
                ? entries.subList(0, mPreferredMaxResultCount) : entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String constraint = mCurrentConstraint == null ? null : mCurrentConstraint.toString();
        // The layouter must be set before rows are drawn. RecipientEditTextView hands it over in
        // setAdapter and setDropdownChipLayouter, whichever is called later.
        return mDropdownChipLayouter.bindView(convertView, parent, getItem(position),
                DropdownChipLayouter.AdapterType.BASE_RECIPIENT, constraint, null);
    }
}
