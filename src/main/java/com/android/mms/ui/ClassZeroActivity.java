package com.android.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Shows a class 0 (flash) SMS, or a warning text, in a dialog; the message is not stored.
 * The intent carries either the received SMS or the text in "CLASS_ZERO_BODY" (a warning, or a
 * cell broadcast through the CellBroadcastActivity alias).
 */
public class ClassZeroActivity extends Activity {
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String body;
        // The text extra wins over any SMS in the intent.
        if (getIntent().hasExtra("CLASS_ZERO_BODY")) {
            body = getIntent().getStringExtra("CLASS_ZERO_BODY");
        } else {
            StringBuilder text = new StringBuilder();
            // The segments of a multipart SMS are joined in the order the intent gives them.
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(getIntent())) {
                text.append(message.getDisplayMessageBody());
            }
            body = text.toString();
        }
        mDialog = new AlertDialog.Builder(this)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // mDialog is set in every onCreate, so it is never null here; dismissing keeps the dialog
        // window from outliving the activity.
        mDialog.dismiss();
        super.onDestroy();
    }
}
