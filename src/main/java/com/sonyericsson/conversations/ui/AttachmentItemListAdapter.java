/*
 * Supplies the rows of the attachment menu list. addItem appends AttachmentItem entries in display
 * order. getView inflates a row or reuses one, then fills it with the item's text and icon
 * resources and gives it the item's id. getItemId returns that same id, so a click handler can
 * tell which item, and so which picker request code, was chosen.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;

public final class AttachmentItemListAdapter extends BaseAdapter {

    private ArrayList<AttachmentItem> mItems;

    private Context mContext;

    /**
     * Constructor
     *
     * @param context
     *            The context where the view created by this adapter is running.
     */
    public AttachmentItemListAdapter(Context context) {
        super();
        mItems = new ArrayList<AttachmentItem>();
        mContext = context;
    }

    /**
     * Adds an item with the given text resource and icon resource to the list.
     *
     * @param attachmentItem the AttachmentItem to add
     */
    public void addItem(AttachmentItem attachmentItem) {
        mItems.add(attachmentItem);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's mId, not its position, so reordering items does not change what
        // a click reports.
        return ((AttachmentItem) getItem(position)).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Only a null convertView inflates a new row, and a recycled row is refilled in place.
        // With a null context no row can be inflated, so the method returns null.
        if (convertView == null) {
            if (mContext == null) {
                return null;
            }

            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(R.layout.semc_conversation_attachment_listitem, parent, false);
        }

        AttachmentItem item = (AttachmentItem) getItem(position);
        TextView attachmentItemText = (TextView) row.findViewById(R.id.conversation_attachment_itemtext);
        ImageView attachmentItemIcon = (ImageView) row.findViewById(R.id.conversation_attachment_itemimage);

        attachmentItemText.setText(item.mResId);
        attachmentItemIcon.setImageResource(item.mResIcon);
        // Both the view id and getItemId carry mId, so either can identify the chosen item.
        row.setId(item.mId);

        return row;
    }
}
