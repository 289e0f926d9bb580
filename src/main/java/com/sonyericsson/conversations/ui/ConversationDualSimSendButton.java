/*
 * Composite row that pairs a send ImageButton with a SIM card icon and a slot number label,
 * choosing their drawables from the slot number, a joyn flag and whether this button's
 * subscription is the last active one. Child views are looked up after inflation; callers set the
 * subscription id and slot, then call updateButtonImage with the active subscription to pick
 * full-size or small variants, and resetButtonImage returns to full size.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;

/**
 * Enhanced composite control that shows a send button and
 * a sim card icon.
 */
public class ConversationDualSimSendButton extends LinearLayout {

    private ImageView mSimCardImageView = null;

    private TextView mSimCardTextView = null;

    private ImageButton mSendButton = null;

    /**
     * -1 until setSubscriptionId is called; compared with the subscription passed to
     * updateButtonImage.
     */
    private int mSubscriptionId = -1;

    /**
     * Only 1 and 2 are handled; any other value throws on the next image update.
     */
    private int mSimCardSlotNumber = 1;

    /**
     * True selects the full-size drawables and text size, false the small ones.
     */
    private boolean mIsLastActive = true;

    public ConversationDualSimSendButton(Context context) {
        super(context);
    }

    public ConversationDualSimSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lookups return null if the child is absent, which the null checks in updateButtonImage
        // allow for.
        mSimCardImageView = (ImageView) findViewById(R.id.sim_card_icon);
        mSendButton = (ImageButton) findViewById(R.id.conversation_dual_sim_send_button);
        mSimCardTextView = (TextView) findViewById(R.id.sim_card_text);
    }

    /**
     * Redraws at once, keeping the current active or small state.
     */
    public void setSimCardSlotNumber(int slotNumber, boolean isJoyn) {
        mSimCardSlotNumber = slotNumber;
        updateButtonImage(isJoyn);
    }

    private void updateButtonImage(boolean isJoyn) {
        int sendButtonImage = 0;
        int simCardIconImage = 0;

        // Slot 2 has no joyn drawables, so isJoyn is ignored there; slot 1 with isJoyn true and
        // active uses ic_send_joyn_stateful.
        switch (mSimCardSlotNumber) {
            case 1:
                if (isJoyn) {
                    simCardIconImage = (mIsLastActive) ?
                            R.drawable.ic_send_dsds_sim_1_joyn_stateful :
                            R.drawable.ic_send_dsds_sim_1_joyn_stateful_small;
                    sendButtonImage = (mIsLastActive) ?
                            R.drawable.ic_send_joyn_stateful :
                            R.drawable.ic_send_joyn_stateful_small;
                } else {
                    simCardIconImage = (mIsLastActive) ?
                            R.drawable.ic_send_dsds_sim_1_xms_stateful :
                            R.drawable.ic_send_dsds_sim_1_xms_stateful_small;
                    sendButtonImage = (mIsLastActive) ?
                            R.drawable.ic_send_dsds_1_xms_stateful :
                            R.drawable.ic_send_dsds_1_xms_stateful_small;
                }
                break;
            case 2:
                simCardIconImage = (mIsLastActive) ?
                        R.drawable.ic_send_dsds_sim_2_xms_stateful :
                        R.drawable.ic_send_dsds_sim_2_xms_stateful_small;
                sendButtonImage = (mIsLastActive) ?
                        R.drawable.ic_send_dsds_2_xms_stateful :
                        R.drawable.ic_send_dsds_2_xms_stateful_small;
                break;
            default:
                // Throws before any view is changed.
                throw new RuntimeException("Invalid SIM card slot entered " + mSimCardSlotNumber);
        }

        if (mSendButton != null) {
            mSendButton.setImageResource(sendButtonImage);
        }
        if (mSimCardImageView != null) {
            mSimCardImageView.setImageResource(simCardIconImage);
        }
        if (mSimCardTextView != null) {
            final int size = (mIsLastActive) ?
                    R.dimen.dual_sim_send_button_text_size :
                    R.dimen.dual_sim_send_button_text_size_small;
            // The dimension resource is read in pixels, which is why the size is applied with
            // COMPLEX_UNIT_PX.
            final float pxFloat = getContext().getResources().getDimensionPixelSize(size);
            mSimCardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxFloat);
            // Label shows the slot number, for example "2".
            mSimCardTextView.setText(String.valueOf(mSimCardSlotNumber));
        }
    }

    public void setSubscriptionId(int subid) {
        mSubscriptionId = subid;
    }

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    /**
     * Update the button image according to the given subscription id
     */
    public final void updateButtonImage(int subid, boolean isJoyn) {
        // For example, with mSubscriptionId 3, passing 3 gives full-size images and any other
        // value gives small ones.
        mIsLastActive = subid == mSubscriptionId;
        updateButtonImage(isJoyn);
    }

    /**
     * Reset the button image
     */
    public final void resetButtonImage(boolean isJoyn) {
        // Redraws only when the button is currently small; an already active button is left
        // untouched.
        if (!mIsLastActive) {
            mIsLastActive = true;
            updateButtonImage(isJoyn);
        }
    }
}
