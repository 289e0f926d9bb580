/*
 * Fills one participant row of the recipients list and sets what a tap on it opens. The
 * constructor finds the badge and two text views under rootView, fills them through setContent,
 * and sets a click handler. setContent builds the first row according to the conversation type and
 * shows the participant's address in the second row unless that would repeat the first row. A tap
 * opens the contact card when a contact id is known. Otherwise it opens an insert-or-edit or
 * mailto intent depending on the participant type.
 */
package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.security.InvalidParameterException;

public final class ParticipantListViewItemsHolder {
    Context mContext = null;

    /**
     * mParticipant is public and read at click time, so replacing it and calling setContent again
     * rebinds both the row and its tap action.
     */
    public Participant mParticipant;

    private View mView = null;

    private TextView mFirstRowText = null;

    private TextView mSecondRowText = null;

    private ConversationContactBadge mRecipientBadge;

    private RequestManager mRequestManager;

    private final ConversationId mConversationId;

    public ParticipantListViewItemsHolder(Context context, View rootView,
            Participant participant, ConversationId conversationId) {
        mContext = context;
        mView = rootView;
        mConversationId = conversationId;
        mParticipant = participant;
        // The badge image requests are tied to this context through Glide.
        mRequestManager = Glide.with(mContext);

        // Init widgets
        mRecipientBadge = (ConversationContactBadge) mView
                .findViewById(R.id.semc_conversation_toppanel_recipientslist_recipientimage_box);
        ViewGroup textAreaLayout = (ViewGroup) mView
                .findViewById(R.id.semc_conversation_toppanel_recipientslist_recipientitem);
        mFirstRowText = (TextView) textAreaLayout
                .findViewById(R.id.semc_conversation_toppanel_recipientslist_recipienttext1);
        mSecondRowText = (TextView) textAreaLayout
                .findViewById(R.id.semc_conversation_toppanel_recipientslist_recipienttext2);

        // setContent must run after the findViewById calls, since it writes into those views.
        setContent();

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                Long contactId = mParticipant.getContactId();
                // A contact id of -1 means no known contact, and the address type then decides the
                // intent.
                if (contactId != -1) {
                    // Show the contact card for the selected person
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
                } else {
                    // For type 1 the address is offered as a phone number for a new or existing
                    // contact. For type 2 it becomes a mailto address, and any other type does
                    // nothing.
                    int type = mParticipant.getType();
                    switch (type) {
                        case 1:
                            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                    mParticipant.getAddress());
                            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            break;
                        case 2:
                            intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", mParticipant.getAddress(), null));
                            break;
                        default:
                            // Unknown address type, do nothing
                            return;
                    }
                }
                mContext.startActivity(intent);
            }
        });
    }

    public final void setContent() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // An unhandled type throws InvalidParameterException, so each new ConversationId.Type
        // needs a case here.
        ConversationId.Type type = mConversationId.getType();
        switch (type) {
            // When it's in group-talking mode, we need to show the phone number.
            case JOYN_GROUP_CONVERSATION: {
                // Append name if possible, otherwise append phone number
                if (ApiHolder.getApis().getContactManager().hasPhoneBookEntry(
                        mParticipant.getAddress())) {
                    ParticipantUtils.appendFormattedDisplayNameWithAddress(sb, mContext,
                            mParticipant);
                } else {
                    sb.append(mParticipant.getAddress());
                }
                break;
            }

            case XMS_CONVERSATION: {
                ParticipantUtils.appendFormattedDisplayName(sb, mContext, mParticipant);
                break;
            }

            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
            case NO_CONVERSATION:
                ParticipantUtils.appendFormatted(sb, mContext, mParticipant);
                break;

            default:
                throw new InvalidParameterException("Unknown conversation type : " + type);
        }

        // For example, a first row of "Alice" with address "+123" shows "+123" below it. If the
        // first row is just "+123", the second row is hidden.
        applyTextRows(sb, mParticipant.getAddress());
        setImageForParticipant(mParticipant, mRecipientBadge);
    }

    private void setImageForParticipant(Participant participant, ConversationContactBadge badge) {
        badge.showContact(mRequestManager, participant);
    }

    private void applyTextRows(SpannableStringBuilder rowText, String secondRowText) {
        mFirstRowText.setText(rowText);
        // An empty address or one equal to the first row's text hides the second row, and any
        // other address is shown there.
        if (TextUtils.isEmpty(secondRowText)
                || (secondRowText.equals(rowText.toString()))) {
            mSecondRowText.setVisibility(View.GONE);
        } else {
            mSecondRowText.setText(secondRowText);
            mSecondRowText.setVisibility(View.VISIBLE);
        }
    }
}
