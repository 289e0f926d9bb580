/*
 * Backs a pickable list of contact phone numbers that can be searched by name prefix. Items added
 * while not in search mode are also kept in mContactList, which the filter uses as its source.
 * Preselected items also go into mPickedContacts. Contact ids are counted in two sets, so a
 * contact with several numbers gets the phone type appended to its rows. Taps toggle picked state
 * up to mMaxRecipients and report the total picked and the net number added in this session to the
 * listener. getPickedNumbers returns the numbers of the picked items.
 */
package com.sonyericsson.conversations.contact.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ConversationContactBadge;
import com.sonyericsson.conversations.ui.ConversationDialogFragment;
import com.sonyericsson.conversations.ui.UiConfig;
import com.velnenor.jms.contact.ImContactApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ListAdapter for joyn contact list
 */
final class JoynContactAdapter extends ArrayAdapter<JoynContactAdapter.ContactNumber> {
    /**
     * Receives the total picked count, which includes preselected items, and the net count of
     * items picked by tapping in this session.
     */
    public interface JoynContactAdapterListener {
        void onNumberOfPickedChanged(int totalNbrOfNumbers, int nbrOfNewlyAddedContacts);
    }

    /**
     * Items in the order they were picked; getPickedNumbers keeps this order. Lookups use the same
     * instances that are shown in the list.
     */
    final CopyOnWriteArrayList<ContactNumber> mPickedContacts =
            new CopyOnWriteArrayList<ContactNumber>();
    private JoynContactAdapterListener mListener;
    private final CharSequence[] mPhoneTypeLabels;
    /** All contacts added while not in search mode; used as the source for filtering */
    final CopyOnWriteArrayList<ContactNumber> mContactList =
            new CopyOnWriteArrayList<ContactNumber>();
    /** True while the shown items are the result of a search */
    boolean mSearchMode;
    /**
     * While the value stays at -1, isMaxRecipients is always true (any size is at least -1), so no
     * unpicked row can be checked until a real limit is set.
     */
    int mMaxRecipients = -1;
    /** Keeps track of the number of contacts that are added in the current session */
    int mNbrOfNewlyAddedContacts;
    /**
     * The constraint last published by the filter. getView highlights its first match in each
     * name.
     */
    CharSequence mLastSearchString;
    /**
     * Ids seen among the added items. An id seen a second time is also stored in
     * mDuplicateContactIds; for example, a contact with a mobile and a work number marks both of
     * its rows as duplicates.
     */
    private final Set<Long> mContactIds = new HashSet<Long>();
    private final Set<Long> mDuplicateContactIds = new HashSet<Long>();
    private RequestManager mRequestManager;

    /**
     * There is no equals override, so contains and remove on the lists compare by identity.
     * Callers must pass the same instances that were added.
     */
    public static final class ContactNumber {
        final String mPhoneNumber;
        final int mPhoneType;
        final long mContactId;
        final String mContactName;
        final boolean mIsPreselected;

        ContactNumber(String phoneNumber, int phoneType, long contactId, String contactName,
                boolean isPreselected) {
            mContactId = contactId;
            mPhoneNumber = phoneNumber;
            mPhoneType = phoneType;
            mContactName = contactName;
            mIsPreselected = isPreselected;
        }
    }

    /**
     * Every add path records the item's id, and outside search mode also its source and picked
     * state, before handing the item to ArrayAdapter.
     */
    @Override
    public void add(ContactNumber item) {
        addToContactIdLists(item);
        super.add(item);
    }

    @Override
    public void addAll(ContactNumber... items) {
        for (ContactNumber item : items) {
            addToContactIdLists(item);
        }
        super.addAll(items);
    }

    @Override
    public void addAll(Collection<? extends ContactNumber> collection) {
        for (ContactNumber item : collection) {
            addToContactIdLists(item);
        }
        super.addAll(collection);
    }

    @Override
    public void clear() {
        // Only the id sets are reset here; mContactList and mPickedContacts are left as they are.
        // The filter relies on this when it republishes items.
        reloadContactIdLists();
        super.clear();
    }

    @Override
    public void remove(ContactNumber item) {
        // Removing the item from the source list too keeps it out of later filter results and out
        // of the restored full list.
        mContactList.remove(item);
        reloadContactIdLists();
        super.remove(item);
    }

    private void reloadContactIdLists() {
        mDuplicateContactIds.clear();
        mContactIds.clear();
        if (mSearchMode) {
            // In search mode the ids are collected again when the filtered items are added
            return;
        }
        // Rebuilding only collects the ids; the source list and picked contacts stay as they are.
        for (int i = 0; i < getCount(); i++) {
            // Each occurrence is counted, so an id that appears on two shown items is marked as a
            // duplicate.
            addToIdSets(getItem(i));
        }
    }

    /**
     * Records only the id, with no source or picked bookkeeping. publishResults uses this when it
     * re-adds the full source list, so mContactList is not appended to itself.
     */
    private void addToIdSets(ContactNumber item) {
        Long id = item.mContactId;
        if (!mContactIds.add(id)) {
            mDuplicateContactIds.add(id);
        }
    }

    /**
     * In search mode only the id is recorded, so filtered results are never appended to the source
     * list or picked again. Outside search mode, each preselected item is picked and the listener
     * is told about it.
     */
    private void addToContactIdLists(ContactNumber item) {
        Long id = item.mContactId;
        if (!mSearchMode) {
            mContactList.add(item);
            if (item.mIsPreselected) {
                mPickedContacts.add(item);
                notifyListenerNumberOfPickedChanged();
            }
        }
        if (!mContactIds.add(id)) {
            mDuplicateContactIds.add(id);
        }
    }

    JoynContactAdapter(Context context, JoynContactAdapterListener listener) {
        super(context, 0);
        mListener = listener;
        // Platform phone-type labels. getTypeDisplayLabel indexes this array by the phone type
        // minus one.
        mPhoneTypeLabels = getContext().getResources().getTextArray(android.R.array.phoneTypes);
        // The Glide request manager is bound to this context and used to load the badge image for
        // each row.
        mRequestManager = Glide.with(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. A new row is inflated without a parent, which is why the
        // InflateParams lint check is suppressed.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.contact_item, null);
        }
        final ContactNumber item = getItem(position);

        ConversationContactBadge headerBadge =
                (ConversationContactBadge)convertView.findViewById(R.id.contact_badge);
        ImageView joyn_indication = (ImageView)convertView.findViewById(R.id.item_joyn_indication);
        joyn_indication.setVisibility(UiConfig.getBrandingPolicy().getJoynContactIndicatorVisibility());
        final Participant participant = new Participant(item.mPhoneNumber);
        headerBadge.showContact(mRequestManager, participant);

        TextView headerText = (TextView)convertView.findViewById(R.id.contact_name);
        String displayName;
        // Rows whose contact id was seen more than once show the name followed by the phone type
        // label in parentheses, so the numbers can be told apart.
        if (mDuplicateContactIds.contains(item.mContactId)) {
            // Show phone type
            displayName = item.mContactName + getTypeDisplayLabel(item.mPhoneType);
        } else {
            displayName = item.mContactName;
        }

        if (!mSearchMode) {
            headerText.setText(displayName);
        } else {
            SpannableString lowerCase = new SpannableString(displayName);

            // The search text is quoted so regex characters match literally. Only its first
            // case-insensitive occurrence in the display name is highlighted.
            if (!TextUtils.isEmpty(mLastSearchString)) {
                final Pattern pattern =
                        Pattern.compile(Pattern.quote(mLastSearchString.toString()),
                                Pattern.CASE_INSENSITIVE);
                final ForegroundColorSpan searchTextColorSpan =
                        new ForegroundColorSpan(UiConfig.getSearchTextColor());
                final BackgroundColorSpan searchBackgroundColorSpan =
                        new BackgroundColorSpan(UiConfig.getAccentColor(getContext()));

                final Matcher matcher = pattern.matcher(lowerCase);
                if (matcher.find(0)) {
                    // The text colour and the accent background are set over the same matched
                    // range.
                    lowerCase.setSpan(searchTextColorSpan,
                            matcher.start(), matcher.end(), 0);
                    lowerCase.setSpan(searchBackgroundColorSpan,
                            matcher.start(), matcher.end(), 0);
                }
            }

            headerText.setText(lowerCase);
        }

        final CheckedTextView checkBox = (CheckedTextView)convertView.findViewById(
                R.id.item_checkbox);
        // Checked state comes from membership in the picked list, which compares by identity.
        boolean checked = mPickedContacts.contains(item);
        checkBox.setChecked(checked);
        // A preselected row is always disabled. Any other row is disabled only at the limit and
        // only while unchecked, so picked rows can still be unchecked.
        if (item.mIsPreselected) {
            // Disable checkbox as the contact is already selected.
            checkBox.setEnabled(false);
        } else {
            if (isMaxRecipients() && !checked) {
                // Reached max number of recipients
                checkBox.setEnabled(false);
            } else {
                checkBox.setEnabled(true);
            }
        }

        // A new listener is set on each bind so that it captures the item now shown at this
        // position, not the one bound to the recycled view before.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.mIsPreselected) {
                    return;
                }

                // Unchecking undoes the count from the earlier tap. Since preselected items never
                // get here, the session count tracks only items picked by tapping.
                if (mPickedContacts.contains(item)) {
                    mNbrOfNewlyAddedContacts--;
                    mPickedContacts.remove(item);
                    notifyListenerNumberOfPickedChanged();
                } else if (!isMaxRecipients()) {
                    mNbrOfNewlyAddedContacts++;
                    mPickedContacts.add(item);
                    notifyListenerNumberOfPickedChanged();
                    // The limit dialog appears on the tap that reaches the limit; for example,
                    // with a limit of 10 it shows on the tenth pick. The context must be an
                    // Activity for the cast below.
                    if (isMaxRecipients()) {
                        // Show maximum recipients reached dialog
                        Activity hostActivity = (Activity)getContext();
                        ConversationDialogFragment dialogFragment =
                                new ConversationDialogFragment();
                        dialogFragment.setTitle(
                                R.string.conversations_strings_max_recipients_dlg_title_txt);
                        dialogFragment.setMessage(
                                R.string.conversations_strings_max_recipients_dlg_summary_txt);
                        dialogFragment.setPositiveButton(android.R.string.ok, null);
                        dialogFragment.show(
                                hostActivity.getFragmentManager(), "alert-dialog");
                    }
                    // For each new pick, the permission API is asked to refresh permissions for
                    // that number's contact id.
                    ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
                    ApiHolder.getApis()
                            .getImPermissionApi()
                            .tryToRequestUpdatedPermissions(
                                    contactApi.asContactId(item.mPhoneNumber));
                }

                // Refreshes every row so checkboxes become enabled or disabled as the limit is
                // reached or left.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private String getTypeDisplayLabel(int phoneType) {
        // A negative type gets no label. Types are 1-based, so type 2 reads index 1. Type 0 gives
        // index -1, which throws and falls back to the first label, as does a type past the end of
        // the array.
        if (phoneType < 0) {
            return "";
        }
        String typeName;
        try {
            typeName = mPhoneTypeLabels[phoneType - 1].toString();
        } catch (ArrayIndexOutOfBoundsException e) {
            typeName = mPhoneTypeLabels[0].toString();
        }
        return " (" + typeName + ")";
    }

    final void notifyListenerNumberOfPickedChanged() {
        if (mListener != null) {
            mListener.onNumberOfPickedChanged(mPickedContacts.size(), mNbrOfNewlyAddedContacts);
        }
    }

    final boolean isMaxRecipients() {
        // Reaching the limit counts, so with a limit of 3 the third pick already disables the
        // remaining unchecked rows.
        return mPickedContacts.size() >= mMaxRecipients;
    }

    public String[] getPickedNumbers() {
        String[] res = new String[mPickedContacts.size()];
        for (int i = 0; i < mPickedContacts.size(); ++i) {
            res[i] = mPickedContacts.get(i).mPhoneNumber;
        }
        return res;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call. Its filtering step reads mContactList, whose
        // copy-on-write type allows iterating while the list is changed elsewhere.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Returning null tells publishResults to restore the whole source list.
                if (TextUtils.isEmpty(constraint)) {
                    // If constraint is empty we use the entire list instead of using
                    // the search logic.
                    return null;
                }

                // The constraint and each name are lowercased with the same default locale.
                // Matching is by prefix of the contact name only, so "an" matches names that start
                // with those letters but not names that merely contain them.
                String test = constraint.toString().toLowerCase(Locale.getDefault());

                FilterResults results = new FilterResults();
                List<ContactNumber> filtered = new ArrayList<ContactNumber>();
                for (ContactNumber cn : mContactList) {
                    String curr = cn.mContactName.toLowerCase(Locale.getDefault());

                    if (curr.startsWith(test)) {
                        filtered.add(cn);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stored before the items are rebuilt so that getView highlights the new search
                // string.
                mLastSearchString = constraint;

                // Not supposed to add duplicate ids so we start with reseting
                // the id content.
                clear();
                if (results == null) {
                    // Show the whole list
                    for (ContactNumber item : mContactList) {
                        addToIdSets(item);
                    }
                    // Calling super.addAll skips the overridden addAll, so the source list is not
                    // appended to itself and preselected items are not picked a second time.
                    JoynContactAdapter.super.addAll(mContactList);
                } else {
                    @SuppressWarnings("unchecked")
                    List<ContactNumber> contacts = (List<ContactNumber>)results.values;
                    // The overridden addAll records ids, and it updates the source and picked
                    // lists only when mSearchMode is false.
                    addAll(contacts);
                }
                notifyDataSetChanged();
            }
        };
    }
}
