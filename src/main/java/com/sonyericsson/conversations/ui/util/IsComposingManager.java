/*
 * Tracks whether the user is typing, driven by the text watcher callbacks. Non-empty text starts a
 * composing session or extends it, and empty text ends it. Each change is posted to ClockHandler,
 * which calls the listener, schedules a stop after the idle timeout, and re-reports typing every
 * minute. The mIsComposing flag is shared by afterTextChanged and the handler. cleanup drops all
 * pending messages and the listener. SendIsComposingTask is separate: it pushes a single typing
 * status to the IM service off the calling thread.
 */
package com.sonyericsson.conversations.ui.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import com.sonyericsson.conversations.ApiHolder;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.conversation.ImComposeEventListener;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImServiceException;
import com.velnenor.jms.setting.ImSettingApi;

/**
 * Tracks the composing state from text changes and reports
 * typing changes to a {@link ComposingListener}.
 */
public final class IsComposingManager implements TextWatcher {
    private static final int IS_COMPOSING_INIT = 1;
    private static final int IS_COMPOSING_RE_INIT = 2;
    private static final int REMOVE_STATUS_AND_IS_COMPOSING = 3;
    private static final int IS_COMPOSING_REFRESH = 4;
    private static final int IS_COMPOSING_STOP = 5;

    private ClockHandler mHandler;
    private long mIdleTimeOut;
    public boolean mIsComposing;
    private ComposingListener mTypingListener;

    public IsComposingManager(ComposingListener typingListener) {
        mIdleTimeOut = 0;
        // The no-argument Handler constructor binds to the looper of the constructing thread, so
        // the manager must be created on a thread with a looper, such as the UI thread.
        mHandler = new ClockHandler();
        mIsComposing = false;
        ImSettingApi imSettingsApi = ApiHolder.getApis().getImSettingApi();
        if (imSettingsApi == null) {
            LogUtil.e("Failed to set composing idle timeout since settingsmanager is not available!");
            // Without the setting, the stop timer is pushed to Integer.MAX_VALUE milliseconds,
            // about 24.8 days. The session then in practice ends only on empty text or a sent
            // message.
            mIdleTimeOut = Integer.MAX_VALUE;
        } else {
            try {
                mIdleTimeOut = imSettingsApi.getComposingTimeout();
            } catch (ImServiceException e) {
                LogUtil.log("Unable to determine composing idle timeout").flushAsError(e);
                mIdleTimeOut = Integer.MAX_VALUE;
            }
        }
        mTypingListener = typingListener;
    }

    public interface ComposingListener {
        void onTypingChanged(boolean isTyping);
    }

    public void cleanup() {
        // A null token removes every pending message and callback of this handler, so no stop or
        // refresh fires after cleanup.
        mHandler.removeCallbacksAndMessages(null);
        mTypingListener = null;
    }

    public void messageWasSent() {
        mHandler.sendEmptyMessage(REMOVE_STATUS_AND_IS_COMPOSING);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        int length = s.length();
        // Typing "a" while idle posts INIT and sets the flag at once, before the handler runs.
        // Further keystrokes therefore post only RE_INIT, even when several arrive before INIT is
        // handled.
        if (length > 0) {
            if (!mIsComposing) {
                mHandler.sendEmptyMessage(IS_COMPOSING_INIT);
                mIsComposing = true;
            } else {
                mHandler.sendEmptyMessage(IS_COMPOSING_RE_INIT);
            }
        } else {
            // Clearing the text posts STOP even if no session is active, so the listener may be
            // told "not typing" more than once.
            mHandler.sendEmptyMessage(IS_COMPOSING_STOP);
        }
    }

    public static void startSendIsComposingTask(ImConversationApi imConversationApi, ImConversationId conversationId, boolean isTyping) {
        new SendIsComposingTask(imConversationApi, conversationId, isTyping).execute();
    }

    final class ClockHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case IS_COMPOSING_INIT:
                // Delays are in milliseconds, so the idle timeout from the settings is treated as
                // milliseconds.
                mTypingListener.onTypingChanged(true);
                // stop after the idle timeout without typing; refresh the typing state every minute
                mHandler.sendEmptyMessageDelayed(IS_COMPOSING_STOP, mIdleTimeOut);
                mHandler.sendEmptyMessageDelayed(IS_COMPOSING_REFRESH, 60000L);
                break;
            case IS_COMPOSING_RE_INIT:
                // The old stop is removed before a new one is queued, so only one stop stays
                // pending. Without this, the first timeout would end the session while the user is
                // still typing.
                mHandler.removeMessages(IS_COMPOSING_STOP);
                mHandler.sendEmptyMessageDelayed(IS_COMPOSING_STOP, mIdleTimeOut);
                break;
            case IS_COMPOSING_STOP:
                mIsComposing = false;
                mTypingListener.onTypingChanged(false);
                mHandler.removeMessages(IS_COMPOSING_REFRESH);
                break;
            case IS_COMPOSING_REFRESH:
                // Re-queues itself every 60000 ms, so the "typing" report repeats until STOP or a
                // sent message removes it.
                mTypingListener.onTypingChanged(true);
                mHandler.sendEmptyMessageDelayed(IS_COMPOSING_REFRESH, 60000L);
                break;
            case REMOVE_STATUS_AND_IS_COMPOSING:
                // Message has been sent.
                mIsComposing = false;
                mTypingListener.onTypingChanged(false);
                // Both timers are cancelled, so a pending stop or refresh cannot report again
                // after the message is sent.
                mHandler.removeMessages(IS_COMPOSING_STOP);
                mHandler.removeMessages(IS_COMPOSING_REFRESH);
                break;
            default:
                return;
            }
        }
    }

    /**
     * Being static, the task holds no reference to the manager and sends exactly one status per
     * execution.
     */
    static final class SendIsComposingTask extends AsyncTask<Void, Void, Void> {

        private final ImConversationApi mImConversationApi;
        private final ImConversationId mImConversationId;
        private final boolean mIsTyping;

        SendIsComposingTask(final ImConversationApi imConversationApi, final ImConversationId id, final boolean isTyping) {
            mImConversationApi = imConversationApi;
            mImConversationId = id;
            mIsTyping = isTyping;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return sendComposingStatus();
        }

        private Void sendComposingStatus() {
            // A service failure is only logged; the task always returns null and does not retry.
            try {
                mImConversationApi.setComposingStatus(mImConversationId,
                        mIsTyping ? ImComposeEventListener.ImComposingStatus.IS_TYPING
                                : ImComposeEventListener.ImComposingStatus.IS_NOT_TYPING);
            } catch (ImServiceException e) {
                LogUtil.log("Failed to set composing state for session '")
                        .add(mImConversationId)
                        .add("'").flushAsError(e);
            }
            return null;
        }
    }

}
