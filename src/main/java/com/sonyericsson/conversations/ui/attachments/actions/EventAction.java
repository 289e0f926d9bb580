/*
 * Lets the user pick a calendar event and attach its URI as an event attachment. The calendar
 * picker is launched for a result, and handleActivityResult either sends the attachment or shows a
 * failure toast.
 */
package com.sonyericsson.conversations.ui.attachments.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.attachments.AttachmentBarAction;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.PackageUtil;

public final class EventAction extends AttachmentBarAction {

    @Override
    public final boolean isAvailable(Context context) {
        IntentFactory factory = IntentFactory.getFactory();
        // Available only when the calendar picker intent resolves to an enabled activity.
        return PackageUtil.isActivityEnabled(context, factory.getCalendarPicker());
    }

    @Override
    public final void handleButtonClicked() {
        IntentFactory factory = IntentFactory.getFactory();
        getParent().requestResult(mMenuItemEnum, factory.getCalendarPicker());
    }

    @Override
    public final void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A success without a data URI is treated as a failure.
            if (data.getData() == null) {
                showAddFailToast();
                return;
            }

            Attachment.Builder builder = new Attachment.Builder();
            builder.mNewUri = data.getData();
            builder.mNewIsEvent = true;
            getParent().sendAttachment(builder.build(),
                    ViewUtils.isPortraitMode());

        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Cancellation is silent; any other non-OK code counts as a failure and shows the same
            // toast.
            showAddFailToast();
        }
    }

    /**
     * Long toast with no gravity, shown on the parent's current context.
     */
    private void showAddFailToast() {
        ToastUtil.showToast(getParent().getContext(),
                R.string.conversations_strings_fail_reason_could_not_add_vcalendar_txt,
                Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
    }
}
