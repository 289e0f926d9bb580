/*
 * Drives the soft keyboard for the attachment bar fragment on the main thread. It holds the
 * fragment weakly, so queued messages do not keep a finished fragment alive. setKeyboard cancels
 * any pending work and tries at once. If that attempt fails, it posts a retry message whose arg1
 * counts attempts, re-sent every 50 ms until the limit. A focus check is queued on construction.
 * Messages that arrive while the fragment is not resumed use up a retry instead of acting.
 */
package com.sonyericsson.conversations.ui.attachments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sonyericsson.conversations.R;
import com.velnenor.conversations.debug.ErrorUtil;

import java.lang.ref.WeakReference;

final class AttachmentBarHandler extends Handler {

    private static final int MSG_SHOW_INPUT = 1;

    private static final int MSG_HIDE_INPUT = 2;

    private static final int MSG_CLEAR_FOCUS = 3;

    /**
     * Trace: the direct attempt fails and posts arg1 1, then failures re-send 2, 3 and 4, and arg1
     * 4 is not re-sent. That makes five attempts in about 200 ms.
     */
    private static final int RETRY_LIMIT = 4;

    private static final int RETRY_DELAY = 50;

    private static final long CLEAR_FOCUS_DELAY = 200;

    /**
     * The owner of this handler.
     */
    private final WeakReference<AttachmentBarFragment> mAbfWeakRef;

    /**
     * The focus check is queued with arg1 0; if the fragment is not resumed when it arrives, it is
     * re-sent under the same retry limit.
     */
    AttachmentBarHandler(AttachmentBarFragment abf) {
        super(Looper.getMainLooper());
        mAbfWeakRef = new WeakReference<AttachmentBarFragment>(abf);
        // Check the input focus after a short delay.
        sendMessageDelayed(Message.obtain(this, MSG_CLEAR_FOCUS, 0, 0),
                CLEAR_FOCUS_DELAY);
    }

    /**
     * Removing all three message kinds first makes the latest request win over older retries and
     * the initial focus check.
     */
    public void setKeyboard(boolean open) {
        final AttachmentBarFragment abf = mAbfWeakRef.get();
        if (abf == null) {
            return;
        }
        removeMessages(MSG_CLEAR_FOCUS);
        removeMessages(MSG_SHOW_INPUT);
        removeMessages(MSG_HIDE_INPUT);
        if (!showKeyboard(abf, open)) {
            // Try again later.
            resendMessage(Message.obtain(this, open ? MSG_SHOW_INPUT : MSG_HIDE_INPUT, 0, 0));
        }
    }

    private void resendMessage(Message message) {
        int arg1 = message.arg1;
        if (arg1 < RETRY_LIMIT) {
            Message newMsg = Message.obtain(
                    this, message.what, arg1 + 1, 0, message.obj);
            sendMessageDelayed(newMsg, RETRY_DELAY);
        }
    }

    @Override
    public void handleMessage(final Message message) {
        AttachmentBarFragment abf = mAbfWeakRef.get();
        if (abf == null) {
            return;
        }
        if (!abf.isResumed()) {
            resendMessage(message);
            return;
        }
        switch (message.what) {
            case MSG_SHOW_INPUT:
                if (!showKeyboard(abf, true)) {
                    resendMessage(message);
                }
                break;
            case MSG_HIDE_INPUT:
                if (!showKeyboard(abf, false)) {
                    resendMessage(message);
                }
                break;
            case MSG_CLEAR_FOCUS:
                checkOrRequestValidFocus(abf);
                break;
            default:
                ErrorUtil.handleUnsupportedCase("AttachmentBarHandler received unsupported message: "
                        + message.what);
                break;
        }
    }

    /**
     * True only when the input method reports success. Hiding needs the fragment's view to have a
     * window token. Showing needs a valid focused input; when focus is elsewhere, the helper only
     * requests it and returns null, so this attempt fails and a retry finds the focus.
     */
    boolean showKeyboard(AttachmentBarFragment abf, boolean show) {
        Activity parentActivity = abf.getActivity();
        if (parentActivity == null) {
            return false;
        }

        InputMethodManager inputManager =
                (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            return false;
        }
        if (!show) {
            final View view = abf.getView();
            if (view == null) {
                return false;
            }
            final IBinder windowToken = view.getWindowToken();
            if (windowToken != null &&
                    inputManager.hideSoftInputFromWindow(windowToken, 0)) {
                return true;
            }
            return false;
        }

        View inputView = checkOrRequestValidFocus(abf);
        if (inputView == null) {
            return false;
        }
        return inputManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Requests focus on the edit text view if no valid input view has focus.
     * Will not request focus if there is no window focus.
     *
     * @return The currently focused valid input view, or null
     */
    private static View checkOrRequestValidFocus(AttachmentBarFragment abf) {
        View inputView = null;
        Activity parentActivity = abf.getActivity();
        if (parentActivity != null && parentActivity.hasWindowFocus()) {
            View currentFocus = parentActivity.getCurrentFocus();
            if (currentFocus != null && isValidInputView(currentFocus)) {
                inputView = currentFocus;
            } else {
                // Be sure we request the focus for the edit text only when
                // it in a good window and there is actually no focus on it.
                EditText editText = getEditTextView(abf);
                if (editText != null) {
                    editText.requestFocus();
                }
            }
        }
        return inputView;
    }

    private static boolean isValidInputView(View view) {
        return view.getId() == R.id.recipient_view
                || view.getId() == R.id.conversation_edit_subject
                || view.getId() == R.id.conversation_edit_text;
    }

    /**
     * Returns null while the fragment has no attachment target; it is reached only after the
     * activity was checked for null.
     */
    private static EditText getEditTextView(AttachmentBarFragment abf) {
        Activity parentActivity = abf.getActivity();
        if (abf.mAttachmentTarget == null) {
            return null;
        }
        return (EditText)parentActivity.findViewById(R.id.conversation_edit_text);
    }
}
