package com.sonyericsson.conversations.util;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.CdmaSmsAddress;
import com.android.internal.telephony.cdma.sms.UserData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Utilities for copying sms to SIM card
 */
public class SimCardUtils {
    private static final String TAG = "SimCardUtils";
    private static final int GSM_TPDU_MAX_SIZE = 160;
    private static final int CDMA_PDU_MAX_SIZE = 255;

    private static final int SCTS_SIZE = 7;
    /**
     * Convert date to BCD encoded time stamp bytes
     *
     * @return  byte of data
     */
    private static byte[] convertDateToBcdByte(long date) {

        byte[] dateByte = new byte[SCTS_SIZE];
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        boolean negativeTimeZoneOffset = false;
        int [] fieldArray = {
                Calendar.YEAR,
                Calendar.MONTH,
                Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY,
                Calendar.MINUTE,
                Calendar.SECOND,
                Calendar.ZONE_OFFSET
        };
        for (int i = 0; i < fieldArray.length; i++) {
            int value = cal.get(fieldArray[i]);
            if (fieldArray[i] == Calendar.YEAR) {
                if ((value -= 1900) > 99) {
                    value %= 100;
                }
            } else if (fieldArray[i] == Calendar.MONTH) {
                value += 1; // calendar index starts at 0
            } else if (fieldArray[i] == Calendar.ZONE_OFFSET) {
                // return zone offset in quarters of hour
                value += cal.get(Calendar.DST_OFFSET);
                if (value < 0) {
                    value = Math.abs(value);
                    negativeTimeZoneOffset = true;
                }
                value /= (15 * 60 * 1000);
            }
            value = value & 0xff;
            byte low = Integer.valueOf(value / 10).byteValue();
            byte high = Integer.valueOf(value % 10).byteValue();
            dateByte[i] = (byte) ((high << 4) | low);
        }
        if (negativeTimeZoneOffset) {
            dateByte[6] |= 0x08;
        }
        return dateByte;
    }

    /**
     * Creates a PDU for CDMA type messages
     *
     * @param address the destination address
     * @param timestamp the timestamp
     * @param messageBody the message body
     * @return the pdu, or null if the pdu could not be created
     */
    private static byte[] createCDMAPdu(String address, long timestamp,
            String messageBody) {
        if (address == null || timestamp < 0 || messageBody == null) {
            return null;
        }

        CdmaSmsAddress addr = CdmaSmsAddress.parse(address);
        if (addr == null) {
            return null;
        }

        BearerData bearerData = new BearerData();
        bearerData.messageType = 1;
        bearerData.messageId = getNextMessageId();
        bearerData.deliveryAckReq = false;
        bearerData.userAckReq = false;
        bearerData.readAckReq = false;
        bearerData.reportReq = false;
        bearerData.msgCenterTimeStamp = BearerData.TimeStamp.fromMillis(timestamp);

        UserData uData = new UserData();
        uData.payloadStr = messageBody;
        bearerData.userData = uData;
        byte[] encodedBearerData = BearerData.encode(bearerData);
        if (encodedBearerData == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(CDMA_PDU_MAX_SIZE);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Fill in the various elements in the message.

            // Teleservice id
            dos.writeInt(4098);

            dos.writeInt(0); // Service Category
            dos.writeInt(0); // No subaddress

            dos.write(addr.digitMode);
            dos.write(addr.numberMode);
            dos.write(addr.ton); // number type
            dos.write(addr.numberPlan);
            dos.write(addr.numberOfDigits);

            // Write out the digits.
            dos.write(addr.origBytes, 0, addr.origBytes.length);

            dos.write(0); // No subaddr type
            dos.write(0); // No subaddr odd
            dos.write(0); // No subaddr number of odd char

            // Bearer Data
            dos.write(encodedBearerData.length);
            dos.write(encodedBearerData, 0, encodedBearerData.length);

            dos.close();

            return (baos.toByteArray());
        } catch (IOException ex) {
            Log.e(TAG, "creating pdu failed: " + ex);
        }
        return null;
    }

    private static byte[] createGSMPdu(String address, long date, String body) {

        SmsMessage.SubmitPdu submitPdu = null;

        try {
            // failures while encoding leave submitPdu null
            submitPdu = SmsMessage.getSubmitPdu(null, address, body, true);
        } catch (RuntimeException ex) {

        }
        byte[] gsmData = null;

        if (submitPdu != null) {
            int index = 0;

            ByteArrayOutputStream stream = new ByteArrayOutputStream(GSM_TPDU_MAX_SIZE);
                byte[] data = submitPdu.encodedMessage;

                // SMS-SUBMIT 1 byte

                byte tpmti = data[index];

                tpmti = (byte) (tpmti & (byte) 0xE0);

                stream.write(tpmti); // SMS-DELIVER MTI(0) MMS(0) RP(0) UDHI SRI

                index += 2;

            // Get address length in digits; if it is odd, add 1 to get the byte
            // length, and add 2 to get the whole address field length
            int adDigtialLength = data[index];
            if (adDigtialLength % 2 != 0) {
                // It is odd
                    adDigtialLength += 1;
                }

                int adLength = (adDigtialLength / 2) + 2;

                stream.write(data, index, adLength);

                index += adLength;

                // Write PID and DCS, 2 bytes

                stream.write(data, index, 2);

                index += 2;

                // Service centre time stamp

                byte[] dateBytes = convertDateToBcdByte(date);
                try {
                    stream.write(dateBytes);
                } catch (IOException e) {
                    return gsmData;
                }
                stream.write(data, index, data.length - index);

                gsmData = stream.toByteArray();

                    try {
                        stream.close();
                    } catch (IOException e) {
                        // ignore since close func will not return exception
                    }
                }

        return gsmData;
    }

    /**
     * create CDMA message id from the current time
     */
    private static int getNextMessageId() {
        return (int) System.currentTimeMillis();
    }

    private static byte[] CreateDeliveryPDU(Context context, String address, long date, String body) {
        byte[] pdu = null;

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getCurrentPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            pdu = createCDMAPdu(address, date, body);
        } else if (tm.getCurrentPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            pdu = createGSMPdu(address, date, body);
        }
        return pdu;
    }

    /**
     * get sim card state
     *
     * @param context
     * @return TelephonyManager.SIM_STATE_? defined int value
     */
    public static int getSimCardState(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        if (tm != null) {
            simState = tm.getSimState();
        }
        return simState;
    }

    /**
     * copy message to sim card
     * @param context
     * @param address
     * @param messageBody
     * @param date
     * @return true if copy successfully
     */
    protected static boolean copySMSToSimCard(Context context, SmsManagerWrapper smsManager,
            String address, String messageBody, long date) {
        boolean result = false;
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(messageBody)) {
            ArrayList<String> contentArray = smsManager.getSmsManager().divideMessage(messageBody);
            for (int i = 0; i < contentArray.size(); i++) {
                byte[] pduMessage = CreateDeliveryPDU(context, address, date, contentArray.get(i));
                if (pduMessage != null) {
                    // push message into sms card
                    result = smsManager.copyMessageToIcc(
                            null, pduMessage, SmsManager.STATUS_ON_ICC_READ);
                    if (!result) {
                        // Break loop if copy to sim card failed
                        return false;
                    }
                    // Only the last part reports success
                    if (result && i < contentArray.size() - 1) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A wrapper around the {@link SmsManager}.
     */
    protected static class SmsManagerWrapper {
        private SmsManager mSmsManager;
        public SmsManagerWrapper() {
            mSmsManager = SmsManager.getDefault();
        }
        public SmsManager getSmsManager() {
            return mSmsManager;
        }
        public boolean copyMessageToIcc(
                byte[] smsc, byte[] pdu, int status) {
            return mSmsManager.copyMessageToIcc(smsc, pdu, status);
        }
    }

    public static boolean copySMSToSimCard(Context context,
            String address, String messageBody, long date) {
        return copySMSToSimCard(context, new SmsManagerWrapper(), address, messageBody, date);
    }
}
