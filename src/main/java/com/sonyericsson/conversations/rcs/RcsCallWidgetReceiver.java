/*
 * Handles a press on the call widget by starting a send-message-from-call-UI handle intent that
 * carries the phone number from the widget's intent.
 */
package com.sonyericsson.conversations.rcs;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.conversations.ui.IntentFactory;
import com.velnenor.callwidgetframework.CallWidgetActionReceiver;

/**
 * Call widget receiver for starting a SendMessageFromCallUiActivity when an add message call widget is pressed.
 */
public class RcsCallWidgetReceiver extends CallWidgetActionReceiver {

    @Override
    public final void onWidgetSelected(Context context, Intent intent) {
        Intent sendMessageFromCallUiHandleIntent = IntentFactory.getFactory().getSendMessageFromCallUiHandleIntent(context);
        // The number is copied as-is, so a missing number is passed on as a null extra.
        sendMessageFromCallUiHandleIntent.putExtra(Intent.EXTRA_PHONE_NUMBER,
                intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        sendMessageFromCallUiHandleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendMessageFromCallUiHandleIntent);
    }
}
