/*
 * Backs the location-picking menu, showing each entry as an icon with a label in the shared
 * add-media item layout. addAllMenuItems appends the current-location and manual-address entries.
 * getItemId returns each entry's id constant instead of its position, so click handlers can
 * compare against these constants.
 */
package com.sonyericsson.conversations.location.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;

public class SelectLocationListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<SelectLocationItem> mItems = new ArrayList<SelectLocationItem>();

    /**
     * These are item ids, not positions: the manual-address entry sits at position 1 but reports
     * id 3.
     */
    public static final int CURRENT_LOCATION = 0;
    public static final int MANUALLY_INSERT_ADDRESS = 3;
    public static final int EDIT_MAP = 5;

    public SelectLocationListAdapter(Context context) {
        mContext = context;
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
        return mItems.get(position).mId;
    }

    /**
     * Inflates a new view on every call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectLocationItem item = (SelectLocationItem) getItem(position);
        LayoutInflater li = LayoutInflater.from(mContext);
        View view = li.inflate(R.layout.semc_add_media_item, null);
        TextView textView = (TextView) view.findViewById(R.id.add_media_item_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.add_media_item_icon);
        textView.setText(item.mLabel);
        imageView.setImageResource(item.mIcon);
        return view;
    }

    public void removeAllMenuItems() {
        mItems.clear();
    }

    /**
     * Appends without clearing, so calling it twice gives duplicate entries unless
     * removeAllMenuItems runs first.
     */
    public void addAllMenuItems() {
        mItems.add(createSelectLocationItem(CURRENT_LOCATION));
        mItems.add(createSelectLocationItem(MANUALLY_INSERT_ADDRESS));
    }

    /**
     * Returns null for an id with no case below, such as EDIT_MAP.
     */
    private SelectLocationItem createSelectLocationItem(long id) {
        SelectLocationItem item = null;
        switch ((int) id) {
        case MANUALLY_INSERT_ADDRESS:
            item = new SelectLocationItem(MANUALLY_INSERT_ADDRESS, mContext.getResources()
                    .getString(R.string.conversations_strings_action_manually_insert_address_txt),
                    R.drawable.conv_manually_insert_location);

            break;
        case CURRENT_LOCATION:
            item = new SelectLocationItem(CURRENT_LOCATION, mContext.getResources()
                    .getString(R.string.conversations_strings_action_select_current_location_txt),
                    R.drawable.conv_location);
            break;
        default:
            break;
        }
        return item;
    }

    private static class SelectLocationItem {
        public SelectLocationItem(long id, CharSequence label, int icon) {
            mId = id;
            mLabel = label;
            mIcon = icon;
        }

        /**
         * Returns the label text.
         */
        public String toString() {
            return mLabel.toString();
        }

        private long mId;
        private CharSequence mLabel;
        private int mIcon;
    }
}
