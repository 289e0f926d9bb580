package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ConversationContactBadge;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.util.List;

/**
 * Shows a conversation's participants in a list row: their names as the title, the contact's
 * picture, and a quick contact badge for a one-to-one conversation.
 */
public final class ConversationItemDecorator {

    private ConversationItemDecorator() {
    }

    /**
     * @param forSearch true for a search result, whose title leaves room for each participant's
     *            number.
     */
    public static void setTitleAndImage(Context context, List<Participant> participants,
            TextView title, ImageView image, QuickContactBadge badge, boolean forSearch) {
        title.setText(forSearch
                ? ParticipantUtils.appendFormattedListForSearch(new SpannableStringBuilder(),
                        context, participants)
                : ParticipantUtils.getFormattedList(context, participants));
        // With zero or several participants, the group avatar is shown. The badge is cleared with
        // a null uri, so it does not keep a contact from an earlier binding.
        if (participants.size() != 1) {
            image.setImageResource(R.drawable.ic_avatar_group);
            badge.assignContactUri(null);
            return;
        }
        Participant participant = participants.get(0);
        image.setImageBitmap(participant.getPersonPhoto(context));
        // Email participants are looked up by address, all others by phone number. Passing true
        // defers the contact query until the badge is tapped.
        if (participant.getType() == Participant.TYPE_EMAIL) {
            badge.assignContactFromEmail(participant.getAddress(), true);
        } else {
            badge.assignContactFromPhone(participant.getAddress(), true);
        }
    }

    /**
     * The badge shows the contact of a one-to-one conversation, or the group picture.
     */
    public static void setTitleAndImage(Context context, List<Participant> participants,
            TextView title, ConversationContactBadge badge) {
        title.setText(ParticipantUtils.getFormattedList(context, participants));
        // Passing null makes the badge show the group picture.
        badge.showContact(Glide.with(context),
                participants.size() == 1 ? participants.get(0) : null);
    }
}
