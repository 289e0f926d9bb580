package com.velnenor.conversations.transaction;

import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * Sends one composed message: it is first stored as ready to send, then handed to the network.
 */
public interface MessageSender {
    /**
     * Stores the message where it waits to be sent.
     *
     * @return The uri of the stored message.
     */
    Uri prepareForSendMessage() throws MmsException;

    /**
     * Sends the message.
     *
     * @param token A token identifying this send.
     * @return True if the message is sent in the background.
     */
    boolean sendMessage(long token) throws MmsException;
}
