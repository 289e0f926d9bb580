package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.forklift.HeavyProperty;
import com.velnenor.forklift.OnComplete1;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the conversation list: the contact badge, the conversation name, the date, the
 * snippet of the latest message, the mute indicator and the attachment preview.
 */
public final class ConversationListItemView extends FrameLayout {

    ConversationContactBadge mConversationContactBadge;

    private TextView mFromView;

    private TextView mDateView;

    private TextView mSnippetView;

    private View mMuteIndicator;

    private InboxPreviewLayout mPreviewLayout;

    private RequestManager mRequestManager;

    private long mThreadId;

    /**
     * The task filling snippet, date and preview of the row; cancelled when the row is bound
     * again.
     */
    ConversationListItemTask mConversationListItemTask;

    /**
     * Constructor used for inflation from XML; the child views are only looked up in
     * onFinishInflate.
     */
    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children exist only once inflation has finished, so every getter returns null before
     * this runs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mConversationContactBadge =
                (ConversationContactBadge) findViewById(R.id.conversationlist_item_contact_badge);
        mFromView = (TextView) findViewById(R.id.conversationlist_item_from);
        mDateView = (TextView) findViewById(R.id.conversationlist_item_date);
        mSnippetView = (TextView) findViewById(R.id.conversationlist_item_snippet);
        mMuteIndicator = findViewById(R.id.conversationlist_item_mute_indicator);
        mPreviewLayout = (InboxPreviewLayout) findViewById(R.id.conversationlist_item_preview);
    }

    /**
     * Needs the views from onFinishInflate; the badge callback loads images with the same request
     * manager.
     */
    public void setRequestManager(RequestManager requestManager) {
        mRequestManager = requestManager;
        mPreviewLayout.setRequestManager(requestManager);
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    public TextView getMsgView() {
        return mSnippetView;
    }

    public TextView getDateView() {
        return mDateView;
    }

    public View getMuteIndicator() {
        return mMuteIndicator;
    }

    public InboxPreviewLayout getPreviewLayout() {
        return mPreviewLayout;
    }

    public ConversationContactBadge getPicBox() {
        return mConversationContactBadge;
    }

    /**
     * What a row shows about its conversation once loaded: the participants, the conversation
     * name and whether all participants are blocked.
     */
    public static final class ItemPropertiesBundle {

        public List<Participant> mParticipants = new ArrayList<Participant>();

        public CharSequence mConversationName;

        public boolean mIsBlocked;
    }

    /**
     * A participant shown by its address as given, without a contact lookup; stands in for the
     * real participant until that has been loaded.
     */
    public static final class DefaultParticipant extends Participant {

        /**
         * The address is kept exactly as given; the overrides below answer without any lookup.
         */
        public DefaultParticipant(String address) {
            super(address);
        }

        @Override
        public String getAddress() {
            return mAddress;
        }

        /**
         * -1 marks a participant without a contact, the value openContact in
         * ConversationRecipientActionView tests for.
         */
        @Override
        public long getContactId() {
            return -1L;
        }

        @Override
        public String getPersonName() {
            return null;
        }

        @Override
        public boolean isMe() {
            return false;
        }
    }

    /**
     * Loads the participants, name and blocked state of a conversation off the main thread.
     */
    public static final class HeavyConversationProperties
            extends HeavyProperty<ItemPropertiesBundle> {

        private final Context mContext;

        private final ConversationId mConversationId;

        private final String mAddress;

        private final String mRecipientIds;

        private final int mSnippetType;

        public HeavyConversationProperties(Context context, ConversationId conversationId,
                String address, String recipientIds, int snippetType) {
            super(conversationId.getKey());
            // The load runs off the main thread and can outlive the row's activity, so only the
            // application context is held.
            mContext = context.getApplicationContext();
            mConversationId = conversationId;
            mAddress = address;
            mRecipientIds = recipientIds;
            mSnippetType = snippetType;
        }

        @Override
        public ItemPropertiesBundle onBackground() throws Exception {
            ItemPropertiesBundle bundle = new ItemPropertiesBundle();
            if (mConversationId.getType() == ConversationId.Type.NO_CONVERSATION) {
                // A draft without a thread: its recipients are ":"-separated, a single one is
                // the address.
                bundle.mParticipants = ParticipantUtils.getParticipantList(mRecipientIds, ":");
                // When the recipient ids give no participant but an address is known, that address
                // becomes the single participant. With no address the list stays empty.
                if (bundle.mParticipants.isEmpty() && !TextUtils.isEmpty(mAddress)) {
                    bundle.mParticipants.add(new Participant(mAddress));
                }
            } else {
                bundle.mParticipants =
                        ParticipantUtils.getParticipants(mContext, mConversationId, mRecipientIds);
            }
            // Depends on the participants loaded above, so it must come after them.
            bundle.mConversationName = ApiHolder.getApis().getConversationItemManager()
                    .getConversationName(mConversationId, bundle.mParticipants, mAddress,
                            mSnippetType);
            // Decided from the same participants that the name was built from.
            bundle.mIsBlocked = ParticipantUtils.isConversationBlocked(bundle.mParticipants);
            return bundle;
        }
    }

    /**
     * Shows the loaded properties in the row: the name, and the badge of the single participant
     * or of the group. In multi-select mode (2) the badge does not open the contact, so that a
     * tap on it checks the row.
     */
    public static final class PropertiesLoadedCallback implements OnComplete1<ItemPropertiesBundle> {

        private final ConversationListItemView mItemView;

        private final int mMode;

        private final ConversationId mConversationId;

        private final String mAddress;

        public PropertiesLoadedCallback(ConversationListItemView itemView, int mode,
                ConversationId conversationId, String address) {
            mItemView = itemView;
            mMode = mode;
            mConversationId = conversationId;
            mAddress = address;
        }

        @Override
        public void onComplete(ItemPropertiesBundle bundle) {
            // Without a result, the row keeps whatever it showed before.
            if (bundle == null) {
                return;
            }
            mItemView.mFromView.setText(bundle.mConversationName);
            ConversationContactBadge badge = mItemView.mConversationContactBadge;
            List<Participant> participants = bundle.mParticipants;
            boolean isGroup =
                    mConversationId.getType() == ConversationId.Type.JOYN_GROUP_CONVERSATION;
            // A group chat gets the group badge even with a single participant. An empty group
            // falls through to the single badge.
            if (participants.size() > 1 || (isGroup && !participants.isEmpty())) {
                badge.mParticipants = participants;
                badge.showGroupContact(mItemView.mRequestManager, participants);
            } else {
                // With no participants, the address is shown as a DefaultParticipant (contact id
                // -1, no name), or nothing is shown when there is no address.
                Participant participant = participants.isEmpty()
                        ? (TextUtils.isEmpty(mAddress) ? null : new DefaultParticipant(mAddress))
                        : participants.get(0);
                badge.showContactOnConvListBadge(mItemView.mRequestManager, participant,
                        bundle.mIsBlocked);
            }
            // Both calls are needed. Clearing the listener alone leaves the image clickable, and
            // it would then still take the tap that should check the row.
            if (mMode == 2) {
                badge.getContactImage().setClickable(false);
                badge.getContactImage().setOnClickListener(null);
            }
        }
    }
}
