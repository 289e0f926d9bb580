package com.sonyericsson.conversations;

import com.sonyericsson.conversations.contact.ContactManager;
import com.sonyericsson.conversations.conversation.ConversationItemApi;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.conversation.ConversationShortcutsManager;
import com.sonyericsson.conversations.draft.DraftsApi;
import com.sonyericsson.conversations.notifications.NotificationManagerApi;
import com.sonyericsson.conversations.persistence.ConversationPropertiesApi;
import com.sonyericsson.conversations.settings.SettingsManager;
import com.sonyericsson.conversations.sms.XmsManager;
import com.sonyericsson.conversations.ui.controller.ResizeManager;
import com.sonyericsson.conversations.ui.controller.XmsResendManager;
import com.velnenor.jms.ImApis;
import com.velnenor.network.NetworkApi;

/**
 * Access to all availabe apis for the application.
 */
public interface Apis extends ImApis {
    /**
     * @return an instance of the {@link NetworkApi}.
     */
    NetworkApi getNetworkApi();

    /**
     * @return an instance of the {@link ConversationManager}.
     */
    ConversationManager getConversationManager();

    /**
     * @return an instance of the {@link ContactManager}.
     */
    ContactManager getContactManager();

    /**
     * @return an instance of the {@link XmsManager}.
     */
    XmsManager getXmsManager();

    /**
     * @return an instance of the {@link SettingsManager}.
     */
    SettingsManager getSettingsManager();

    /**
     * @return an instance of the {@link DraftsApi}.
     */
    DraftsApi getDraftsManager();

    /**
     * @return an instance of the {@link ConversationPropertiesApi}.
     */
    ConversationPropertiesApi getConversationPropertiesManager();

    /**
     * @return an instance of the {@link NotificationManagerApi}.
     */
    NotificationManagerApi getNotificationManager();

    /**
     * @return the notification manager proxy as a {@link NotificationManagerApi}.
     */
    NotificationManagerApi getNotificationManagerProxy();

    /**
     * @return an instance of the {@link ResizeManager}.
     */
    ResizeManager getResizeManager();

    /**
     * @return an instance of the {@link XmsResendManager}.
     */
    XmsResendManager getXmsResendManager();

    /**
     * @return an instance of the {@link ConversationShortcutsManager}.
     */
    ConversationShortcutsManager getShortcutsManager();

    /**
     * @return an instance of the {@link ConversationItemApi}.
     */
    ConversationItemApi getConversationItemManager();
}
