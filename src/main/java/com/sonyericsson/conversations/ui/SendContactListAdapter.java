package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;

/**
 * Adapter for the list that allows the user to choose how contact will be sent.
 *
 */
public class SendContactListAdapter extends BaseAdapter {
    /** Choice is for vCard. */
    public static final int V_CARD = 0;
    /** Choice is for Plain text. */
    public static final int PLAIN_TEXT = 1;
    /**
     * Row order is the insertion order; ids come from V_CARD and PLAIN_TEXT, not positions.
     */
    private ArrayList<SendContactItem> mItems;
    private Context mContext;

    /** Represents an item in the Contact list.
     */
    private static class SendContactItem {
        private long mId;
        private CharSequence mLabel;

        /**
         * Constructor.
         * @param id id
         * @param label plain text
         */
        public SendContactItem(long id, CharSequence label) {
            mId = id;
            mLabel = label;
        }

        public String toString() {
            return mLabel.toString();
        }
    }

    /**
     * Constructor.
     * @param context can be reached later on.
     */
    public SendContactListAdapter(Context context) {
        super();
        mItems = new ArrayList<SendContactItem>();
        mContext = context;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).mId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SendContactItem item = (SendContactItem) getItem(position);
        // A new row is inflated each time; convertView is not reused.
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.semc_add_media_item, null);
        TextView text = (TextView) v.findViewById(R.id.add_media_item_text);
        text.setText(item.mLabel);
        return v;
    }

    /**
     * remove all menu items.
     */
    public void removeAllMenuItems() {
        mItems.clear();
    }

    /**
     * add all menu items vcard and plain text.
     */
    public void addAllMenuItems() {
        // Plain text is listed above vCard; calling this twice without removeAllMenuItems adds
        // duplicates.
        mItems.add(createSelectLocationItem(PLAIN_TEXT));
        mItems.add(createSelectLocationItem(V_CARD));
    }

    /**
     * Ids other than V_CARD or PLAIN_TEXT return null.
     */
    private SendContactItem createSelectLocationItem(long id) {
        SendContactItem item = null;
        switch ((int) id) {
            /** V_CARD as value */
            case V_CARD:
                item = new SendContactItem(V_CARD,
                        mContext.getResources().getString(
                                R.string.conversations_strings_send_contact_selector_vcard_txt));
                break;
            /** PLAIN_TEXT as value */
            case PLAIN_TEXT:
                item = new SendContactItem(PLAIN_TEXT,
                        mContext.getResources().getString(
                                R.string.conversations_strings_send_contact_selector_plain_text_txt));
                break;
        }
        return item;
    }
}
