/*
 * Builds the data for an icon list adapter with two entries, each pairing a localized string with
 * a drawable. The list is assembled by a static helper before the superclass constructor runs.
 */
package com.android.mms.ui;

import android.content.Context;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutSelectorAdapter extends IconListAdapter {

    public LayoutSelectorAdapter(Context context) {
        // getData must be static because no instance method can be called before the superclass
        // constructor returns.
        super(context, getData(context));
    }

    // helper function
    protected static List<IconListItem> getData(Context context) {
        // The capacity matches the two entries added below, and their order here is the order the
        // list shows them in.
        List<IconListItem> data = new ArrayList<IconListItem>(2);

        addItem(data, context.getString(R.string.conversations_strings_ssc_select_top_text_txt),
                R.drawable.conv_ssc_ic_mms_text_top);
        addItem(data, context.getString(R.string.conversations_strings_ssc_select_bottom_text_txt),
                R.drawable.conv_ssc_ic_mms_text_bottom);

        return data;
    }

    protected static void addItem(List<IconListItem> data, String title, int resource) {
        IconListItem temp = new IconListItem(title, resource);
        data.add(temp);
    }
}
