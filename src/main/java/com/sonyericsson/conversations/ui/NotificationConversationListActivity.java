package com.sonyericsson.conversations.ui;

import android.content.Intent;

public class NotificationConversationListActivity extends ConversationListActivity {

    @Override
    protected Intent getConversationIntent() {
        return new Intent(this, NotificationConversationActivity.class);
    }

}
