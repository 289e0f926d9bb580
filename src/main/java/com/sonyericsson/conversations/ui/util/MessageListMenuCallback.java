package com.sonyericsson.conversations.ui.util;

import android.content.Intent;

/**
 * Callback used by the {@link MessageListFragment} when menu items are selected
 * by end users and the action could not be handled only by the fragment.
 */
public interface MessageListMenuCallback {

    /**
     * Called when the user selects to set a priority for a MMS message.
     */
    void onSetPriority();

    /**
     * Called if the user selects to add a new To field in a group conversation
     * only for the MMS service.
     *
     * @param intent The result from PICK_CONTACTS action.
     * @param numRecipientField The number of recipients in the From-field.
     */
    void onAddRecipientForToField(Intent intent, int numRecipientField);

    /**
     * Called if the user selects to add subject field for a MMS message.
     */
    void onAddSubject();

    /**
     * Called if the user selects to remove subject field for a MMS message.
     */
    void onRemoveSubject();

    /**
     * Called if the user selects to set wallpaper of a conversation.
     */
    void onWallpaperSelected();

    /**
     * Called if the user selects to mute a group conversation.
     */
    void onMuteGroupConversation();

    /**
     * Called if the user selects to convert a SMS message to a MMS message.
     */
    void onConvertToMms();

    /**
     * Called if the user selects to convert a MMS message to a SMS message.
     */
    void onConvertToSms();

    /**
     * Called if the user selects to set the sending technology to SMS.
     */
    void onSetSmsSendingTechnology();

    /**
     * Called if the user selects to set the sending technology to JOYN.
     */
    void onSetJoynSendingTechnology();

    /**
     * Called if the user selects to add a contact.
     */
    void onAddToContact();

    /**
     * Called if the user selects to leave conversation
     */
    void onLeaveImGroupConversation();
}
