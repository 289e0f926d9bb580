package com.sonyericsson.conversations.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController;
import com.sonyericsson.conversations.ui.util.ViewUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Gets callbacks when size or orientation changes and notifies observers when the keyboard
 * changes visible state. This class is also in charge of handling the visibility of top level
 * ui components.
 */
public class MessageListResponsiveLayout extends FrameLayout {
    public boolean mKeyboardVisible;
    private final Set<MessageListLayoutObserver> mObservers;
    private int mStatusBarHeight;
    private boolean mIsLandscape;
    private View mOverlayContainer;
    private ActionBar mActionBar;

    /**
     * Create the ResponsiveLayout.
     * @param context The context.
     * @param attrs The attributes.
     */
    public MessageListResponsiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The status bar height comes from the platform dimen; it stays 0 if no such dimen is
        // found.
        final Resources resources = Resources.getSystem();
        final int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId != 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(statusBarId);
        }

        // The action bar is kept only when hosted by a ConversationListActivity.
        if (context instanceof ConversationListActivity) {
            mActionBar = ((ConversationListActivity) context).getActionBar();
        }
        mObservers = new HashSet<MessageListLayoutObserver>();
    }

    /**
     * Register for keyboard state callbacks.
     * @param observer The MessageListLayoutObserver.
     */
    public final void addMessageListLayoutObserver(MessageListLayoutObserver observer) {
        mObservers.add(observer);
    }

    /**
     * Unregister for keyboard state callbacks.
     * @param observer The MessageListLayoutObserver.
     */
    public final void removeMessageListLayoutObserver(MessageListLayoutObserver observer) {
        mObservers.remove(observer);
    }

    private int getUsableScreenHeight() {
        // The root view height minus the status bar, compared against this view's height.
        return getRootView().getHeight() - mStatusBarHeight;
    }

    /**
     * Set the visibility of the top level ui components.
     * @param visible The visibility.
     */
    public void setUiVisibility(boolean visible) {
        // The overlay container is looked up lazily on first use.
        if (mOverlayContainer == null) {
            mOverlayContainer = findViewById(R.id.conversation_top_container);
        }
        mOverlayContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Returns early when there is no action bar or it is already in the wanted state.
        if (mActionBar == null || visible == mActionBar.isShowing()) {
            return;
        }
        // The context is cast without a check, so the action bar is non-null only when the context
        // is a ConversationListActivity.
        if (((ConversationListActivity) getContext()).mUiController != null
                && ((ConversationListActivity) getContext()).mUiController.mCurrentUiMode
                        != ConversationActivityUiController.UiMode.MSG_LIST_NEW_MSG) {
            if (visible) {
                mActionBar.show();
            } else {
                mActionBar.hide();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean landscape = !ViewUtils.isPortraitMode();
        // Runs only on a height change or an orientation flip; width changes alone are ignored.
        if (h != oldh || landscape != mIsLandscape) {
            mIsLandscape = landscape;
            int hiddenHeight = getUsableScreenHeight() - h;
            boolean changed = mKeyboardVisible;
            // Treat a large enough loss of height as the keyboard being shown
            mKeyboardVisible = hiddenHeight > 236;
            // XOR of the old and new state is true only when visibility flipped.
            changed ^= mKeyboardVisible;
            if (mObservers.isEmpty()) {
                return;
            }
            for (MessageListLayoutObserver mObserver : mObservers) {
                if (changed) {
                    mObserver.onKeyboardStateChanged(mKeyboardVisible);
                }
            }
        }
    }

    /**
     * Interface for getting keyboard state changed callbacks.
     */
    public interface MessageListLayoutObserver {
        void onKeyboardStateChanged(boolean visible);
    }
}
