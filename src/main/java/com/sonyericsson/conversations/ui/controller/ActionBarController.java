package com.sonyericsson.conversations.ui.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

import com.sonyericsson.conversations.ui.ConversationRecipientActionView;
import com.sonyericsson.conversations.ui.controller.ConversationActivityUiController.UiMode;
import com.sonyericsson.conversations.util.ContactLookup;
import com.velnenor.conversations.debug.LogUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * The ActionBar controller manages the ActionBar for the different {@link UiMode}s.
 * <p>
 * The logic to track Contact name updates is contained in here as a helper.
 */
public final class ActionBarController {

    private ActionBar mActionBar;

    private UiMode mMode;

    View mCurrentCustomView;

    /**
    * Contact lookup result listener. Registered to {@link ContactLookup}
    * while UI mode is {@link UiMode#MSG_LIST_VIEW_CONV} (added in the
    * {@link #update(UiMode, View, boolean) update} method).
    * This listener is called when a contact name shown in the view was
    * updated, thus its contact action item view can be notified to
    * reload contact name.
    */
    public ContactLookup.ContactLookupListener mContactLookupListener
            = new ContactLookup.ContactLookupListener() {

        @Override
        public void onContactLookupChanged() {
            // The custom view may be any View or null, so only a recipient view is asked to
            // refresh its contact name.
            if (mCurrentCustomView instanceof ConversationRecipientActionView) {
                ((ConversationRecipientActionView) mCurrentCustomView).refresh(false);
            }
        }
    };

    ActionBarController(Activity hostActivity) {
        // Fails fast instead of leaving mActionBar null, since every other method dereferences it
        // without checking.
        if (hostActivity.getActionBar() == null) {
            throw new IllegalStateException("Activity ActionBar must not be null");
        }
        mActionBar = hostActivity.getActionBar();
        // The title is replaced by the custom view that update() installs, so the default title is
        // turned off here.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Hides the ActionBar 'up' (back) indicator.
     */
    public void hideActionBackPressBar() {
        mActionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * @param mode the UI mode, determining the appropriate action bar to show.
     * @param chooseContactBar The view to show in the custom action bar view as the ContactBar
     * @param show If the action bar should be shown (true) or hidden (false)
     */
    public void update(UiMode mode, View chooseContactBar, boolean show) {
        // The new-message mode hides the bar completely and stops contact-name tracking, without
        // touching the custom view or home settings.
        if (mode == UiMode.MSG_LIST_NEW_MSG) {
            ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
            // Animation is off only for the hide, then re-enabled, so later show and hide calls
            // still animate.
            setActionBarAnimationEnabled(false);
            mActionBar.hide();
            setActionBarAnimationEnabled(true);
            mMode = mode;
            return;
        }

        final boolean inConversationList = mode == UiMode.CONV_LIST;
        mActionBar.setHomeButtonEnabled(!inConversationList);
        mActionBar.setDisplayShowHomeEnabled(!inConversationList);
        mActionBar.setDisplayHomeAsUpEnabled(!inConversationList);
        if (inConversationList) {
            // This replaces all display flags, dropping the up indicator and title together, so
            // the conversation list shows only the home and custom views.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME);
        }
        switch (mode) {
            case CONV_LIST:
                // The listener is removed only when leaving another mode, so repeated updates
                // while already in the list skip the call.
                if (mMode != UiMode.CONV_LIST) {
                    ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
                }
                break;
            case MSG_LIST_VIEW_CONV:
                // Adding happens on every update in this mode, so ContactLookup must tolerate the
                // same listener being registered again.
                ContactLookup.getInstance().addContactLookupListener(mContactLookupListener);
                break;
            default:
                // Other modes return before mMode and the custom view are stored, so they keep the
                // previous mode and view.
                return; // skip update for other modes
        }
        mMode = mode;
        mCurrentCustomView = chooseContactBar;
        // The view is set again only when it differs, which avoids detaching and re-adding the
        // same view to the bar.
        if (mActionBar.getCustomView() != chooseContactBar) {
            ActionBar.LayoutParams layoutParams =
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT);
            mActionBar.setCustomView(chooseContactBar, layoutParams);
        }
        // Show or hide the ActionBar without animation.
        setActionBarAnimationEnabled(false);
        if (show) {
            mActionBar.show();
        } else {
            mActionBar.hide();
        }
        setActionBarAnimationEnabled(true);
    }

    /**
     * Enables or disables the ActionBar show/hide animation, using the hidden
     * setShowHideAnimationEnabled method through reflection.
     */
    @SuppressLint("PrivateApi")
    private void setActionBarAnimationEnabled(boolean enabled) {
        try {
            // The method is looked up on the runtime class with getDeclaredMethod, so it is found
            // only if that exact class declares it.
            mActionBar.getClass().getDeclaredMethod(
                    "setShowHideAnimationEnabled", boolean.class)
                    .invoke(mActionBar, enabled);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A failure only logs, so the show or hide still happens, just with the default
            // animation.
            LogUtil.e("Failed to disable or re-enable ActionBar animation");
        }
    }

    /**
     * If the ActionBar has a ConversationRecipientActionView in it and its contact dropdown
     * popup is showing, this method will dismiss the popup. If the ActionBar holds another
     * View, this method will simply do nothing.
     */
    public void collapseSelf() {
        // The field is copied into a local before the type check and cast.
        View currentCustomView = mCurrentCustomView;
        if (currentCustomView instanceof ConversationRecipientActionView) {
            ConversationRecipientActionView recipientView =
                    (ConversationRecipientActionView) currentCustomView;
            // The popup may not have been created yet, so null is checked before isShowing().
            if (recipientView.mContactDropdownPopup != null
                    && recipientView.mContactDropdownPopup.isShowing()) {
                recipientView.mContactDropdownPopup.dismiss();
            }
        }
    }
}
