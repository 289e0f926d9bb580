package com.sonyericsson.conversations.ui;

import android.content.Intent;
import android.net.Uri;

import com.velnenor.jms.ImGroupConversationId;

/**
 * Callback from the {@link EditorFragment} to the controller of the activity hosting it.
 */
public interface EditorFragmentCallback {

    /**
     * Called when the send button is clicked.
     *
     * @param subId the subscription to send on
     */
    void onClickSendMessage(int subId);

    /**
     * Called when the preview button is clicked.
     */
    void onClickPreBtn();

    /**
     * Called once the editor's activity has been created.
     */
    void onEditorFragmentAttached();

    /**
     * Called when the user has left the group conversation.
     */
    void onLeaveImGroupConversation(ImGroupConversationId imConversationId);

    /**
     * Called when a recipient is to be picked for the To field.
     */
    void onAddRecipientForToField(Intent intent, int requestCode);

    /**
     * Called when the user selects to add the recipient to contacts.
     */
    void onAddToContact();

    /**
     * Called when the composer is to be converted to SMS (0) or MMS.
     */
    void onConvertToMessageType(int messageType);

    /**
     * Called with the picked wallpaper, or null to remove it.
     */
    void onWallpaperSelected(Uri wallpaperUri);

    /**
     * Called when the user mutes the group conversation.
     */
    void onMuteGroupConversation();

    /**
     * Called when content was deleted from the pile view.
     */
    void onPileViewContentDeleted();

    /**
     * Called when the editor asks for the message list to show its end.
     */
    void requestEditorFocus();
}
