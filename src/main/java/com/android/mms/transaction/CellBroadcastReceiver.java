/*
 * Turns incoming cell broadcast intents into a text body and passes it to the cell broadcast
 * activity. onReceive uses reflection to check whether SmsCbMessage has a public
 * createFromPdu(byte[]) method. Without it, the message arrives ready-made in the "message" extra
 * (onReceiveOnJB). With it, the raw PDUs in the "pdus" extra are parsed one by one and joined
 * (onReceiveOnICS). Both paths strip trailing '@' padding with removeMsgBodyTrailingChar and start
 * the activity only when isDisplayCBAllowed agrees. No state is kept between broadcasts.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsCbMessage;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsConfig;

import java.lang.reflect.Method;

/**
 * Receives cell broadcast messages and shows their text in the cell broadcast activity.
 */
public class CellBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CellBroadcastReceiver";
    /**
     * isDisplayCBAllowed compares this with Build.BRAND using case-sensitive equals; a device
     * reporting exactly this brand never shows broadcasts, whatever MmsConfig says.
     */
    public static final String BRAND_DOCOMO = "docomo";

    /**
     * Resolved inside the receiving package through setClassName; the text reaches the activity in
     * the CLASS_ZERO_BODY extra.
     */
    public static final String CELL_BROADCAST_ACTIVITY_ALIAS = 
    	"com.android.mms.ui.CellBroadcastActivity";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set only when reflection finds the public method; if it is absent, getMethod throws
        // NoSuchMethodException and the flag stays false.
        boolean isCreateFromPduExsit = false;
        try {
            Method createFromPduMethod = SmsCbMessage.class.getMethod(
                    "createFromPdu", new Class[] { byte[].class });
            if (createFromPduMethod != null) {
                isCreateFromPduExsit = true;
            }
        } catch (NoSuchMethodException e) {
        }
        if (!isCreateFromPduExsit) {
            onReceiveOnJB(context, intent);
        } else {
            onReceiveOnICS(context, intent);
        }
    }

    public void onReceiveOnJB(Context context, Intent intent) {
        // Both capitalizations of the action are accepted; any other action is dropped without
        // logging.
        if ("android.provider.Telephony.SMS_CB_RECEIVED".equals(intent.getAction()) ||
                "android.provider.telephony.SMS_CB_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "Received CB message on JB");
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, "received SMS_CB_RECEIVED_ACTION with no extras!");
            } else {
                SmsCbMessage message = (SmsCbMessage) extras.get("message");
                // A missing message ends handling with no log and no activity.
                if (null != message) {
                    String msgBody = message.getMessageBody();
                    msgBody = removeMsgBodyTrailingChar(msgBody);

                    if (isDisplayCBAllowed(context)) {
                        Intent broadcastIntent = new Intent().setClassName(context,
                            CELL_BROADCAST_ACTIVITY_ALIAS).
                            putExtra("CLASS_ZERO_BODY", msgBody);
                            // NEW_TASK is needed to start an activity from a receiver context;
                            // MULTIPLE_TASK lets each broadcast open its own task.
                            broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            context.startActivity(broadcastIntent);
                    } else {
                        Log.e(TAG, "ignoring unprivileged action received " + intent.getAction());
                    }
                }
            }
        }
    }

    public void onReceiveOnICS(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_CB_RECEIVED".equals(intent.getAction()) ||
                "android.provider.telephony.SMS_CB_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "Received CB message on ICS");

            // A missing "pdus" extra leaves pdus null, and handling returns below without logging
            // anything.
            byte[][] pdus = null;
            Object[] pduObjs = (Object[]) intent.getSerializableExtra("pdus");
            if (pduObjs != null) {
                pdus = new byte[pduObjs.length][];
                for (int i = 0; i < pduObjs.length; i++) {
                    pdus[i] = (byte[]) pduObjs[i];
                }
            }
            if (pdus != null) {
                Log.d(TAG, "Received " + pdus.length + " CB pdus");
            } else {
                return;
            }

            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pdus.length; i++) {
                SmsCbMessage cbMessage = null;
                // The method is looked up again for each PDU. A failure to look it up or to parse
                // the PDU is logged and that PDU is skipped, so the joined body may be partial or
                // empty.
                try {
                    Method createFromPduMethod = SmsCbMessage.class.getMethod(
                            "createFromPdu", new Class[] { byte[].class });
                    if (createFromPduMethod != null) {
                        cbMessage = (SmsCbMessage) createFromPduMethod
                                .invoke(SmsCbMessage.class, new Object[] { pdus[i] });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Could not createFromPdu", e);
                }
                if (null != cbMessage) {
                    String msgBody = cbMessage.getMessageBody();
                    // Each segment is trimmed before it is appended, so padding between segments
                    // disappears: "Hi@@" followed by " there@" joins to "Hi there".
                    body.append(removeMsgBodyTrailingChar(msgBody));
                }
            }

            String bodyStr = body.toString();
            Log.d(TAG, "CB text: " + bodyStr);

            // Unlike the JB path, a refusal here is not logged, and an empty body still starts the
            // activity when display is allowed.
            if (isDisplayCBAllowed(context)) {
                Intent broadcastIntent = new Intent().setClassName(context,
                    CELL_BROADCAST_ACTIVITY_ALIAS).
                    putExtra("CLASS_ZERO_BODY", bodyStr);
                    broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(broadcastIntent);
            }
        }
    }

    private boolean isDisplayCBAllowed(Context context) {
        return Build.BRAND.equals(BRAND_DOCOMO) ?
                false : MmsConfig.isCellBroadcastEnabled();
    }

    /**
     * Removes trailing '@' characters from a cell broadcast message body,
     * always keeping the first character.
     */
    private final String removeMsgBodyTrailingChar(String body) {
        if (!TextUtils.isEmpty(body)) {
            final char trimChar = '@';
            int i = 0;
            // The scan stops at index 1, so the first character is never checked or removed: "@@@"
            // becomes "@" and "a@@" becomes "a". Null or empty input is returned unchanged.
            for (i = body.length() - 1; i > 0; i--) {
                if (body.charAt(i) != trimChar) {
                    break;
                }
            }
            body = body.substring(0, i + 1);
        }
        return body;
    }
}
