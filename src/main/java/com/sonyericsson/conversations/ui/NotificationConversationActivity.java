/*
 * A subclass of ConversationListActivity that adds no behaviour of its own.
 */
package com.sonyericsson.conversations.ui;

public class NotificationConversationActivity extends ConversationListActivity {

}
