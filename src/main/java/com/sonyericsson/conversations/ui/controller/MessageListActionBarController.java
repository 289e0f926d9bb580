/*
 * Drives the action bar while one conversation is shown, picking one of two layouts from the
 * composer's current conversation. updateActionBar reads that conversation through the owning
 * ConversationListActivity's UI controller. If the message is new, the bar shows a plain "write
 * new" title. Otherwise it shows a recipient custom view with a group or launcher icon. While the
 * recipient view is in use, a listener on the ContactLookup singleton refreshes it when contacts
 * change. The listener is removed when the new-message layout takes over, or when the owner calls
 * removeContactLookupListener.
 */
package com.sonyericsson.conversations.ui.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationRecipientActionView;
import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.ContactLookup.ContactLookupListener;

public class MessageListActionBarController extends ActionBarController {

    /**
     * Created lazily the first time a conversation is viewed and reused after that. It stays null
     * until then, so expandSelf, collapseSelf and the lookup listener all check it first.
     */
    private ConversationRecipientActionView mRecipientActionBarView = null;

    /**
     * Registered only while the recipient layout is active, so contact data changes redraw the
     * names and avatars shown in the bar.
     */
    private ContactLookupListener mContactLookupListener = new ContactLookupListener() {

        @Override
        public void onContactLookupChanged() {
            if (null != mRecipientActionBarView) {
                mRecipientActionBarView.refresh(false);
            }
        }
    };

    public MessageListActionBarController(Activity activity) {
        super(activity);
        // Later methods cast mActivity to ConversationListActivity to reach its UI controller, so
        // any other activity type is rejected when the controller is built.
        if (!(activity instanceof ConversationListActivity)) {
            throw new ClassCastException(activity.toString() + " must be ConversationActivity");
        }
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        updateActionBar();
    }

    /**
     * Requires a non-null conversation. Example: a conversation with two participants and thread
     * id 42 counts as new only while the To field fragment is visible. One with zero participants,
     * or with thread id -1, always counts as new.
     */
    private boolean isEditingNewMessage(Conversation conversation) {
        boolean isComposingNewMessage = 0 == conversation.getParticipants().size()
                || -1L == conversation.getThreadId();
        return isComposingNewMessage
                || ((ConversationListActivity)mActivity).getUiController().isToFieldFragmentVisible();
    }

    private void refreshActionBarForEditingNewMessage() {
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setIcon(R.drawable.conv_application_launcher);
        mActionBar.setTitle(R.string.conversations_strings_header_write_new_txt);
        // No recipient view is shown in this layout, so contact changes no longer need to reach
        // it.
        ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
    }

    private void initRecipientActionBarView(Conversation conversation) {
        mRecipientActionBarView = (ConversationRecipientActionView)LayoutInflater.from(mActivity)
                .inflate(R.layout.semc_conversation_action_view, null);
        mRecipientActionBarView.init(conversation.getParticipants(), mActivity);
    }

    /**
     * More than one participant selects the group avatar with logo display on; one participant or
     * none uses the launcher icon. Either way the title is hidden and the recipient view is built
     * or updated, installed at full size, and given contact updates.
     */
    private void refreshActionBarForViewingConversation(Conversation conversation) {
        if (conversation.getParticipants().size() > 1) {
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setIcon(R.drawable.conv_ic_avatar_group);
        } else {
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setIcon(R.drawable.conv_application_launcher);
        }
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        if (null == mRecipientActionBarView) {
            initRecipientActionBarView(conversation);
        } else {
            mRecipientActionBarView.update(conversation.getParticipants(), mActivity);
        }
        mActionBar.setCustomView(mRecipientActionBarView,
                new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ContactLookup.getInstance().addContactLookupListener(mContactLookupListener);
        mActionBar.show();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // This is read before the action bar null check, so the UI controller and its composer
        // must already exist whenever this runs.
        Conversation conversation =
                ((ConversationListActivity)mActivity).getUiController().getComposer()
                        .getConversation();
        if (null != mActionBar) {
            if (isEditingNewMessage(conversation)) {
                refreshActionBarForEditingNewMessage();
            } else {
                refreshActionBarForViewingConversation(conversation);
            }
        }
    }

    public void removeContactLookupListener() {
        ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
    }

    public void expandSelf() {
        if (null != mRecipientActionBarView) {
            mRecipientActionBarView.expandSelf();
        }
    }

    public void collapseSelf() {
        if (null != mRecipientActionBarView) {
            mRecipientActionBarView.collapseSelf();
        }
    }
}
