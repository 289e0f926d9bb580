/*
 * A LinearLayout with no behaviour of its own; its two constructors let it be built in code or
 * inflated from XML.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ConversationBottomPanel extends LinearLayout {

    public ConversationBottomPanel(Context context) {
        super(context);
    }

    public ConversationBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
