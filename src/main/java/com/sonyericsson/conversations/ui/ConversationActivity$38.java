/*
 * Handles a pick from the add-media list: the picked row's item id chooses which picker, camera or
 * editor the AddMediaController launches for the composer. mStartOtherActivity is raised before
 * launching and lowered again only for an unknown id, and a missing target activity is caught and
 * logged.
 */
package com.sonyericsson.conversations.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.SmsMessage;
import com.sonyericsson.conversations.ui.util.AddMediaController;

class ConversationActivity$38 implements DialogInterface.OnClickListener {
    final ConversationActivity activity;
    final AddMediaController mediaController;

    ConversationActivity$38(ConversationActivity activity, AddMediaController controller) {
        this.activity = activity;
        this.mediaController = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        activity.mStartOtherActivity = true;
        try {
            // Switches on the adapter's item id, not the position: 0 pictures, 1 camera, 2 video
            // picker, 3 video camera, 4 audio picker, 5 slideshow editor.
            switch ((int) activity.mAddMediaListAdapter.getItemId(which)) {
                case 0:
                    mediaController.launchPicturePicker();
                    break;

                case 1:
                    // The input method is hidden before both camera launches but not before the
                    // pickers.
                    activity.hideInputMethod();

                    mediaController.launchCamera();
                    break;

                case 2:
                    mediaController.launchVideoPicker();
                    break;

                case 3: {
                    activity.hideInputMethod();

                    // The room left is the limit minus the current size: a 300000 limit with
                    // 120000 already used passes 180000.
                    int maxSize = MmsConfig.getMaxMessageSizeWithOverhead();
                    int currentSize = activity.getCurrentMessageSize();
                    mediaController.launchVideoCamera(maxSize - currentSize);
                    break;
                }
                case 4: {
                    int maxSize = MmsConfig.getMaxMessageSizeWithOverhead();
                    int currentSize = activity.getCurrentMessageSize();
                    mediaController.launchAudioPicker(maxSize - currentSize);
                    break;
                }
                case 5:
                    // An empty or SMS message is forced to the multimedia type
                    // and saved as a draft so the slideshow editor has a
                    // message uri to work on.
                    if (activity.mComposer != null) {
                        Message message = activity.mComposer.getMessage();
                        if (message == null || (message instanceof SmsMessage)) {
                            activity.mComposer.allowEmptyMessage(true);
                            activity.mComposer.forceMessageType(1);
                        }
                        try {
                            // A failed save is ignored and the editor still opens with whatever
                            // uri the message has.
                            activity.mComposer.saveDraft();
                        } catch (MmsException e) {
                            // Can't do much here.
                        }
                        mediaController.launchSlideshowEdior(activity.mComposer.getMessage()
                                .getUri(), activity.getCurrentConversationParticipants());
                    }
                    break;

                default:
                    // An unknown id launches nothing, so the flag is cleared again.
                    activity.mStartOtherActivity = false;
                    break;
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
