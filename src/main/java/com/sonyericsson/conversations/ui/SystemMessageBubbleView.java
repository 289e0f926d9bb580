package com.sonyericsson.conversations.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.util.MessageActionsController;

import java.util.List;
import java.util.regex.Pattern;

/**
 * View for a system message bubble.
 */
public class SystemMessageBubbleView extends MessageBubbleView {

    private View mBubbleContent;

    /**
     * Creates the view.
     * @param context The context for the view.
     */
    public SystemMessageBubbleView(final Context context) {
        super(context);
    }

    /**
     * Creates the view with the given attributes.
     * @param context The context for the view.
     * @param attrs The attributes for the view.
     */
    public SystemMessageBubbleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Deliberately leaves out the parent's inflate handling; the content view is supplied through
     * setBubbleContent instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onFinishInflate() {
    }

    /**
     * Set the message to the bubble.
     *
     * @param message A message POD
     */
    @Override
    public void setMessage(final Message message, ConversationId conversationId) {
        // The message is only passed on when the content view set earlier is a MessageContent;
        // otherwise it is ignored.
        if (mBubbleContent != null && mBubbleContent instanceof MessageContent) {
            ((MessageContent) mBubbleContent).setMessage(message, conversationId);
        }
    }

    /**
     * Sets the bubbles content.
     *
     * @param view the view added where the content belongs.
     */
    @Override
    public void setBubbleContent(final View view) {
        // Only stored; the view is not added to any layout here.
        mBubbleContent = view;
    }

    /**
     * Not applicable since a message bubble view, that is not selectable cannot serve a valid
     * message action controller!
     *
     * @return Always null.
     */
    @Override
    public MessageActionsController getActionController() {
        return null;
    }

    @Override
    public final boolean isMarkable() {
        // System message bubbles can never be marked.
        return false;
    }

    @Override
    public void setTimestampAndContactBadgeVisibility(final StackedVisibility visibility) {
        // Do nothing since time and contact view is never present inside this view.
    }

    /**
     * Not applicable, since the message bubble view, that is not selectable cannot set a valid
     * on create context menu listener!
     *
     * @param l -
     */
    @Override
    public void setOnCreateContextMenuListener(final OnCreateContextMenuListener l) {
        // This should do nothing since is cannot be selected to open the context menu
    }

    @Override
    public void setContactBadge(final Message message, final List<Participant> participants) {
        // Only the root message bubble view has this functionality!
    }

    @Override
    public void setHighlightPattern(final Pattern highlightText) {
        // Only the root message bubble view has this functionality!
    }

    @Override
    public void setParticipantStrings(final String participantStrings) {
        // Only the root message bubble view has this functionality!
    }

}
