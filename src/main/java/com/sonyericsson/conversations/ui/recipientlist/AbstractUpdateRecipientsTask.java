package com.sonyericsson.conversations.ui.recipientlist;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.sonyericsson.conversations.model.Participant;

import java.util.List;

/**
 * Updates recipients. Requires a {@link UpdateRecipientsListener}  to be notified about what to
 * update.
 */
public abstract class AbstractUpdateRecipientsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Passed unchanged to whichever listener callback the subclass invokes, so the view can decide
     * whether to animate the update.
     */
    final boolean mIsAnimate;

    final Context mContext;

    final UpdateRecipientsListener mUpdateRecipientListener;

    /**
     * @param context           the context
     * @param isAnimate         true if the  view should be animated
     * @param updateRecipientListener listener to be notified when updating has ended
     */
    AbstractUpdateRecipientsTask(Context context, boolean isAnimate,
            UpdateRecipientsListener updateRecipientListener) {
        mContext = context;
        mIsAnimate = isAnimate;
        mUpdateRecipientListener = updateRecipientListener;
    }

    /**
     * Receives the result on one of three paths: a single recipient with its destination, an
     * SMS/MMS group, or a group with a participant list.
     */
    public interface UpdateRecipientsListener {

        void onOne2OneRecipientsUpdated(SpannableStringBuilder recipients, String destination,
                boolean isAnimate);

        void onXmsGroupRecipientsUpdated(SpannableStringBuilder recipients, boolean mIsAnimate);

        void onJoynGroupRecipientsUpdated(List<Participant> participants, SpannableStringBuilder
                participantsLabel, boolean mIsAnimate);

    }
}
