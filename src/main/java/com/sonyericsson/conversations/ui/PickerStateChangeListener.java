package com.sonyericsson.conversations.ui;

import com.sonyericsson.conversations.ui.attachments.AttachmentBarContainer;

/**
 * A picker shown in the attachment bar container, told of the container's state changes.
 */
public interface PickerStateChangeListener {

    /**
     * Called when the container's picker state changes, and when the picker is selected.
     *
     * @param state The new state of the container.
     */
    void onPickerStateChange(AttachmentBarContainer.PickerState state);

    /**
     * @return true if the picker's content is at its top, so a swipe down may close the picker.
     */
    boolean canSwipeDown();
}
