/*
 * Publishes launcher and share-target shortcuts for conversations through the platform
 * ShortcutManager. getShortcutId builds and pushes one long-lived shortcut for a single thread
 * after reading its recipients from the threads provider. getLatestShortcutInfo turns conversation
 * items into ranked ShortcutInfo objects, capped at the dynamic-shortcut budget.
 * updateShortcutsIfRequired compares that map with the current shortcuts, drops the unchanged ones
 * from both, then removes and pushes the rest. getShortcutLabel chooses the label for both
 * builders by conversation type, and validatePinnedShortcuts disables pinned shortcuts whose
 * conversation is no longer listed.
 */
package com.sonyericsson.conversations.conversation;

import android.content.Context;
import android.content.Intent;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.util.CanonicalAddressesUtil;
import com.sonyericsson.conversations.util.ImageHandler;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.sonyericsson.provider.TelephonyExtra;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.ImConversationId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConversationShortcutsManager {

    public final Context mContext;

    private final ConversationManager mConversationManager;

    public final ConversationItemManager mConversationItemManager;

    /**
     * Filter that reports a conversation item as ignorable when its simUsed is -1.
     */
    public final ConversationItemFilter mConversationItemFilter = new ConversationItemFilter() {
        @Override
        public final boolean shouldIgnoreConversationItem(ConversationItem conversationItem) {
            return conversationItem.simUsed == -1;
        }
    };

    public final ShortcutManager mShortcutManager;

    /**
     * Loaded once and reused in two places: as the disabled message of pushed shortcuts and when
     * validatePinnedShortcuts disables stale pinned shortcuts.
     */
    public final String mShortcutDisabledMessage;

    public ConversationShortcutsManager(Context context, ConversationManager conversationManager,
            ConversationItemManager conversationItemManager) {
        mContext = context;
        mConversationManager = conversationManager;
        mConversationItemManager = conversationItemManager;
        mShortcutManager = mContext.getSystemService(ShortcutManager.class);
        mShortcutDisabledMessage = mContext.getString(
            R.string.conversations_pinned_shortcut_disabled_message);
    }

    /**
     * This method only works if the given conversation has a threadId.
     *
     * @param conversation the conversation
     * @return the id of the pushed shortcut, or null if the conversation has no threadId
     */
    public final String getShortcutId(Conversation conversation) {
        // A thread id of -1 means there is no SMS/MMS thread, so the method returns null before
        // any provider query.
        long threadId = conversation.getId().getThreadId();
        if (-1L == threadId) {
            return null;
        }
        // Reads only recipient_ids for this thread; the finally block closes the cursor on every
        // path, including when building or pushing the shortcut throws.
        Cursor threadCursor = mConversationManager.mContext.getContentResolver().query(
                TelephonyExtra.SIMPLE_THREADS_CONTENT_URI, new String[] {"recipient_ids"},
                "_id = " + threadId, null, null);
        try {
            String shortcutId = conversation.getId().getKey();
            ConversationId.Type conversationType = conversation.getId().getType();
            // These defaults remain if the cursor is null or empty, so a shortcut is still pushed
            // with an empty address, empty recipient ids and no participants.
            String address = "";
            String recipientIds = "";
            List<Participant> participants = new ArrayList<Participant>();
            Set<String> shareTargetCategories = new HashSet<>();
            // Tags the shortcut as a share target under this category, so it can be offered when
            // sharing content.
            shareTargetCategories.add("com.sonyericsson.conversations.conversation.category.SHARE_TARGET");

            if (threadCursor != null && threadCursor.moveToFirst()) {
                int recipientIdsIndex = threadCursor.getColumnIndex("recipient_ids");
                recipientIds = threadCursor.getString(recipientIdsIndex);
                address = CanonicalAddressesUtil.getAddressesForRecipientIds(mContext,
                        recipientIds);
                participants = ConversationManager.getParticipants(mContext, recipientIds);
            }

            IntentFactory intentFactory = IntentFactory.getFactory();
            Intent shortcutIntent = intentFactory.getShortcutIntent(mContext, threadId,
                    null, address, recipientIds, conversationType);

            // The conversation key serves as both the shortcut id and the LocusId, so pushing the
            // same conversation again updates one shortcut rather than adding a new one.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mContext, shortcutId)
                    .setShortLabel(getShortcutLabel(conversationType, address, participants))
                    .setIcon(ImageHandler.getIconForConversationShortcut(mContext, participants))
                    .setDisabledMessage(mShortcutDisabledMessage)
                    .setCategories(shareTargetCategories)
                    .setIntent(shortcutIntent)
                    .setLongLived(true)
                    .setLocusId(new LocusId(shortcutId))
                    .build();

            // pushDynamicShortcut adds the shortcut or updates the existing one with the same id;
            // when the dynamic limit is reached, the platform drops the lowest-ranked dynamic
            // shortcut.
            mShortcutManager.pushDynamicShortcut(shortcutInfo);
            return shortcutInfo.getId();
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }
    }

    public final HashMap<String, ShortcutInfo> getLatestShortcutInfo(List<ConversationItem> conversationItemList) {
        HashMap<String, ShortcutInfo> latestShortcutsInfo = new HashMap<>();

        if (conversationItemList.isEmpty()) {
            return latestShortcutsInfo;
        }

        // Dynamic shortcuts share the per-activity limit with manifest shortcuts, so the budget is
        // the difference. For example, a limit of 15 with 4 manifest shortcuts allows 11 here.
        int maxShortcutCountPerActivity = mShortcutManager.getMaxShortcutCountPerActivity() -
                mShortcutManager.getManifestShortcuts().size();

        Set<String> shareTargetCategories = new HashSet<>();
        shareTargetCategories.add("com.sonyericsson.conversations.conversation.category.SHARE_TARGET");

        for (ConversationItem conversationItem : conversationItemList) {
            long threadId = conversationItem.conversationId.getThreadId();
            ImConversationId imConversationId = conversationItem.conversationId.getImConversationId();
            String imConversationIdString = imConversationId == null ? null : imConversationId.toString();
            String address = conversationItem.address;
            String recipientIds = conversationItem.recipientIds;
            String shortcutId = conversationItem.conversationId.getKey();
            ConversationId.Type conversationType = conversationItem.conversationId.getType();
            List<Participant> participants = ParticipantUtils.getParticipants(
                mContext, conversationItem.conversationId, recipientIds);

            IntentFactory intentFactory = IntentFactory.getFactory();
            Intent shortcutIntent = intentFactory.getShortcutIntent(mContext, threadId,
                    imConversationIdString, address, recipientIds, conversationType);

            // Only items whose address is a valid phone number get a shortcut. Other items are
            // skipped, but the loop goes on to the next one.
            if (AddressUtil.isValidPhoneNumber(address)) {
                // The rank is the number of shortcuts accepted so far, so ranks run 0, 1, 2 in
                // list order with no gaps for skipped items.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(mContext, shortcutId)
                        .setIcon(ImageHandler.getIconForConversationShortcut(mContext, participants))
                        .setShortLabel(getShortcutLabel(conversationType, address, participants))
                        .setRank(latestShortcutsInfo.size())
                        .setCategories(shareTargetCategories)
                        .setIntent(shortcutIntent)
                        .build();

                // Items that share a key overwrite each other, so the map does not grow for a
                // repeated conversation.
                latestShortcutsInfo.put(shortcutId, shortcutInfo);
            }

            // Stops once the budget is filled. With a budget of 11, the loop ends right after the
            // eleventh accepted shortcut, and later items are not examined.
            if (latestShortcutsInfo.size() == maxShortcutCountPerActivity) {
                break;
            }
        }

        return latestShortcutsInfo;
    }

    /**
     * Both maps are changed in place: entries that need no update are removed from each map before
     * the platform calls are made.
     */
    public final void updateShortcutsIfRequired(HashMap<String, ShortcutInfo> latestShortcutsInfo,
            HashMap<String, ShortcutInfo> currentShortcutsInfo) {

        // remove duplicates for updating the existing shortcuts.
        Iterator<Map.Entry<String, ShortcutInfo>> iterator = currentShortcutsInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            ShortcutInfo currentShortcutInfo = iterator.next().getValue();

            String shortcutId = currentShortcutInfo.getId();

            if (latestShortcutsInfo.containsKey(shortcutId)) {
                ShortcutInfo newShortcutInfo = latestShortcutsInfo.get(shortcutId);

                // Only rank and short label are compared. A shortcut whose label is unchanged but
                // whose rank moved from 2 to 1 counts as changed, while an icon or intent change
                // alone does not.
                boolean shouldUpdate = currentShortcutInfo.getRank() != newShortcutInfo.getRank()
                        || !currentShortcutInfo.getShortLabel().equals(newShortcutInfo.getShortLabel());

                if (!shouldUpdate) {
                    // An unchanged shortcut leaves both maps here, so no platform call is made for
                    // it.
                    iterator.remove();
                    latestShortcutsInfo.remove(shortcutId);
                }
            }
        }

        // What remains in the current map is either absent from the latest map or changed. All of
        // it is removed, and the changed entries are pushed again below.
        if (!currentShortcutsInfo.isEmpty()) {
            ArrayList<String> outdatedKeys =
                new ArrayList<>(currentShortcutsInfo.keySet());

            mShortcutManager.removeDynamicShortcuts(outdatedKeys);
        }

        // Each remaining latest shortcut is pushed and then enabled, so an id that
        // validatePinnedShortcuts disabled earlier becomes usable again once it returns to the
        // list.
        if (!latestShortcutsInfo.isEmpty()) {
            List<ShortcutInfo> shortcutList = new ArrayList<>(
                    latestShortcutsInfo.values());

            ArrayList<String> shortcutIdsToEnable =
                new ArrayList<>(latestShortcutsInfo.keySet());

            for (ShortcutInfo info : shortcutList) {
                mShortcutManager.pushDynamicShortcut(info);
            }
            mShortcutManager.enableShortcuts(shortcutIdsToEnable);
        }

    }

    /**
     * @param conversationType the conversation type
     * @param address          the conversation address
     * @param participants     the conversation participants
     *
     * @return the shortcut label
     */
    public final String getShortcutLabel(ConversationId.Type conversationType, String address, List<Participant> participants) {
        String label;

        switch (conversationType) {
            // A group uses its address when one is set and otherwise uses the formatted list of
            // participant aliases.
            case JOYN_GROUP_CONVERSATION:
                label = TextUtils.isEmpty(address)
                    ? ParticipantUtils.getUserAliasFormattedList(mContext, participants).toString()
                    : address;
                break;
            case XMS_CONVERSATION:
                label = ParticipantUtils.getDisplayName(mContext, participants).toString();
                break;
            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                label = ParticipantUtils.getUserAliasFormattedList(mContext, participants).toString();
                break;
            // NO_CONVERSATION is labelled the same way as XMS_CONVERSATION, using the display name
            // of the participants.
            case NO_CONVERSATION:
                if (LogUtil.DEBUG_LOG) {
                    LogUtil.i("Workaround: ConversationId.Type changed from NO_CONVERSATION to XMS_CONVERSATION");
                }
                label = ParticipantUtils.getDisplayName(mContext, participants).toString();
                break;
            // Any other type leaves the label null and is passed to
            // ErrorUtil.handleUnsupportedCase.
            default:
                label = null;
                ErrorUtil.handleUnsupportedCase(
                        String.format("Cannot get shortcut label for '%s'", conversationType));
                break;
        }

        return label;
    }

    public final void validatePinnedShortcuts(List<ConversationItem> conversationItemList) {
        // With no pinned shortcuts there is nothing to check, so the list of items is never
        // scanned.
        List<ShortcutInfo> pinnedShortcuts = mShortcutManager.getPinnedShortcuts();

        if (pinnedShortcuts.isEmpty()) {
            return;
        }

        List<String> shortcutIdsCurrent = new ArrayList<>();
        List<String> shortcutIdsToDisable = new ArrayList<>();

        // Collects the keys of all listed conversations; a pinned shortcut whose id is not among
        // them counts as stale.
        for (ConversationItem conversationItem : conversationItemList) {
            shortcutIdsCurrent.add(conversationItem.conversationId.getKey());
        }

        for (ShortcutInfo info : pinnedShortcuts) {
            // Pinned shortcuts declared in the manifest are never disabled here; only dynamic ones
            // are checked against the current keys.
            if (!info.isDeclaredInManifest()) {
                String shortcutId = info.getId();
                if (!shortcutIdsCurrent.contains(shortcutId)) {
                    shortcutIdsToDisable.add(shortcutId);
                }
            }
        }

        if (!shortcutIdsToDisable.isEmpty()) {
            // Disabled pinned shortcuts show mShortcutDisabledMessage. Disabling them does not
            // unpin them.
            mShortcutManager.disableShortcuts(shortcutIdsToDisable, mShortcutDisabledMessage);
        }
    }


}
