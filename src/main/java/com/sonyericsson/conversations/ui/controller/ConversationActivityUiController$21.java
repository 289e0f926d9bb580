/*
 * Handles the choice made in an image resize dialog by either resizing the captured files before
 * sending or sending them as they are. The conversation, message and file Uri list are captured at
 * construction and reused on whichever path runs. Dismissal is reported separately through the
 * controller's static access$3602$4898b7c7 method.
 */
package com.sonyericsson.conversations.ui.controller;

import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.messages.dialogs.ImResizeDialog;
import com.sonyericsson.conversations.model.JoynMessage;

import java.util.List;

final class ConversationActivityUiController$21 implements ImResizeDialog.ImResizeDialogListener {
    final ConversationActivityUiController this$0;
    final Conversation val$conversation;
    final List val$fileUriList;
    final JoynMessage val$joynMessage;

    ConversationActivityUiController$21(ConversationActivityUiController controller, Conversation conversation, JoynMessage joynMessage, List fileUriList) {
        this.this$0 = controller;
        this.val$conversation = conversation;
        this.val$joynMessage = joynMessage;
        this.val$fileUriList = fileUriList;
    }

    public void onDialogDismissed() {
        ConversationActivityUiController.access$3602$4898b7c7(this.this$0);
    }

    public void onResizeDialogChoice(ImResizeDialog.FileResizeSendOption option) {
        // The send animation starts before the branch, so it runs for both options.
        this.this$0.mEditorFragment.runSendAnimation();
        if(option == ImResizeDialog.FileResizeSendOption.RESIZED) {
            this.this$0.resizeMediaAndCreateGroupConversationIfNeeded(this.val$conversation, this.val$joynMessage, this.val$fileUriList);
        } else {
            // Any option other than RESIZED sends the original files with the controller's
            // mSendMessageListener, then calls cleanupUiResizingMessage, which the RESIZED branch
            // does not call here.
            this.this$0.sendJoynMessage(this.val$conversation, this.val$joynMessage, this.val$fileUriList, this.this$0.mSendMessageListener);
            this.this$0.cleanupUiResizingMessage();
        }
    }
}
