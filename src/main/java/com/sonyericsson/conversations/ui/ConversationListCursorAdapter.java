package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.conversation.ThreadIdInfo;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.util.ExtendedCursorAdapter;
import com.velnenor.forklift.Forklift;
import com.velnenor.forklift.PropertyLoader;
import com.velnenor.jms.contact.ImContactApi;

/**
 * Adapter for conversation list.
 */
final class ConversationListCursorAdapter extends ExtendedCursorAdapter {

    /**
     * The layout inflater to get layouts.
     */
    final LayoutInflater mLayoutInflater;

    /**
     * The list view showing the conversations.
     */
    private SafeListView mConversationList;

    /**
     * The mode for the parent view.
     */
    int mMode;

    /**
     * The request manager, used for loading the avatars.
     */
    private final RequestManager mRequestManager;
    /**
     * The constructor for the cursor adapter.
     *
     * @param context The context to use.
     * @param data The cursor containing data.
     * @param requestManager The request manager, used for loading the avatars.
     * @param mode The current mode of the activity.
     */
    ConversationListCursorAdapter(Context context, Cursor data, RequestManager requestManager, int mode) {
        // The cursor argument is not passed on; the adapter starts empty and rows appear only once
        // a cursor is swapped in.
        super(context, null /* cursor */, 0);
        mLayoutInflater = LayoutInflater.from(context);
        mMode = mode;
        mRequestManager = requestManager;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Views of any other type are left untouched, so recycled views from another layout show
        // stale content.
        if (view instanceof ConversationListItemView) {
            final ConversationListItemView itemView = (ConversationListItemView) view;
            itemView.setRequestManager(mRequestManager);

            // Copied into a local so the callback gets the mode in effect at bind time, even if
            // the field changes later.
            int mMode = this.mMode;
            // Cancel any previous loading task for this view.
            if (itemView.mConversationListItemTask != null) {
                // Recycled views keep their old task; without cancelling, a slower earlier load
                // could overwrite this row with another conversation's snippet.
                itemView.mConversationListItemTask.cancel(true);
                itemView.mConversationListItemTask = null;
            }
            // Thread id is looked up by name, while the other columns below rely on fixed
            // positions, so the query's column order must not change.
            final long threadId = cursor.getLong(cursor.getColumnIndex(
                    Telephony.Sms.Conversations.THREAD_ID));
            // Fixed column positions of the conversation list query.
            final int snippetType = cursor.getInt(4);
            final String snippet = cursor.getString(2);
            final int snippetCharset = cursor.getInt(3);
            final String address = cursor.getString(6);

            final String recipientIds = cursor.getString(1);
            final long date = cursor.getLong(5);

            final ConversationId conversationId = asConversationId(cursor);

            itemView.setThreadId(threadId);
            final View dateView = itemView.getDateView();
            dateView.setVisibility(View.VISIBLE);

            // A fresh task per bind; its result is only shown if this view still holds it, which
            // the cancel above ensures.
            ConversationListItemTask listItemTask = new ConversationListItemTask(context,
                    conversationId, itemView, snippet, snippetCharset,
                    snippetType, date, recipientIds);

            itemView.mConversationListItemTask = listItemTask;
            itemView.mConversationListItemTask.execute();

            PropertyLoader properties = new ConversationListItemView.HeavyConversationProperties(
                    context, conversationId, address, recipientIds, snippetType)
                    .loadWith(Forklift.getInstance());

            // Mode, conversation id and address are captured now, so the callback uses this bind's
            // values even if the view is rebound.
            properties.mOnCompleteImpl = new ConversationListItemView.PropertiesLoadedCallback(itemView, mMode,
                    conversationId, address);
            properties.mTargetView = itemView;

            // Show the raw address until the participant has been loaded.
            ConversationListItemView.ItemPropertiesBundle bundle = new
                    ConversationListItemView.ItemPropertiesBundle();
            // With no address there is no placeholder participant and the name stays unset until
            // the properties load.
            if(!TextUtils.isEmpty(address)) {
                ConversationListItemView.DefaultParticipant defaultParticipant = new
                        ConversationListItemView.DefaultParticipant(address);
                bundle.mParticipants.add(defaultParticipant);
                bundle.mConversationName = ParticipantUtils
                        .getFormattedList(itemView.getContext(), bundle.mParticipants);
            }
            // The bundle is shown immediately while the real participant loads, and the forced
            // refresh reloads even if a cached value exists.
            properties.mDefaultValue = bundle;
            properties.mUseDefaultValue = true;
            properties.mForceRefresh = true;
            properties.start();

            // mConversationList is set in newView; bindView relies on newView having run first for
            // this adapter.
            boolean selected = mConversationList.isItemChecked(cursor.getPosition());
            itemView.mConversationContactBadge.setCheckMarkImage(selected);
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Returning null here means no row view is created while the cursor is missing.
        if (cursor == null) {
            return null;
        }
        if (mConversationList == null) {
            // The first parent seen is kept; every later view is assumed to belong to the same
            // SafeListView.
            mConversationList = (SafeListView) parent;
        }
        return mLayoutInflater.inflate(R.layout.semc_conversationlist_listitem, parent, false);
    }

    /**
     * Gets the conversation ID at the given position in the adapter.
     *
     * @param position The position to use.
     * @return The conversation ID, or the none pointer if invalid position.
     */
    public final ConversationId getConversationIdAtPosition(int position) {

        final Cursor cursor = this.getCursor();
        if(cursor != null) {
            // Moving the shared cursor changes its position for any other reader of getCursor().
            if (cursor.moveToPosition(position)) {
                return asConversationId(cursor);
            }
        }
        return GenericConversationId.CONVERSATION_ID_NONE;
    }

    /**
     * Converts the current position in the given cursor to a conversation ID.
     * @param cursor The cursor to extract from. The cursor should be correctly positioned.
     * @return The conversation ID.
     */
    private static ConversationId asConversationId(Cursor cursor) {
        final long threadId = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Conversations.THREAD_ID));
        final String chatKey = cursor.getString(cursor.getColumnIndex("chat_key"));
        final String address = cursor.getString(cursor.getColumnIndex("address"));
        final String recipientIds = cursor.getString(cursor.getColumnIndex("recipient_ids"));
        final ThreadIdInfo threadIdInfo = new ThreadIdInfo(address, recipientIds, threadId);
        final int conversationType = cursor.getInt(cursor.getColumnIndex("conversation_type"));
        // The stored integer is an ordinal of ConversationId.Type, so reordering that enum changes
        // how existing rows are read; values out of range throw.
        final ConversationId.Type type = ConversationId.Type.values()[conversationType];
        switch(type) {
            case JOYN_GROUP_CONVERSATION:
                return GenericConversationId.fromImConversationIdOnly(ApiHolder.getApis().getImConversationApi().asGroupConversationId(chatKey));
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                final ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();
                // The chat key is treated as a contact id for one-to-one chats, combined with the
                // SMS thread id.
                return GenericConversationId.fromThreadIdAndImConversationId(threadId, ApiHolder.getApis().getImConversationApi().asOne2OneConversationId(imContactApi.asContactId(chatKey)) );
            case XMS_CONVERSATION:
                return GenericConversationId.fromThreadIdInfo(threadIdInfo);
            case NO_CONVERSATION:
                final String conversationKey = cursor.getString(cursor.getColumnIndex("conversation_key"));
                return GenericConversationId.fromKeyOnly(conversationKey);
        }
        // Reached only if a new enum constant is added without a case here; callers then get the
        // none id.
        ErrorUtil.handleUnsupportedCase("Unsupported conversation type '" + type + "'");
        return GenericConversationId.CONVERSATION_ID_NONE;
    }

    @Override
    public final long getItemId(int position) {
        // Use the hash of the conversation key as the item id when the column exists.
        final Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            if(cursor.moveToPosition(position)) {
                final int conversationKeyIndex = cursor.getColumnIndex("conversation_key");
                // Rows with a conversation key use its hash, so two keys with the same hash share
                // an id; other rows fall back to the row _ID.
                if(conversationKeyIndex != -1) {
                    return cursor.getString(conversationKeyIndex).hashCode();
                }
                return cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Conversations._ID));
            }
        }
        // An unavailable or closed cursor, or a bad position, yields id 0.
        return 0;
    }
}
