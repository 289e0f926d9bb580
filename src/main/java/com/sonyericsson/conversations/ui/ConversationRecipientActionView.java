/*
 * Shows the participants of an open conversation as a title and a contact badge, and with more
 * than one participant keeps a modal drop-down of their names anchored to this view. init and
 * update replace the participant list and call refresh, which rebuilds the title, the badge and,
 * when needed, the drop-down. A tap on the view shows the drop-down, and a pick in it dismisses it
 * and opens that participant's contact, or offers to save an unknown address.
 */
package com.sonyericsson.conversations.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The action bar view of an open conversation: the badge and the names of its participants. With
 * several participants a tap opens a drop-down of them, from which each one's contact can be
 * opened or added.
 */
public final class ConversationRecipientActionView extends FrameLayout {

    /**
     * Shared by refresh, the view's click listener and the drop-down's item listener. init and
     * update store the caller's list itself rather than a copy of it.
     */
    public List<Participant> mParticipantList = new ArrayList<Participant>();

    /**
     * The participants drop-down; exists once the view shows several participants.
     */
    public ListPopupWindow mContactDropdownPopup;

    private ConversationContactBadge mBadge;

    private TextView mTitle;

    public ConversationRecipientActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBadge = (ConversationContactBadge) findViewById(R.id.recipient_action_view_badge);
        mTitle = (TextView) findViewById(R.id.recipient_action_view_title);
        // The drop-down is null until refresh has run with at least two participants, so a tap
        // does nothing for a single participant or none.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContactDropdownPopup != null && mParticipantList.size() > 1) {
                    mContactDropdownPopup.show();
                }
            }
        });
    }

    public void init(List<Participant> participants, Context context) {
        mParticipantList = participants;
        // Passing true always builds a new drop-down, even when one exists.
        refresh(true);
    }

    public void update(Context context, List<Participant> participants,
            ConversationId conversationId) {
        mParticipantList = participants;
        refresh(true);
    }

    /**
     * Shows the participants' names and badge again, e.g. after a contact changed.
     *
     * @param participantsChanged true when the participants themselves changed, which rebuilds the
     *            drop-down
     */
    public void refresh(boolean participantsChanged) {
        final Context context = getContext();
        mTitle.setText(ParticipantUtils.getFormattedList(context, mParticipantList));
        // The badge gets the participant only when there is exactly one; with none or several it
        // is given null.
        mBadge.showContact(Glide.with(context),
                mParticipantList.size() == 1 ? mParticipantList.get(0) : null);
        // With zero or one participant there is nothing to choose, so an open drop-down is
        // dismissed and dropped, which also turns the tap on the view into a no-op.
        if (mParticipantList.size() <= 1) {
            if (mContactDropdownPopup != null) {
                mContactDropdownPopup.dismiss();
                mContactDropdownPopup = null;
            }
            return;
        }
        // The drop-down is reused only when it exists and the participants are the same. For
        // example, refresh(false) after a contact name changed keeps the popup and only re-sets
        // its adapter below.
        if (mContactDropdownPopup == null || participantsChanged) {
            if (mContactDropdownPopup != null) {
                mContactDropdownPopup.dismiss();
            }
            mContactDropdownPopup = new ListPopupWindow(context);
            mContactDropdownPopup.setAnchorView(this);
            mContactDropdownPopup.setModal(true);
            mContactDropdownPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mParticipantList as it is at the moment of the click;
                    // it matches because the adapter's names are built from that same list in the
                    // same order.
                    mContactDropdownPopup.dismiss();
                    openContact(view, mParticipantList.get(position));
                }
            });
        }
        // Names are rebuilt on every refresh, even when the drop-down is reused, so edited contact
        // names show up in it.
        List<CharSequence> names = new ArrayList<CharSequence>(mParticipantList.size());
        for (Participant participant : mParticipantList) {
            names.add(ParticipantUtils.getFormatted(context, participant));
        }
        mContactDropdownPopup.setAdapter(new ArrayAdapter<CharSequence>(context,
                android.R.layout.simple_list_item_1, names));
    }

    /**
     * A known contact opens its quick contact window; an unknown address is offered to be saved.
     */
    private void openContact(View view, Participant participant) {
        long contactId = participant.getContactId();
        // A contact id of -1 means the participant has no contact, as DefaultParticipant reports.
        if (contactId != -1L) {
            ParticipantUtils.showQuickContactWindow(getContext(), view, contactId);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // Email participants fill the email field of the new contact; every other type fills the
        // phone field.
        intent.putExtra(participant.getType() == Participant.TYPE_EMAIL
                ? ContactsContract.Intents.Insert.EMAIL : ContactsContract.Intents.Insert.PHONE,
                participant.getAddress());
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("Could not add contact. Contacts is not installed.");
        }
    }
}
