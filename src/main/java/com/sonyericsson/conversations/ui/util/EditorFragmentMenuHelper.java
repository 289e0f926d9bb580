package com.sonyericsson.conversations.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.capabilites.ConversationCapabilitiesUtil;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.action.SetCallContactVisibilityTask;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.permission.PermissionUtils;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.TooltipDialog;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.persist.ConversationWallpaperManager;
import com.sonyericsson.conversations.util.ComposerUtil;
import com.sonyericsson.conversations.util.SimCardUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.HeavyProperty;
import com.velnenor.forklift.OnComplete1;
import com.velnenor.forklift.PropertyLoader;

import java.util.List;

/**
 * Helper class for the {@link MessageListMenuCallback} interface.
 * It takes care of the basic functionality of the options menu for messagelist
 * The users of this helper class needs to call
 * {@link #setMenu(boolean, boolean, int)} for enabling the menu
 */
public final class EditorFragmentMenuHelper {

    private static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /**
     * Composer instance used by the Helper to handle the menu options.
     */
    public Composer mComposer;

    /**
     * Whether the 'Convert to SMS' and 'Convert to MMS' options may be offered.
     */
    public boolean mEnableForceMessageType;

    /**
     * {@link MessageListMenuCallback} instance; the add recipient tooltip is only
     * shown when it is a {@link Fragment} that is not being removed.
     */
    public MessageListMenuCallback mMenuCallback;

    /**
     * {@link Activity} hosting the menu.
     */
    public Activity mActivity;

    /**
     * Option menu item 'Convert to SMS'.
     */
    public MenuItem mConvertToSmsMenuItem;

    /**
     * Option menu item 'Convert to MMS'.
     */
    public MenuItem mConvertToMmsMenuItem;

    /**
     * Option menu item 'Delete subject'.
     */
    public MenuItem mRemoveSubjectMenuItem;

    /**
     * Option menu item 'Add Subject'.
     */
    public MenuItem mAddSubjectMenuItem;

    /**
     * Option menu item 'Set priority'.
     */
    public MenuItem mSetPriorityMenuItem;

    /**
     * Option menu item 'Set wallpaper'.
     */
    public MenuItem mSetWallpaperMenuItem;

    /**
     * Option menu item 'send via SMS'.
     */
    public MenuItem mSmsSendingMenuItem;

    /**
     * Option menu item 'send via Joyn'.
     */
    public MenuItem mJoynSendingMenuItem;

    /**
     * Option menu item 'Add to contact'.
     */
    public MenuItem mAddToContactMenuItem;

    /**
     * Option menu item 'Call contact'.
     */
    public MenuItem mCallContactMenuItem;

    /**
     * Option menu item 'Add Recipient to chat'.
     */
    public MenuItem mAddRecipientToChatMenuItem;

    /**
     * Option menu item 'Leave chat'.
     */
    public MenuItem mLeaveChatMenuItem;

    /**
     * Option menu item 'Mute chat'.
     */
    public MenuItem mMuteChatMenuItem;

    /**
     * Option menu item 'Reset wallpaper''.
     */
    public MenuItem mClearWallpaperMenuItem;

    /**
     * Task checking asynchronously whether the contact can be called.
     */
    private SetCallContactVisibilityTask mSetCallContactVisibilityTask;

    /**
     * Flag which tells whether To fragment is visible or not.
     */
    private boolean mIsToFieldFragmentVisible;

    /**
     * Flag which tells whether subject fragment is visible or not.
     */
    private boolean mIsSubjectFieldVisibile;

    public TooltipDialog mTooltipDialog = null;

    /**
     * Constructor of {@link EditorFragmentMenuHelper} Class.
     * @param menuCallback instance of {@link MessageListMenuCallback}.
     */
    public EditorFragmentMenuHelper(final MessageListMenuCallback menuCallback) {
        mMenuCallback = menuCallback;
    }

    /**
     * Acts on a selected item of the editor's options menu.
     * @param menuItem the selected item.
     * @return true if the item is one of the editor's.
     */
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_add_recipient_to_chat:
                if (shouldEnableAddRecipientMenu()) {
                    addRecipientToChat();
                }
                return true;
            case R.id.menu_call_contact:
                List<Participant> recipients = mComposer.getConversation().getParticipants();
                if (recipients.size() == 1) {
                    mActivity.startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel", recipients.get(0).getAddress(), null)));
                }
                return true;
            case R.id.menu_add_subject:
                mMenuCallback.onAddSubject();
                return true;
            case R.id.menu_remove_subject:
                mMenuCallback.onRemoveSubject();
                return true;
            case R.id.menu_set_priority:
                mMenuCallback.onSetPriority();
                return true;
            case R.id.menu_force_sms_option:
                mMenuCallback.onConvertToSms();
                return true;
            case R.id.menu_force_mms_option:
                mMenuCallback.onConvertToMms();
                return true;
            case R.id.menu_sms_sending_option:
                mMenuCallback.onSetSmsSendingTechnology();
                return true;
            case R.id.menu_joyn_sending_option:
                mMenuCallback.onSetJoynSendingTechnology();
                return true;
            case R.id.menu_add_to_contact:
                mMenuCallback.onAddToContact();
                return true;
            case R.id.menu_mute_chat:
                mMenuCallback.onMuteGroupConversation();
                return true;
            case R.id.menu_leave_chat:
                mMenuCallback.onLeaveImGroupConversation();
                return true;
            case R.id.menu_set_wallpaper:
                onSelectWallpaper();
                return true;
            case R.id.menu_clear_wallpaper:
                mMenuCallback.onWallpaperSelected();
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks joyn contacts: those of a one-to-one conversation start a group chat with its
     * recipient (request 132), those of a group chat are invited to it (request 133).
     */
    private void addRecipientToChat() {
        Conversation conversation = mComposer.getConversation();
        Intent intent;
        int requestCode;
        if (conversation.getId().getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            intent = IntentFactory.getJoynContactPicker(mActivity);
            intent.putExtra("group-chatID",
                    conversation.getId().getImConversationId().asGroupId());
            requestCode = 133;
        } else {
            intent = IntentFactory.getStartGroupChatJoynContactPicker(mActivity,
                    conversation.getParticipants());
            requestCode = 132;
        }
        mMenuCallback.onAddRecipientForToField(intent, requestCode);
    }

    /**
     * Enable/Disable the edit menu items.
     * @param enabled
     *          flag used to decide whether to enable or disable the edit menu.
     */
    public final void updateMenuEditItems(final boolean enabled) {
        // Only the Add Subject item is null-checked; the other three edit items are assumed to be
        // set together with it, so a partly populated menu throws here.
        if (mAddSubjectMenuItem != null) {
            mAddSubjectMenuItem.setEnabled(enabled);
            mConvertToSmsMenuItem.setEnabled(enabled);
            mConvertToMmsMenuItem.setEnabled(enabled);
            mRemoveSubjectMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Sets the MessageListMenu.
     * @param enableMenu
     *          flag used to enable/disable options menu.
     * @param isToFieldVisible
     *          flag used to know whether ToField is visible.
     * @param subjectFieldVisibility
     *          flag used to know whether subjectField is visible.
     */
    public final void setMenu(final boolean enableMenu,
            final boolean isToFieldVisible, final int subjectFieldVisibility) {
        // The Add Subject item is the marker that the options menu has been inflated; before that,
        // and without a composer, the whole call is a no-op and the cached field flags keep their
        // old values.
        if (mComposer != null && mAddSubjectMenuItem != null) {
            mIsToFieldFragmentVisible = isToFieldVisible;
            // Only View.VISIBLE counts as shown; INVISIBLE and GONE both leave the Delete Subject
            // item hidden and let Add Subject appear.
            mIsSubjectFieldVisibile = subjectFieldVisibility == View.VISIBLE;

            // The cached To and subject flags must be stored before these updates, since the Add
            // Contact and subject visibility checks read them.
            updateAddRecipientToChatMenu(enableMenu);

            updateSubMenus(enableMenu);
            updateJoynSpecificMenus(enableMenu);
            updateWallpaperAndChatMenu(enableMenu);
            updateCallContactMenu(enableMenu);
        }
    }

    /**
     * Updates the "Add Recipient" menu.
     * @param enableMenu
     *          flag to enable/disable menu.
     */
    private void updateAddRecipientToChatMenu(final boolean enableMenu) {
        // A hidden item returns early, so neither the icon nor the tooltip is touched while the
        // item is not shown.
        boolean addRecipientVisible = enableMenu && getAddRecipientVisibility();
        mAddRecipientToChatMenuItem.setVisible(addRecipientVisible);
        if (!addRecipientVisible) {
            return;
        }

        boolean addRecipientEnabled = shouldEnableAddRecipientMenu();
        // The item stays visible but swaps to a disabled icon, rather than being hidden, when the
        // conversation does not allow adding recipients.
        mAddRecipientToChatMenuItem.setIcon(addRecipientEnabled
                ? R.drawable.conv_add_recipient_tinted
                : R.drawable.conv_add_recipient_disabled_tinted);

        // The tooltip is only considered when the item is both visible and enabled, and the
        // settings manager still asks for it.
        if (mActivity != null && addRecipientEnabled && !isTooltipVisible()
                && ApiHolder.getApis().getSettingsManager().shouldShowAddRecipientTooltip()) {
            showAddRecipientTooltip();
        }
    }

    /**
     * Updates the following menu items - Add Subject, Convert to SMS/MMS, Delete subject,
     * Add to contact, Set priority and Send via SMS.
     * @param enableMenu
     *          Flag used to decide wether the mentioned menu items to be shown or not.
     */
    private void updateSubMenus(final boolean enableMenu) {
        mAddSubjectMenuItem.setVisible(enableMenu && getAddSubjectVisibility());
        mConvertToSmsMenuItem.setVisible(enableMenu && getConvertToSmsVisibility());
        mConvertToMmsMenuItem.setVisible(enableMenu && getConvertToMmsVisibility());
        mRemoveSubjectMenuItem.setVisible(enableMenu && getDeleteSubjectVisibility());

        mAddToContactMenuItem.setVisible(enableMenu && getAddContactVisibility());
        mSetPriorityMenuItem.setVisible(enableMenu && getSetPriorityAvailable());
        mSmsSendingMenuItem.setVisible(enableMenu
                && ComposerUtil.getSmsSendingVisibility(mComposer));
    }

    /**
     * Updates the Joyn specific menu items - Mute Chat, Send via Rich message and Leave Chat.
     * @param enableMenu
     *          Flag used to decide wether the mentioned menu items to be shown or not.
     */
    private void updateJoynSpecificMenus(final boolean enableMenu) {
        // The conversation id is cast to ConversationId, so every conversation handled here must
        // carry that id type.
        mMuteChatMenuItem.setVisible(enableMenu && ConversationCapabilitiesUtil.
                getMuteChatVisibility(
                        (ConversationId) mComposer.getConversation().getId()));
        mJoynSendingMenuItem.setVisible(enableMenu
                && ComposerUtil.getJoynSendingVisibility(mComposer));
        if (enableMenu) {
            // The Leave Chat visibility is settled by a background load, so the item keeps its
            // previous visibility until that load completes.
            setLeaveChatVisibilityAsync(mLeaveChatMenuItem);
        } else {
            mLeaveChatMenuItem.setVisible(false);
        }
    }

    /**
     * Updates the Wallpaper and chat specific menu items - Set Wallpaper and Clear Wallpaper.
     * @param enableMenu
     *          Flag used to decide wether the mentioned menu items to be shown or not.
     */
    private void updateWallpaperAndChatMenu(final boolean enableMenu) {
        mSetWallpaperMenuItem.setVisible(enableMenu && isCurrentConversationValidForWallPaper());
        if (enableMenu) {
            setClearWallpaperVisibilityAsync(mClearWallpaperMenuItem);
        } else {
            mClearWallpaperMenuItem.setVisible(false);
        }
    }

    /**
     * Updates the visibility of the 'Call contact' menu item.
     * @param enableMenu
     *          Flag used to decide wether the mentioned menu item to be shown or not.
     */
    private void updateCallContactMenu(final boolean enableMenu) {
        List<Participant> recipients = mComposer.getConversation().getParticipants();
        // The Call item is only considered for exactly one recipient; zero or several recipients
        // hide it.
        if (enableMenu && recipients.size() == 1) {
            String address = recipients.get(0).getLookedUpAddress();
            boolean isValidPhoneNumber = AddressUtil.isValidPhoneNumber(address);
            boolean isValidEmail = AddressUtil.isEmailAddress(address);

            // Any earlier lookup is cancelled first so a stale result cannot overwrite the
            // visibility decided for the current recipient.
            if (mSetCallContactVisibilityTask != null) {
                mSetCallContactVisibilityTask.cancel(true);
                mSetCallContactVisibilityTask = null;
            }

            // A valid phone number shows the item at once; with no looked-up address the contact
            // is resolved in the background instead.
            if (isValidPhoneNumber) {
                mCallContactMenuItem.setVisible(true);
            } else if (address == null) {
                mSetCallContactVisibilityTask = new SetCallContactVisibilityTask(mCallContactMenuItem);
                mSetCallContactVisibilityTask.execute(recipients.get(0));
            } else if (isValidEmail) {
                // An address that is neither a phone number nor an email, and not null, leaves the
                // item's visibility unchanged.
                mCallContactMenuItem.setVisible(false);
            }
        } else {
            mCallContactMenuItem.setVisible(false);
        }
    }

    /**
     * Shows the one-time Add Recipient tooltip anchored under the menu action; once dismissed, a
     * preference records that it was displayed.
     */
    private void showAddRecipientTooltip() {
        if (mActivity == null || !shallShowTooltip()) {
            return;
        }
        final View anchor = mActivity.findViewById(R.id.menu_add_recipient_to_chat);
        if (anchor == null) {
            return;
        }
        // The tooltip needs a Fragment callback that is not being removed, so it is not shown
        // while the fragment is being torn down.
        final Fragment fragment = mMenuCallback instanceof Fragment ? (Fragment) mMenuCallback : null;
        if (fragment == null || fragment.isRemoving()) {
            return;
        }

        TooltipDialog.Builder builder = new TooltipDialog.Builder();
        builder.mAnchorView = anchor;
        builder.mWidthResId = R.dimen.tooltip_add_recipient_width;
        builder.mToolTipTextResId = R.string.conversation_chat_tooltip_add_recepient;
        builder.mTooltipYOffsetResId = R.dimen.tooltip_add_recipient_y_offset;
        builder.mPlaceAboveAnchor = false;
        builder.mOnTooltipDismissListener = new TooltipDialog.OnTooltipDismissListener() {

            @Override
            public void onDismissTooltip(boolean doPerformClick) {
                SharedPreferences.Editor editor = ApiHolder.getApis().getSettingsManager()
                        .mSharedPreferences.edit();
                editor.putBoolean("pref_key_rcs_tooltip_add_recepient_displayed", true);
                editor.apply();
                if (doPerformClick) {
                    // A dismiss that asks for a click forwards it to the real menu action, so
                    // tapping the tooltip acts like tapping the item.
                    anchor.callOnClick();
                }
            }
        };
        mTooltipDialog = builder.build(mActivity);
        mTooltipDialog.showToolTip();
    }

    private boolean shallShowTooltip() {
        // The tooltip is only shown while the conversation is marked visible and no tooltip is
        // already showing, which prevents stacked dialogs.
        return ApiHolder.getApis().getConversationManager().mConversationVisibility
                && !isTooltipVisible();
    }

    private boolean isTooltipVisible() {
        return mTooltipDialog != null && mTooltipDialog.isShowing();
    }

    /**
     * Check if the wallpaper is allowed to use with current conversation.
     *
     * @return True if the wallpaper is supported for the conversation.
     */
    private boolean isCurrentConversationValidForWallPaper() {
        ConversationId conversationId = (ConversationId) mComposer.getConversation().getId();
        ConversationWallpaperManager.getInstance();
        return ConversationWallpaperManager.isWallpaperSupportedFor(conversationId.getType());
    }


    /**
     * Helper method for checking if the 'Add Recipient' menu option should
     * be enabled for the current conversation.
     *
     * @return True if 'Add Recipient' should be enabled, false if it should be disabled.
     */
    public final boolean shouldEnableAddRecipientMenu() {
        ConversationId conversationId = (ConversationId) mComposer.getConversation().getId();
        switch (conversationId.getType()) {
            case NO_CONVERSATION:
            case XMS_CONVERSATION:
                return false;
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                return ConversationCapabilitiesUtil.isAllowedToStartGroupConversation(conversationId);
            case JOYN_GROUP_CONVERSATION:
                return ConversationCapabilitiesUtil.isAllowedToInviteContactsToGroupConversation(conversationId);
        }
        // Any conversation type not listed above is reported as unsupported and treated as
        // disabled.
        ErrorUtil.handleUnsupportedCase("Unhandled conversation type " + conversationId.getType());
        return false;
    }

    /**
     * Helper method for checking if the 'Add Recipient' menu option should
     * be visible for the current conversation.
     *
     * @return True if 'Add Recipient' should be visible, false if it should not.
     */
    private boolean getAddRecipientVisibility() {
        ConversationId conversationId = (ConversationId) mComposer.getConversation().getId();
        switch (conversationId.getType()) {
            case NO_CONVERSATION:
            case XMS_CONVERSATION:
                return false;
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                return ConversationCapabilitiesUtil.
                        isContactOnetoOne((ConversationId) conversationId);
            case JOYN_GROUP_CONVERSATION:
                return true;
        }
        // Unlisted types are reported and treated as hidden.
        ErrorUtil.handleUnsupportedCase("Unhandled conversation type " + conversationId.getType());
        return false;
    }

    /**
     * Helper method to check if the 'Set Priority' is available.
     * @return True if there is an activity and priority is available.
     */
    private boolean getSetPriorityAvailable() {
        return (mActivity != null) && (SimCardUtil.isPriorityAvailable());
    }

    /**
     * Returns whether the "Add to Contacts" menu should be shown.
     * @return
     *          True if the recipient is not add to Contact.
     *          False if the recipient is already saved in contact.
     */
    private boolean getAddContactVisibility() {
        // A thread id of -1 means no thread exists yet; while the To field is shown the recipients
        // are still being edited, so the item stays hidden.
        if (mComposer.getConversation().getId().getThreadId() != -1
                && !mIsToFieldFragmentVisible) {
            if (mComposer.getConversation().getParticipants().size() > 0) {
                for (Participant recipient : mComposer.getConversation().getParticipants()) {
                    // A contact id of -1 marks a recipient not saved in contacts; only
                    // participants of type 1 qualify.
                    if (recipient.getContactId() == -1 && recipient.getType() == 1) {
                         return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the "add subject" menu should be shown.
     * @return
     *          True if the subject should be shown.
     *          False if the subject should not be shown.
     */
    private boolean getAddSubjectVisibility() {
        if (mComposer == null) {
            return false;
        }

        boolean visible = false;
        switch (mComposer.getConversation().getId().getType()) {
            case NO_CONVERSATION:
            case XMS_CONVERSATION:
                visible = subjectVisibilityAllowed();
                break;
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                // With no break, this case falls through into the empty JOYN_GROUP case; the
                // result is still decided only by the condition above.
                if (!mComposer.isComposingImMessage() && subjectVisibilityAllowed() && UiConfig.isRcseConfigured()) {
                    visible = true;
                }
            case JOYN_GROUP_CONVERSATION:
                break;
            default:
                break;
        }
        return visible;
    }

    /**
     * Opens a selector for wallpapers. Selectable options are image pickers
     * and, if the camera permission is granted, camera capture.
     */
    public final void onSelectWallpaper() {
        Intent intent;

        IntentFactory.getFactory();
        intent = IntentFactory.getImageContentPicker();
        List<Intent> intents = IntentFactory.resolveIntentHandlers(mActivity, intent);

        String cameraPermission = Manifest.permission.CAMERA;
        // The camera capture handlers are offered only when the camera permission is already
        // granted; nothing requests it here.
        if (PermissionUtils.hasPermission(mActivity, cameraPermission)) {
            List<Intent> cameraIntents = IntentFactory.resolveIntentHandlers(mActivity,
                    IntentFactory.getCameraCapture(null));

            for (Intent i : cameraIntents) {
                intents.add(i);
            }
        }

        // The first handler is the chooser's target; the rest are offered as initial intents.
        intent = intents.remove(0);
        // The first resolved handler becomes the chooser target and the rest are passed as extra
        // initial intents; this assumes at least one image picker resolved, since remove(0) throws
        // on an empty list.
        Intent choose = Intent.createChooser(intent,
                mActivity.getResources().getString(
                        R.string.conversations_strings_menu_action_set_wallpaper_txt));
        if (!intents.isEmpty()) {
            choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        }

        final Intent finalIntent = choose;
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PermissionUtils.hasPermission(mActivity, storagePermission)) {
            // Request code 106 must match the code the hosting activity checks in
            // onActivityResult.
            mActivity.startActivityForResult(choose, 106);
        } else {
            PermissionUtils.handleOptionalPermissionRequest(mActivity,
                    storagePermission,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionResponse(final boolean granted) {
                            if (granted) {
                                // When the permission is denied, nothing is started and no
                                // feedback is given.
                                mActivity.startActivityForResult(finalIntent, 106);
                            }
                        }
                    });
        }
    }

    private boolean getDeleteSubjectVisibility() {
        return mIsSubjectFieldVisibile && ComposerUtil.canShowSubjectMenuItem(mComposer);
    }

    private boolean subjectVisibilityAllowed() {
        return !mIsSubjectFieldVisibile && ComposerUtil.canShowSubjectMenuItem(mComposer);
    }

    /**
     * Sets the "Leave Chat" visibility asynchronously, based on the
     * permission fetched from the IM Service.
     *
     * @param menuItem
     *            option menu instance used to set visibility of "Leave Chat" Option.
     */
    private void setLeaveChatVisibilityAsync(final MenuItem menuItem) {
        final Conversation conversation = mComposer.getConversation();

        // Only Joyn group conversations can be left; every other type hides the item without
        // loading anything.
        if (conversation.getId().getType() != ConversationId.Type.JOYN_GROUP_CONVERSATION) {
            menuItem.setVisible(false);
            return;
        }

        // The load is keyed by the conversation key and defaults to false, so a failed permission
        // query keeps Leave Chat hidden.
        PropertyLoader propertyLoader = new HeavyProperty<Boolean>(conversation.getId().getKey()) {
            @Override
            public Boolean onBackground() throws Exception {
                return ApiHolder.getApis().getImPermissionApi().isAllowedToLeaveGroupConversation(
                        conversation.getId().getImConversationId().asGroupId());
            }
        }.byDefault(false)
        .loadWith(Forklift.getInstance());
        propertyLoader.mOnCompleteImpl = new OnComplete1<Boolean>() {
            @Override
            public void onComplete(final Boolean result) {
                menuItem.setVisible(result);
            }
        };
        // The load is forced to refresh, so a permission value cached earlier for this key is not
        // reused.
        propertyLoader.mForceRefresh = true;
        propertyLoader.start();
    }

    /**
     * Sets Clear Wallpaper visibility asynchronously, depending on whether
     * the conversation has a wallpaper.
     *
     * @param menuItem
     *            the "Clear Wallpaper" menu item.
     */
    private void setClearWallpaperVisibilityAsync(final MenuItem menuItem) {
        PropertyLoader loader = ConversationWallpaperManager
                .getInstance()
                .hasWallpaperAsHeavyProperty(
                        mActivity.getApplicationContext(),
                        (ConversationId) mComposer.getConversation().getId())
                .loadWith(Forklift.getInstance());
        loader.mOnCompleteImpl = new OnComplete1<Boolean>() {

            @Override
            public void onComplete(Boolean object) {
                menuItem.setVisible(object);
            }
        };
        loader.start();
    }

    /**
     * Helper method to handle "Convert to sms" Option menu.
     * @return
     *          True if the below conditions are satisfied, othwise false is returned.
     *          <ul>
     *          <li>The composer is not null.
     *          <li>Forcing the message type is enabled.
     *          <li>MmsConfig is Enabled.
     *          <li>The composer content type is 1.
     *          </ul>
     */
    private boolean getConvertToSmsVisibility() {
        // Content type 1 is the state that offers converting to SMS; 0 offers MMS, so at most one
        // of the two items is shown.
        return mComposer != null && mEnableForceMessageType && MmsConfig.getMmsEnabled()
                && mComposer.getComposerContentType() == 1;
    }

    /**
     * Helper method to handle "Convert to mms" Option menu.
     * @return
     *          True if the below conditions are satisfied, othwise false is returned.
     *          <ul>
     *          <li>The composer is not null.
     *          <li>Forcing the message type is enabled.
     *          <li>MmsConfig is Enabled.
     *          <li>The composer content type is 0.
     *          </ul>
     */
    private boolean getConvertToMmsVisibility() {
        return mComposer != null && mEnableForceMessageType && MmsConfig.getMmsEnabled()
                && mComposer.getComposerContentType() == 0;
    }
}
