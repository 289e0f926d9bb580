package com.sonyericsson.conversations.ui.util;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;

import java.io.IOException;

/**
 * Task to mark the controller's message as read and then update the badge icon.
 */
public final class MarkMessageReadTask extends HeavyTask {

    final MessageActionsController controller;

    /**
     * @param controller the controller instance to use
     */
    public MarkMessageReadTask(MessageActionsController controller) {
        this.controller = controller;
    }

    @Override
    public void onBackground() throws IOException {
        // Runs off the UI thread; the controller must hold a message. The badge updates only after
        // marking succeeds.
        controller.mMessage.setRead();

        mOnCompleteImpl = new OnComplete0() {
            @Override
            public void onComplete() {
                ApiHolder.getApis().getNotificationManager().updateBadgeIcon();
            }
        };
    }

}
