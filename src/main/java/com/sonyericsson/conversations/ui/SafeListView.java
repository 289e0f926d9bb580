package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the conversation list and, through KeepBottomMessageListView, of the message
 * list.
 */
public class SafeListView extends ListView {

    /**
     * Only the layout-inflation constructor exists, so this view comes from XML.
     */
    public SafeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
