package com.sonyericsson.conversations.ui;

/**
 * The conversation screen shown in a notification bubble. The controller, the editor and the
 * attachment bar tell it by its class: it has no way back to the list and opens no contact from
 * a badge.
 */
public class ConversationListBubbleActivity extends ConversationListActivity {
}
