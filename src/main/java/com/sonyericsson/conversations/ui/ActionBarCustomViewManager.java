package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController.UiMode;

import java.util.EnumMap;

/**
 * Manages action bar custom view's in regard to their respective {@link UiMode}.
 */
@SuppressLint("InflateParams")
public final class ActionBarCustomViewManager {

    // Cached custom views per UI mode.
    private final EnumMap<UiMode, View> mViewMap = new EnumMap<UiMode, View>(UiMode.class);

    /**
     * Obtains the "correct" custom view from the provided mode.
     * @param mode the mode to get the correct view from.
     * @param actionBar the current action bar to apply to view to and retrieve theme context from.
     * @return the custom action bar view.
     */
    public View getViewForUiMode(UiMode mode, ActionBar actionBar) {
        // Views are inflated with the action bar's themed context so they pick up its styling
        // rather than the activity's.
        Context actionBarThemedContext = actionBar.getThemedContext();
        // Each handled mode inflates its view once, caches it, and returns the same instance on
        // later calls.
        switch (mode) {

            case CONV_LIST:
                TextView convListMenuRefTextView = (TextView) mViewMap.get(UiMode.CONV_LIST);
                if (convListMenuRefTextView == null) {
                    convListMenuRefTextView =
                            (TextView) LayoutInflater.from(actionBarThemedContext)
                                    .inflate(R.layout.semc_conversationlist_title, null);
                    // The dimension is already in pixels, so the size is applied as raw pixels to
                    // avoid scaling it a second time.
                    convListMenuRefTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            actionBarThemedContext.getResources().
                                    getDimensionPixelSize(
                                            R.dimen.conversation_actionbar_title_text_size));
                    mViewMap.put(UiMode.CONV_LIST, convListMenuRefTextView);
                }
                return convListMenuRefTextView;

            case MSG_LIST_VIEW_CONV:
                ConversationRecipientActionView custMsgListActionView = (ConversationRecipientActionView)
                        mViewMap.get(UiMode.MSG_LIST_VIEW_CONV);
                if (custMsgListActionView == null) {
                    custMsgListActionView =
                            (ConversationRecipientActionView) LayoutInflater.from(
                                    actionBarThemedContext).inflate(R.layout.semc_conversation_action_view, null);
                    mViewMap.put(UiMode.MSG_LIST_VIEW_CONV, custMsgListActionView);
                }
                return custMsgListActionView;

            // Modes without a custom view fall through and return null, so callers must handle
            // null.
            default:
                break;
        }
        return null;
    }

    /**
     * Drops the cached MSG_LIST_VIEW_CONV view so it is inflated again on next request.
     */
    public void clearMsgListView() {
        // Storing null rather than removing the key has the same effect here, because the null
        // check in the getter forces a fresh inflate.
        mViewMap.put(UiMode.MSG_LIST_VIEW_CONV, null);
    }
}
