/*
 * Works out how an outgoing SMS text splits into segments, how many characters its last segment
 * uses, and how many characters are still free there. fromText may first convert characters
 * through TextUtil, then measures the text with SmsMessage.calculateLength. If the platform result
 * lacks the last-segment usage, fromText derives it per encoding. It then reduces the free count
 * by an allowance taken from the configured PDU byte trigger. isTextTooLong rebuilds a byte total
 * from the stored values and tests it, and the segment count, against MmsConfig limits.
 */
package com.sonyericsson.conversations.ui;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.util.TextUtil;

/**
 * Size of a {@link android.telephony.gsm.SmsMessage} in segments depending on
 * whether unicode is used.<br>
 * Number of used characters in the last segment and the number of characters left.
 */
public final class SmsCounterInfo {
    /**
     * Segment count for the text; empty or null text gives one segment through the fixed fallback
     * result.
     */
    int mNumberOfSegments;

    int mNumberOfUsedCharsInSegment;

    /**
     * Encoding code from calculateLength; getNbrOfUsedBytesInPdus matches it against
     * SmsMessage.ENCODING_7BIT, ENCODING_8BIT and ENCODING_16BIT.
     */
    final int mEncoding;

    /**
     * Free characters in the last segment, already reduced by the PDU-byte allowance computed in
     * fromText.
     */
    int mNumberOfRemainingCharsInSegment;

    private SmsCounterInfo(int numberOfSegments, int numberOfUsedCharsInSegment,
            int numberOfRemainingCharsInSegment, int encoding) {
        mNumberOfSegments = numberOfSegments;
        mNumberOfUsedCharsInSegment = numberOfUsedCharsInSegment;
        mNumberOfRemainingCharsInSegment = numberOfRemainingCharsInSegment;
        mEncoding = encoding;
    }

    public static SmsCounterInfo fromText(final String text) {
        final String textToCount;
        // Null is counted as empty text, so it gives the same result as "".
        if (text == null) {
            textToCount = "";
        } else {
            textToCount = text;
        }

        final String processedText;

        if (MmsConfig.isCharacterConversionEnabled()) {
            processedText = TextUtil.convertForCostSaving(textToCount);
        } else {
            processedText = textToCount;
        }

        final boolean useMsgEncodingCalculator = processedText != null
                && !TextUtils.isEmpty(processedText);

        int[] counterResult;
        // Empty text skips calculateLength and uses a fixed result: one segment, zero used, 160
        // remaining, encoding 1.
        if (useMsgEncodingCalculator) {
            counterResult = SmsMessage.calculateLength(processedText, false);
        } else {
            counterResult = new int[] {1, 0, 160, 1};
        }
        final int numberOfSegments = counterResult[0];
        final int numberOfRemainingCharsInSegment = counterResult[2];
        final int encoding = counterResult[3];
        final int numberOfUsedCharsInSegment;
        // A fifth element, when present, gives the used characters directly; otherwise they are
        // derived from the first four elements.
        if (counterResult.length >= 5) {
            numberOfUsedCharsInSegment = counterResult[4];
        } else {
            int newLengthOfUncodedMessage;
            switch (encoding) {
                case 1:
                    // Example: {2, 200, 106, 1} gives (200 + 106) / 2 - 106 = 47 characters in the
                    // last segment.
                    newLengthOfUncodedMessage = (counterResult[1] + counterResult[2])
                            / counterResult[0] - counterResult[2];
                    break;
                case 2:
                    int nbrSegments = counterResult[0];
                    // More than one segment uses the smaller per-segment capacity of 134 instead
                    // of 140; one segment with 40 remaining gives 100 used.
                    if (nbrSegments > 1) {
                        newLengthOfUncodedMessage = 134 - numberOfRemainingCharsInSegment;
                    } else {
                        newLengthOfUncodedMessage = 140 - numberOfRemainingCharsInSegment;
                    }
                    break;
                case 3:
                    nbrSegments = counterResult[0];
                    if (nbrSegments > 1) {
                        newLengthOfUncodedMessage = 67 - numberOfRemainingCharsInSegment;
                    } else {
                        newLengthOfUncodedMessage = 70 - numberOfRemainingCharsInSegment;
                    }
                    break;
                default:
                    newLengthOfUncodedMessage = 0;
                    break;
            }
            // A negative derived count is clamped to zero.
            if (newLengthOfUncodedMessage >= 0) {
                numberOfUsedCharsInSegment = newLengthOfUncodedMessage;
            } else {
                numberOfUsedCharsInSegment = 0;
            }
        }

        int numberOfRemainingCharsInSegmentUpdated = numberOfRemainingCharsInSegment;

        int maxSmsPduBytes = MmsConfig.getMmsTriggerSmsPduBytes();

        // The free count is reduced only when a trigger is configured and is at most 141; the
        // allowance is 141 minus the trigger, in bytes.
        if (maxSmsPduBytes > 0 && maxSmsPduBytes - 1 <= 140) {
            int nbrTotalPduBytesLeft;
            switch (encoding) {
                case 1:
                    // The shift binds looser than the addition, so this is (141 - trigger) * 8
                    // bits rounded up to 7-bit characters; a trigger of 131 gives (80 + 6) / 7 =
                    // 12.
                    nbrTotalPduBytesLeft = ((140 - maxSmsPduBytes + 1 << 3) + 6) / 7;
                    break;
                case 3:
                    // The same bits are divided into 16-bit characters, rounding at half; a
                    // trigger of 131 gives 88 / 16 = 5.
                    nbrTotalPduBytesLeft = ((140 - maxSmsPduBytes + 1 << 3) + 8) / 16;
                    break;
                case 2:
                default:
                    nbrTotalPduBytesLeft = 140 - maxSmsPduBytes + 1;
                    break;
            }

            numberOfRemainingCharsInSegmentUpdated =
                    numberOfRemainingCharsInSegment - nbrTotalPduBytesLeft;
        }

        return new SmsCounterInfo(numberOfSegments, numberOfUsedCharsInSegment,
                numberOfRemainingCharsInSegmentUpdated, encoding);
    }

    /**
     * Counts 140 bytes for every full segment plus the last segment's bytes for its encoding; 2
     * segments with 47 7-bit characters give 140 + 42 = 182.
     */
    private int getNbrOfUsedBytesInPdus() {
        int nbrOfUsedBytesInLastSegment;

        switch (mEncoding) {
            case SmsMessage.ENCODING_7BIT:
                // Septets packed into octets, rounded up
                nbrOfUsedBytesInLastSegment = (mNumberOfUsedCharsInSegment * 7 + 7) / 8;
                break;
            case SmsMessage.ENCODING_16BIT:
                nbrOfUsedBytesInLastSegment =  mNumberOfUsedCharsInSegment << 1;
                break;
            case SmsMessage.ENCODING_8BIT:
            default:
                nbrOfUsedBytesInLastSegment = mNumberOfUsedCharsInSegment;
                break;
        }
        int nbrTotalByteUsed = ((mNumberOfSegments - 1) * 140) + nbrOfUsedBytesInLastSegment;

        return nbrTotalByteUsed;
    }

    public final boolean isTextTooLong() {
        final int nbrBytes = getNbrOfUsedBytesInPdus();
        final int maxBytesWithoutTriggeringMms = MmsConfig.getMmsTriggerSmsPduBytes();

        // The text is too long when a positive byte trigger is reached, or when the segment count
        // exceeds either the MMS trigger segment count or the maximum segment count.
        return (maxBytesWithoutTriggeringMms > 0
                && nbrBytes >= maxBytesWithoutTriggeringMms) ||
                MmsConfig.getMmsTriggerSmsSegments() < mNumberOfSegments ||
                MmsConfig.getMaxSmsSegments() < mNumberOfSegments;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof SmsCounterInfo) {
            final SmsCounterInfo other = (SmsCounterInfo)object;
            // All four fields take part here, and hashCode mixes the same four, so equal objects
            // hash alike.
            return mNumberOfSegments == other.mNumberOfSegments
                    && mNumberOfUsedCharsInSegment == other.mNumberOfUsedCharsInSegment
                    && mNumberOfRemainingCharsInSegment == other.mNumberOfRemainingCharsInSegment
                    && mEncoding == other.mEncoding;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = 31 * mNumberOfSegments + mNumberOfUsedCharsInSegment;
        result = 31 * result + mNumberOfRemainingCharsInSegment;
        result = 31 * result + mEncoding;
        return result;
    }

    @Override
    public final String toString() {
        // The output joins segments, used and remaining with semicolons and leaves out the
        // encoding.
        StringBuffer s = new StringBuffer();
        s.append(mNumberOfSegments);
        s.append(";");
        s.append(mNumberOfUsedCharsInSegment);
        s.append(";");
        s.append(mNumberOfRemainingCharsInSegment);

        return s.toString();
    }
}
