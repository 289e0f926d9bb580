/*
 * Contract for message views that route long presses on text or objects to context-menu listeners,
 * and taps to an OnShortClickListener with touch, click and content callbacks.
 */
package com.sonyericsson.conversations.ui;

import android.net.Uri;
import android.view.View;

/**
 * MessageItem which can be clicked.
 */
public interface MessageContentClickable {
    void setOnTextLongPressedListener(View.OnCreateContextMenuListener listener);

    void setOnObjectLongPressedListener(View.OnCreateContextMenuListener listener);

    void setOnShortClickListener(MessageContentClickable.OnShortClickListener listener);

    public interface OnActionBarShownListener {
        void onActionBarShown();
    }

    public interface OnShortClickListener {
        void onTouchDown();
        void onTouchUp();
        void onClick();
        /**
         * Receives the tapped view with its content Uri and type string.
         */
        void onShortClick(View view, Uri uri, String type);
    }
}
