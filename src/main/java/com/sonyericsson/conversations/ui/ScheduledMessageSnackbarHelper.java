package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * Tells at the bottom of the screen, for a few seconds, that a message was scheduled and for
 * when, with a way to the list of scheduled messages.
 */
public final class ScheduledMessageSnackbarHelper {

    private static final long SHOW_TIME_MS = 4000;

    private final Activity mActivity;

    private final View mRootView;

    private PopupWindow mPopup;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissPopup();
        }
    };

    public ScheduledMessageSnackbarHelper(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
    }

    public void showMessageScheduledSnackbar(long scheduledTime) {
        dismissPopup();
        View content = LayoutInflater.from(mActivity).inflate(
                R.layout.semc_scheduled_message_snackbar, null);
        ((TextView) content.findViewById(R.id.scheduled_message_snackbar_text)).setText(
                mActivity.getString(R.string.conversations_strings_message_scheduled_txt,
                        DateUtils.formatDateTime(mActivity, scheduledTime,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
        content.findViewById(R.id.scheduled_message_snackbar_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        mActivity.startActivity(
                                new Intent(mActivity, ScheduledMessagesListActivity.class));
                    }
                });
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
        mRootView.postDelayed(mDismissRunnable, SHOW_TIME_MS);
    }

    public void dismissPopup() {
        mRootView.removeCallbacks(mDismissRunnable);
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }
}
