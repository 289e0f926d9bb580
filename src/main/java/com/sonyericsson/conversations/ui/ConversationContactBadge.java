/*
 * Shows one contact avatar, or a collage of up to four avatars, in a RelativeLayout. The
 * constructor reads a group-icon flag from the styled attributes. Without it only a full-size
 * image, mContactTL, is added; with it four small corner images are added. showContact and
 * showRecipientDropdownContactImage load one participant's picture through ImageHandler, while
 * showGroupContact resizes and reveals the corner images to match the participant count. A click
 * on a single avatar opens the own profile or the quick contact window; for a type 1 or 2
 * participant without a contact id it opens a dialog that hands the address to the contacts app.
 */
package com.sonyericsson.conversations.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.conversations.view.RoundedImageView;
import com.velnenor.conversations.debug.LogUtil;

import java.util.List;

/**
 * Layout widget that hosts an imageView and shows the contact info contained in
 * a message participant. This layout element is to be used in the conversation
 * view to show contact info next to a certain message in a conversation.
 *
 * It also has the handling for on click events to show the quick contact window,
 * the own profile, or to offer adding the address as a contact.
 */
public class ConversationContactBadge extends RelativeLayout {

    /**
     * Top-left image, present in both modes and the only child in single mode, so every show
     * method draws on it.
     */
    RoundedImageView mContactTL;

    /* Group contact badge */
    RoundedImageView mContactBL;

    /**
     * mContactBL, mContactBR and mContactTR are only created when mGroupIconMode is set and stay
     * null otherwise.
     */
    RoundedImageView mContactBR;

    RoundedImageView mContactTR;

    /**
     * Check mark overlay, created on the first selected call of setCheckMarkImage and reused
     * afterwards.
     */
    private RoundedImageView mSelectionImage;

    /* Multiple Participants */
    List<Participant> mParticipants;

    /* The participant of this ContactBadge */
    Participant mParticipant;

    /* reference to glide object */
    RequestManager mRequestManager;

    /**
     * Read once in the constructor from attribute index 0 of the ConversationContactBadge
     * styleable; it decides which child views exist.
     */
    boolean mGroupIconMode = false;

    /**
     * Static, so all badges share one reference: a new click on any badge replaces it, and
     * dismissSaveToContactDialog closes whichever dialog was shown last.
     */
    private static AlertDialog mSaveContactDialog;

    /**
     * Set after a skip-cache load, so later skip-cache calls return without loading until a normal
     * load clears it.
     */
    private boolean mIsGawApplied = false;

    // Opens the contact or own profile, or offers to save an unknown phone number or e-mail address
    private final View.OnClickListener mContactBadgeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 marks a participant without a contact entry. A known contact opens either the own
            // profile or a quick contact window anchored on mContactTL.
            if (mParticipant.getContactId() != -1L) {
                if (mParticipant.isMe()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            ContactsContract.Profile.CONTENT_URI);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity handles the profile URI, the click only logs the stack
                        // trace.
                        e.printStackTrace();
                    }
                } else {
                    ParticipantUtils.showQuickContactWindow(getContext().getApplicationContext(), mContactTL,
                            mParticipant.getContactId());
                }
            } else if(mParticipant.getType() == 1
                    || mParticipant.getType() == 2) {
                // save or add to contact
                mSaveContactDialog = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.conversations_strings_action_confirm_save_contact_txt)
                        .setPositiveButton(R.string.conversations_strings_action_messagecontent_save_generic_txt,
                                new SaveContactClickListener(ConversationContactBadge.this))
                        .setNegativeButton(R.string.gui_cancel_txt, null)
                        .create();
                // The dialog is kept in the static field before it is shown, so
                // dismissSaveToContactDialog can close it later. The cancel button has no
                // listener, so it only dismisses.
                mSaveContactDialog.show();
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Context that calls this view
     * @param attrs XML Attributes.
     */
    public ConversationContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The finally block recycles the TypedArray even if reading the flag throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConversationContactBadge, 0, 0);
        try {
            mGroupIconMode = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        // In single mode one image fills the parent; group mode builds the four corner images
        // instead.
        if (!mGroupIconMode) {
            mContactTL = new RoundedImageView(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
            addView(mContactTL, lp);
        } else {
            setupGroupContactIcons(context);
        }
    }

    /**
     * Hides the corner images, decides whether the avatar reacts to clicks, and then loads the
     * single participant's picture.
     */
    public final void showContact(RequestManager requestManager, Participant participant) {
        mRequestManager = requestManager;
        mParticipant = participant;
        updateGroupIconsVisibility(View.GONE);
        // Worked cases: contact id 5 gives true; contact id -1 with type 1 gives true, leading to
        // the save dialog; contact id -1 with type 3 gives false; any participant inside
        // ConversationListBubbleActivity gives false; a null participant gives false.
        boolean enableBubble = mParticipant != null
                && !(mParticipant.getContactId() == -1L
                && mParticipant.getType() != 1
                && mParticipant.getType() != 2)
                && !(getContext() instanceof ConversationListBubbleActivity);


        mContactTL.setEnabled(enableBubble);
        mContactTL.setClickable(enableBubble);
        mContactTL.setOnClickListener(enableBubble ? mContactBadgeClickListener : null);
        // Resets mContactTL to full size, undoing a smaller layout a previous showGroupContact may
        // have left on a reused view.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContactTL.setLayoutParams(lp);

        // A null participant shows the group avatar drawable instead of loading a picture.
        if (participant == null) {
            mContactTL.setImageResource(R.drawable.ic_avatar_group);
        } else {
            ImageHandler.loadBadgeContactImage(requestManager, participant, mContactTL);
        }

        setVisibility(View.VISIBLE);
    }

    /**
     * Shows the contact info in the image of a conversation list item.
     *
     * @param requestManager A RequestManager providing a Context to bind to, useful for caching
     *                       images.
     * @param participant Participant info
     * @param isBlocked whether the avatar is shown darkened as blocked
     */
    public final void showContactOnConvListBadge(
            RequestManager requestManager,
            Participant participant,
            boolean isBlocked) {
        mRequestManager = requestManager;
        // Clearing mParticipants stops setCheckMarkImage from redrawing a group collage once this
        // badge shows a single contact.
        mParticipants = null;
        // Slightly grey the blocked conversation avatar in the conversation list
        if (isBlocked) {
            int color = getContext().getColor(R.color.blocked_contact_filter_color);
            mContactTL.setColorFilter(color, PorterDuff.Mode.DARKEN);
        } else {
            mContactTL.clearColorFilter();
        }
        showContact(requestManager, participant);
    }

    public final void showRecipientDropdownContactImage(
            RequestManager requestManager,
            Participant participant,
            boolean shouldSkipCache) {
        mRequestManager = requestManager;
        mParticipant = participant;

        // Dropdown images are disabled and not clickable; no click listener is set here.
        mContactTL.setEnabled(false);
        mContactTL.setClickable(false);

        // Trace: the first skip-cache call loads and sets the flag, a second skip-cache call
        // returns without loading, and a normal call loads and clears the flag, so the next
        // skip-cache call loads again. mParticipant is updated even when the call returns early.
        if (shouldSkipCache) {
            if (mIsGawApplied) {
                return;
            } else {
                ImageHandler.loadBadgeContactImage(requestManager, participant, mContactTL);
                mIsGawApplied = true;
            }
        } else {
            ImageHandler.loadBadgeContactImage(requestManager, participant, mContactTL);
            mIsGawApplied = false;
        }
    }

    /**
     * participants must hold at least one entry, because the first one is always drawn into
     * mContactTL after the switch.
     */
    public void showGroupContact(RequestManager requestManager, List<Participant> participants) {
        mRequestManager = requestManager;
        int smallBadgeSize = getResources().getDimensionPixelSize(R.dimen.contact_badge_small_size);
        // Layouts by count: one uses a full-size top-left image; two use medium top-left and
        // bottom-right images; three use small top-left, top-right and bottom-centre images; four
        // or more use all four small corners, and only the first four participants are drawn.
        switch (participants.size()) {
            case 1:
                updateGroupIconsVisibility(View.GONE);
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mContactTL.setLayoutParams(lp);
                break;
            case 2:
                mContactTR.setVisibility(View.GONE);
                mContactBL.setVisibility(View.GONE);
                mContactBR.setVisibility(View.VISIBLE);
                int mediumBadgeSize = getResources().getDimensionPixelSize(R.dimen.contact_badge_medium_size);

                lp = new RelativeLayout.LayoutParams(mediumBadgeSize, mediumBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
                mContactTL.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(mediumBadgeSize, mediumBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, View.NO_ID);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
                mContactBR.setLayoutParams(lp);
                ImageHandler.loadBadgeContactImage(requestManager, participants.get(1), mContactBR);
                break;
            case 3:
                // The top-right image keeps the small top-right layout set in
                // setupGroupContactIcons, so only the top-left and bottom images are repositioned
                // here.
                mContactTR.setVisibility(View.VISIBLE);
                mContactBL.setVisibility(View.GONE);
                mContactBR.setVisibility(View.VISIBLE);

                lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
                mContactTL.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, View.NO_ID);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
                mContactBR.setLayoutParams(lp);

                ImageHandler.loadBadgeContactImage(requestManager, participants.get(1), mContactTR);
                ImageHandler.loadBadgeContactImage(requestManager, participants.get(2), mContactBR);
                break;
            default:
                updateGroupIconsVisibility(View.VISIBLE);

                lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
                mContactTL.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, View.NO_ID);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
                mContactBR.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
                mContactBL.setLayoutParams(lp);

                ImageHandler.loadBadgeContactImage(requestManager, participants.get(1), mContactTR);
                ImageHandler.loadBadgeContactImage(requestManager, participants.get(2), mContactBL);
                ImageHandler.loadBadgeContactImage(requestManager, participants.get(3), mContactBR);
                break;
        }
        // The group avatar is never clickable, and its listener is removed so one left over from
        // showContact cannot fire.
        mContactTL.setEnabled(false);
        mContactTL.setClickable(false);
        mContactTL.setOnClickListener(null);

        // Participant 0 always goes into mContactTL, whatever the count.
        ImageHandler.loadBadgeContactImage(requestManager, participants.get(0), mContactTL);

        setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on a dialog that is showing. The reference is nulled in finally, even if dismiss
     * throws, so a later call does not try the same dialog again.
     */
    public static void dismissSaveToContactDialog() {
        if ((mSaveContactDialog != null) && mSaveContactDialog.isShowing()) {
            try {
                mSaveContactDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e("Exception occurred when dismissing the contact dialog: " + e.getMessage());
            } finally {
                mSaveContactDialog = null;
            }
        }
    }

    public RoundedImageView getContactImage() {
        return mContactTL;
    }

    public void setCheckMarkImage(boolean isSelected) {
        // Any call first hides the avatar images; the unselected branch shows mContactTL again.
        mContactTL.setVisibility(GONE);
        updateGroupIconsVisibility(View.GONE);
        if (isSelected) {
            // The check mark view is added only once; later selections just make it visible.
            if (mSelectionImage == null) {
                mSelectionImage = new RoundedImageView(getContext());
                mSelectionImage.setImageResource(R.drawable.conversation_contact_badge_check_mark_image);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(mSelectionImage, lp);
            }
            mSelectionImage.setVisibility(View.VISIBLE);
        } else {
            if (mSelectionImage != null) {
                mSelectionImage.setVisibility(View.GONE);
            }
            mContactTL.setVisibility(VISIBLE);
            // The group collage is redrawn only when participants were stored and the badge is in
            // group mode.
            if (mParticipants != null && mGroupIconMode) {
                showGroupContact(mRequestManager, mParticipants);
            }
        }
    }

    /**
     * Sets up the Group Contact Badge's visual elements
     *
     * @param context Context of Activity/Fragment where visual layout will be attached
     */
    private void setupGroupContactIcons(Context context) {
        // All four corner images start at the small size; showGroupContact later resizes them for
        // the participant count.
        int smallBadgeSize = getResources().getDimensionPixelSize(R.dimen.contact_badge_small_size);

        mContactTL = new RoundedImageView(context);
        LayoutParams lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
        addView(mContactTL, lp);

        mContactBR = new RoundedImageView(context);
        lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, View.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
        addView(mContactBR, lp);

        mContactTR = new RoundedImageView(context);
        lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, View.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, View.NO_ID);
        addView(mContactTR, lp);

        mContactBL = new RoundedImageView(context);
        lp = new RelativeLayout.LayoutParams(smallBadgeSize, smallBadgeSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, View.NO_ID);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, View.NO_ID);
        addView(mContactBL, lp);
    }

    void updateGroupIconsVisibility(int visibility) {
        // Does nothing in single mode, where the corner images are null, so callers can call it in
        // either mode.
        if (mGroupIconMode) {
            mContactBL.setVisibility(visibility);
            mContactBR.setVisibility(visibility);
            mContactTR.setVisibility(visibility);
        }
    }

    /**
     * The save button of the save-contact dialog: offers the participant's address to the contacts
     * app.
     */
    /*package*/ static final class SaveContactClickListener implements DialogInterface.OnClickListener {
        /*package*/ SaveContactClickListener(ConversationContactBadge badge) {
            // The listener keeps the badge and reads its participant at click time, not when the
            // dialog was built.
            this.badge = badge;
        }

        private final ConversationContactBadge badge;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A badge whose participant is null only logs the problem.
            if (badge.mParticipant == null) {
                LogUtil.e("mParticipant is null!");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            // Type 1 fills the phone field and type 2 the e-mail field; any other type opens the
            // editor with no address filled in.
            if (badge.mParticipant.getType() == 1) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, badge.mParticipant.getAddress());
            } else if (badge.mParticipant.getType() == 2) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, badge.mParticipant.getAddress());
            }
            // ACTION_INSERT_OR_EDIT with the contact item type lets the user add the address to an
            // existing contact or to a new one.
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            try {
                badge.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.e("Error occurred when looking for application that "
                        + "can store a contact: " + e.getMessage());
                // If no app can store a contact, a short toast at the top of the screen reports
                // the error.
                ToastUtil.showShortToastAtTop(badge.getContext(),
                        R.string.conversations_strings_action_messagecontent_save_error_txt);
            }
        }
    }
}
