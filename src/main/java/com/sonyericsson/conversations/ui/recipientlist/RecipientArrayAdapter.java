package com.sonyericsson.conversations.ui.recipientlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ParticipantListViewItemsHolder;

import java.util.List;

/**
 * Adapter for the {@link Participant} list view.
 */
public final class RecipientArrayAdapter extends ArrayAdapter<Participant> {

    private final Context mContext;
    private final ConversationId mConversationId;

    /**
     * Creates a {@code RecipientArrayAdapter} object.
     *
     * @param context
     *            the context to use with the adapter
     * @param participants
     *            the initial list of {@link Participant} to use with the adapter.
     * @param conversationId
     *            the conversation corresponding to the participants
     */
    public RecipientArrayAdapter(Context context, List<Participant> participants,
            ConversationId conversationId) {
        super(context, R.layout.semc_conversation_recipient_panel_listitem, participants);

        mConversationId = conversationId;
        mContext = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated without a parent because the list view attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.semc_conversation_recipient_panel_listitem, null);
        }

        Participant participant = getItem(position);
        Object tag = convertView.getTag();

        // A new row gets a holder bound to this participant; a recycled row reuses its holder,
        // which is pointed at the new participant and refreshed.
        if (tag == null) {
            convertView.setTag(new ParticipantListViewItemsHolder(mContext, convertView, participant,
                    mConversationId));
        } else {
            ParticipantListViewItemsHolder viewHolder = (ParticipantListViewItemsHolder) tag;
            viewHolder.mParticipant = participant;
            viewHolder.setContent();
        }

        return convertView;
    }

}
