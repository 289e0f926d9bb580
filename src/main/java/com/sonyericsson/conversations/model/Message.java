package com.sonyericsson.conversations.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.provider.MessageProjection;

/**
 * Represents a message. 
 */
public abstract class Message {

    /**
     * Holds the application context rather than the given one, so a message kept in a cache or
     * list does not keep an activity alive.
     */
    Message(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads id and read flag from any projection; delivery status is derived only for the COMMON
     * projection, otherwise it stays at -2.
     */
    Message(Context context, final Cursor cursor, MessageProjection.MessageProjectionType projectionType) {
        this(context);

        mId = MessageUtil.getIdFromCursor(cursor);
        mRead = (cursor.getInt(cursor.getColumnIndex("read")) > 0);

        if (projectionType == MessageProjection.MessageProjectionType.COMMON) {
            // A null "status" column leaves deliveryStatus unchanged, so the -2 default survives
            // for rows without an sms status.
            if (!cursor.isNull(cursor.getColumnIndex("status"))) {
                deliveryStatus = cursor.getInt(cursor.getColumnIndex("status"));
            }
            int pduDeliveryStatusIndex = cursor.getColumnIndex("st");
            int boxIndex = cursor.getColumnIndex("msg_box");
            // Both "st" and "msg_box" must be non-null; a row with either missing keeps whatever
            // the "status" column gave.
            if (!cursor.isNull(pduDeliveryStatusIndex)
                    && !cursor.isNull(boxIndex)) {
                // A box of 1 is treated as incoming and left untouched, so any "status" value read
                // above stays in effect.
                if (cursor.getInt(boxIndex) == 1) {
                    // Incoming message
                } else {
                    // Outgoing message
                    deliveryStatus = cursor.getInt(pduDeliveryStatusIndex) == 129 ? 2 : 3;
                }
            }
        }
    }

    /**
     * Gets the key that identifies this element. The key must be unique in the containing list.
     *
     * @return The key of this element
     */
    public abstract String getKey();

    /**
     * Sets a URI for this message.
     *
     * @param u The URI to set for this message
     */
    public final void setUri(final Uri u) {
        // Keeps mId in step with the URI, so isStored reflects whether a URI is set.
        mUri = u;
        if (u != null) {
            // The URI must end in a numeric id; parseId throws otherwise and leaves mUri already
            // replaced.
            mId = ContentUris.parseId(u);
        } else {
            // -1 marks the message as not stored; see isStored.
            mId = -1L;
        }
    }

    /**
     * Marks the message as read.
     */
    public abstract void setRead();

    /**
     * Gets the URI for this object.
     *
     * @return The URI of this message
     */
    public abstract Uri getUri();

    /**
     * Deletes this message from database if it exists.
     */
    public final void delete() {
        Uri uri = getUri();
        if (uri != null) {
            // The conversation cache is cleared for every box except 1, before the row is removed.
            if (box != 1) {
                ApiHolder.getApis().getConversationManager().mConversationCache.clearAll();
            }

            mContext.getContentResolver().delete(uri, null, null);
            // Resetting the URI sets mId to -1, so a second delete call does nothing and isStored
            // returns false.
            setUri(null);
        }
    }

    /**
     * Checks if the message data is stored in database.
     *
     * @return True if this message is stored in database
     */
    public final boolean isStored() {
        // Any id from a cursor or parsed URI counts as stored, including 0; only negative ids mean
        // not stored.
        return mId >= 0;
    }

    /**
     * Gets the raw priority of this message.
     *
     * @return The raw priority
     */
    public abstract int getRawPriority();

    /**
     * Gets the attachment summary of this message.
     *
     * @return The attachment summary
     */
    public abstract AttachmentSummary getAttachmentType();

    /**
     * Refreshes the delivery status field. Does nothing by default.
     */
    public void refreshDeliveryStatusField(Context context) {
    }

    /**
     * Gets the details of the message.
     * @return The details
     */
    public String getDetails() {
        return null;
    }

    /**
     * Direction of the message indicates if it's sent or received: 1 for received, 0 for sent.
     */
    public final int getDirection() {
        int direction;
        // Only box 0 counts as received; every other box value, including unknown ones, is
        // reported as sent.
        if(box == 0){
            direction = 1;
        }else {
            direction = 0;
        }
        return direction;
    }

    /**
     * Returns a localized status text for the message.
     */
    public String getStatus() {
        String value;
        // Delivery status takes precedence; the box is consulted only when the status is none of
        // 0, 2, 3 or 64, for example the -2 default.
        switch (deliveryStatus) {
            case 0:
            case 2:
                value = mContext.getString(R.string.conversations_strings_message_details_status_delivered_txt);
                break;

            case 3:
            case 64:
                value = mContext.getString(R.string.conversations_strings_delivery_failed_txt);
                break;

            default:
                switch (box) {
                    case 0:
                        value = mContext.getString(R.string.conversations_strings_message_details_status_received_txt);
                        break;

                    case 3:
                        value = mContext.getString(R.string.conversations_strings_message_details_status_sent_txt);
                        break;

                    case 2:
                        value = mContext.getString(R.string.conversations_strings_message_details_status_sending_txt);
                        break;

                    case 4:
                        value = mContext.getString(R.string.conversations_strings_message_details_status_failed_txt);
                        break;

                    case 5:
                        value = mContext.getString(R.string.conversations_strings_message_details_status_queued_txt);
                        break;

                    default:
                        // Unknown box values give an empty string rather than null.
                        value = "";
                        break;
            }
        }
        return value;
    }

    /**
     * Gets subscription id for this message.
     * @return the subscription id
     */
    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    /**
     * Sets subscription id for this message.
     * @param subscriptionId identifier for subscription
     */
    public void setSubscriptionId(int subscriptionId) {
        mSubscriptionId = subscriptionId;
    }

    public final boolean isUrgent() {
        // Priority 0 means urgent; the default of 1 is not urgent.
        return mPriority == 0;
    }

    /**
     * Returns true if it is a received SMS/mms
     */
    public final boolean isReceivedMessage() {
        return box == 0;
    }

    /**
     * Returns true if it is a sent SMS/mms.
     */
    public final boolean isSentMessage() {
        // Exactly the complement of isReceivedMessage, so any box other than 0 counts as sent.
        return box != 0;
    }

    Context mContext;

    long mId = -1L;

    /**
     * The subscription ID of the subscription used for sending this SMS/MMS.
     */
    private int mSubscriptionId = -1;

    public boolean mRead;

    public int mPriority = 1;

    public long date;

    /**
     * The uri for this message.
     */
    public Uri mUri;

    public int type;
    public int box;
    /**
     * -2 means no status was read; it falls through to the box-based text in getStatus.
     */
    public int deliveryStatus = -2;

}
