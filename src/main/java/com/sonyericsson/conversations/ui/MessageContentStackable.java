package com.sonyericsson.conversations.ui;

/**
 * The interface for message content views that need information about whether
 * other message views are around it, on both sides.
 */
interface MessageContentStackable extends MessageContent {

    /**
     * Whether or not this message bubble has a stacked neighbor.
     * @param stacked True if there is a stacked neighbor.
     */
    void setStacked(boolean stacked);

}
