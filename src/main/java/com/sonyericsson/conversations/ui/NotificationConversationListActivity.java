/*
 * Makes ConversationListActivity open each conversation in NotificationConversationActivity by
 * overriding the intent it builds.
 */
package com.sonyericsson.conversations.ui;

import android.content.Intent;

public class NotificationConversationListActivity extends ConversationListActivity {

    protected Intent getConversationIntent() {
        return new Intent(this, NotificationConversationActivity.class);
    }

}
