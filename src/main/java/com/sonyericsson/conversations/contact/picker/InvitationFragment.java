/*
 * Turns contact-picker results into background conversation tasks, and is added to the
 * FragmentManager under a fixed tag without any container view. Request code 132 starts a group
 * conversation with the picked addresses and the returned subject. Request code 133 invites the
 * picked contacts to the group conversation carried in the result. Both tasks show a progress
 * dialog when they signal they are starting, and dismiss it when they finish. When a group start
 * succeeds, the host's conversation event listener opens the new conversation; each failure type
 * is mapped to a toast. The listener is fetched from the host context in onActivityCreated and
 * cleared in onDestroy.
 */
package com.sonyericsson.conversations.contact.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.GenericConversationId;
import com.sonyericsson.conversations.conversation.action.InviteToConversationTask;
import com.sonyericsson.conversations.conversation.action.StartConversationTaskListener;
import com.sonyericsson.conversations.conversation.action.StartGroupConversationTask;
import com.sonyericsson.conversations.ui.ConversationListFragment;
import com.sonyericsson.conversations.ui.SomcProgressDialog;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.conversation.ImConversationApi;
import com.velnenor.jms.exception.ImContactNotRcsCapableException;
import com.velnenor.jms.exception.ImMaxAllowedSessionLimitReachedException;
import com.velnenor.jms.exception.ImPermissionDeniedException;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.exception.ImServiceException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Utility fragment for starting group conversations and inviting contacts to them.
 */
public final class InvitationFragment extends Fragment {

    /**
     * Mirrors LogUtil.DEBUG_LOG. When true, a RuntimeException that fails a group start is
     * rethrown from the callback instead of being logged and shown as a toast.
     */
    static final boolean DEBUG = LogUtil.DEBUG_LOG;

    /** Fragment tag */
    private static final String FRAGMENT_TAG = "invitation-fragment";

    /**
     * Listener for updates from the Conversation backend. Provided by the host context of this
     * fragment. This fragment will use it to open a conversation in the case of a
     * group chat creation.
     */
    ConversationListFragment.ConversationEventListener mConversationEventListener;

    /**
     * The dialog currently on screen, or null. showProgressDialog replaces it and
     * dismissProgressDialog clears it.
     */
    private SomcProgressDialog mProgressDialog;

    /**
     * Returns an instance of this invitation, creates one and adds it to FragmentManager if it
     * doesn't already exists
     *
     * @param fragmentManager The FragmentManager
     * @return Invitation Fragment
     */
    public static InvitationFragment getAttachedInstance(FragmentManager fragmentManager) {
        // Looking up by the fixed tag lets repeated calls reuse a fragment that is already added,
        // instead of adding another one.
        InvitationFragment invitationFragment =
                (InvitationFragment)fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (invitationFragment == null) {
            invitationFragment = new InvitationFragment();
            // Added with no container, so the fragment has no view of its own. It only receives
            // results and owns the progress dialog.
            fragmentManager
                    .beginTransaction()
                    .add(invitationFragment, FRAGMENT_TAG)
                    .commit();
        }
        return invitationFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host context must implement ConversationEventListenerProvider, otherwise this cast
        // throws a ClassCastException.
        mConversationEventListener =
                ((ConversationListFragment.ConversationEventListenerProvider)getContext())
                        .getConversationEventListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once this is null, a task that succeeds after the fragment is destroyed skips opening
        // the conversation instead of using a stale host listener.
        mConversationEventListener = null;
    }

    /**
     * Handle activity results for group chat creation and invitations
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled pick, or a result with no data, ends here and no task is started.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        // The addresses come back as strings under "address". Each one is converted to a contact
        // id through the contact API, keeping the same order.
        String[] selectedContacts = data.getStringArrayExtra("address");
        if (selectedContacts == null) {
            LogUtil.e("Selected contact is null");
            return;
        }
        ImContactApi contactApi = ApiHolder.getApis().getImContactApi();
        List selectedIds = new ArrayList<>();
        for (String selectedContact : selectedContacts) {
            selectedIds.add(contactApi.asContactId(selectedContact));
        }
        // The request codes must match the ones used when the picker was launched; any other code
        // only reaches the default branch.
        switch (requestCode) {
            case 132:
                String groupSubject = data.getStringExtra("subject");
                // A set merges ids that are equal, so a contact picked twice becomes one
                // participant in the new group.
                HashSet contactSet = new HashSet<>(selectedIds);
                StartConversationTaskListener listener = new StartConversationTaskListener() {
                    @Override
                    public void onPreConversationStart() {
                        showProgressDialog();
                    }

                    @Override
                    public void onStartConversationSuccessful(ImConversationId id) {
                        dismissProgressDialog();
                        if (mConversationEventListener != null) {
                            ConversationId genericConversationId =
                                    GenericConversationId.fromImConversationIdOnly(id);
                            mConversationEventListener.onConversationOpen(genericConversationId);
                        }
                    }

                    @Override
                    public void onStartConversationException(Exception e) {
                        dismissProgressDialog();
                        // Only unchecked runtime failures are rethrown in debug builds. Checked IM
                        // exceptions still fall through to logging and the toasts below.
                        if (DEBUG && e instanceof RuntimeException) {
                            throw (RuntimeException)e;
                        }
                        LogUtil.log("Start conversation failed! ").flushAsError(e);
                        Activity activity = getActivity();
                        // The first type that matches decides the toast. Reaching the session
                        // limit and a storage failure both show the generic send-failed message.
                        if (e instanceof ImContactNotRcsCapableException) {
                            ToastUtil.showToast(
                                    activity,
                                    R.string.conversations_strings_semc_exception_start_group_not_rcs_capable,
                                    Toast.LENGTH_LONG, 0);
                        } else if (e instanceof ImMaxAllowedSessionLimitReachedException) {
                            ToastUtil.showToast(
                                    activity, R.string.conversations_strings_send_failed_toast,
                                    Toast.LENGTH_LONG, 0);
                        } else if (e instanceof ImPermissionDeniedException) {
                            ToastUtil.showToast(
                                    activity,
                                    R.string.conversations_strings_semc_exception_start_group_chat_permission_denied,
                                    Toast.LENGTH_LONG, 0);
                        } else if (e instanceof ImServiceException) {
                            ToastUtil.showToast(
                                    activity,
                                    R.string.conversations_strings_semc_exception_start_group_chat_no_rcs_service,
                                    Toast.LENGTH_LONG, 0);
                        } else if (e instanceof ImPersistentStorageException) {
                            ToastUtil.showToast(
                                    activity, R.string.conversations_strings_send_failed_toast,
                                    Toast.LENGTH_LONG, 0);
                        } else {
                            // Any other exception type has no toast and is passed to
                            // handleUnsupportedCase with its text.
                            ErrorUtil.handleUnsupportedCase("Unhandled exception " + e.toString());
                        }
                    }
                };
                new StartGroupConversationTask(contactSet, groupSubject, listener).execute();
                break;
            case 133:
                // The invite target is read as a serialized group conversation id under
                // "group-chatID", and asGroupId is called on it before the task is built.
                ImGroupConversationId groupChatID =
                        (ImGroupConversationId)data.getSerializableExtra("group-chatID");
                ImConversationApi conversationApi =
                        ApiHolder.getApis().getImConversationApi();
                ImGroupConversationId imGroupConversationID = groupChatID.asGroupId();
                // This listener only shows and hides the dialog. Unlike the group start path, a
                // failed invite shows no toast here.
                InviteToConversationTask.InviteToConversationListener listenerInvite =
                        new InviteToConversationTask.InviteToConversationListener() {
                            @Override
                            public void onPreInvite() {
                                showProgressDialog();
                            }

                            @Override
                            public void onInviteSuccessful() {
                                dismissProgressDialog();
                            }

                            @Override
                            public void onInviteException() {
                                dismissProgressDialog();
                            }
                        };
                // Unlike the group start path, the picked ids are passed as a list without merging
                // duplicates.
                new InviteToConversationTask(selectedIds, imGroupConversationID,
                        conversationApi, listenerInvite).execute();
                break;
            default:
                // An unknown request code is reported, and nothing is started.
                ErrorUtil.handleUnsupportedCase("Unhandled activity requestCode: " + requestCode);
                break;
        }
    }

    /**
     * Shows ProgressDialog while performing the conversation creation
     */
    protected void showProgressDialog() {
        // Dismissing first keeps at most one dialog on screen. A second start before the first
        // finishes replaces the dialog rather than stacking another one.
        dismissProgressDialog();
        mProgressDialog = SomcProgressDialog.newInstance(
                getString(R.string.conversations_strings_progress_inviting_to_group));
        mProgressDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Dismiss the currently showing ProgressDialog
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
            // when a task callback arrives after the activity has saved its state.
            mProgressDialog.dismissAllowingStateLoss();
        }
        // Reset to null so a second dismiss call, for example on success after a failure, does
        // nothing.
        mProgressDialog = null;
    }
}
