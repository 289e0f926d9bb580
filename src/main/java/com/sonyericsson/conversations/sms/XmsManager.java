package com.sonyericsson.conversations.sms;

import com.velnenor.conversations.debug.LogUtil;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XmsManager {
    /**
     * Copy-on-write lets listeners unregister while xmsReceived iterates, without a
     * ConcurrentModificationException.
     */
    public Collection<XmsReceivedListener> mListeners = new CopyOnWriteArrayList<XmsReceivedListener>();

    public final void xmsReceived(String sender) {
        if (LogUtil.DEBUG_LOG) {
            LogUtil.d(sender);
        }
        // Each listener sees the list as it was when iteration began; one that is added during
        // delivery waits for the next message.
        for (XmsReceivedListener listener : mListeners) {
            listener.onXmsReceived(sender);
        }
    }

    public final void unRegisterXmsReceivedListener(XmsReceivedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The listener interface for receiving sms and mms events.
     */
    public interface XmsReceivedListener {
        /**
         * Invoked when a sms or mms is received.
         *
         * @param sender the Address of the sender
         */
        void onXmsReceived(final String sender);
    }
}
