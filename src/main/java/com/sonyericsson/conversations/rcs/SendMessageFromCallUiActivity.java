/*
 * Turns an incoming send-message-from-call-UI intent into an SMS compose intent for the given
 * number and starts it.
 */
package com.sonyericsson.conversations.rcs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.conversations.ui.IntentFactory;

/**
 * Activity to start a new message activity with the number provided by the intent.
 */
public class SendMessageFromCallUiActivity extends Activity {

    private static final String SEND_MESSAGE_FROM_CALL_UI_ACTION =
            "com.sonyericsson.conversations.rcs.action.SEND_MESSAGE_FROM_CALL_UI";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Intents with any other action, or with no action, are ignored and nothing is started.
        if (intent != null && SEND_MESSAGE_FROM_CALL_UI_ACTION.equals(intent.getAction())) {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            Intent sendMessage;
            // A missing number becomes an empty string, so the factory is never given null.
            sendMessage = IntentFactory.getFactory().getSendToSmsMessageIntent(this, phoneNumber == null ? "" : phoneNumber);
            // SINGLE_TOP reuses the target activity if it is already on top instead of stacking a
            // second copy.
            sendMessage.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(sendMessage);
        }
    }
}
