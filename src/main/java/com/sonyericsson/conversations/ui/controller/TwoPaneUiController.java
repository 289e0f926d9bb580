/*
 * Controls the conversation screen in two-pane form, with the conversation list on one side and
 * the message list and editor for one thread on the other. mHighlightThreadId records which thread
 * fills the right pane. Open, delete, search and list-load events update that id and then call the
 * no-argument onConversationOpen, which saves or cleans drafts, swaps the Composer and rebuilds
 * the fragments. Many of these calls are posted to mHandler so they run after the current callback
 * returns. During multi-delete, a touch-blocking gray layer covers the opposite pane and is
 * removed by its tag.
 */
package com.sonyericsson.conversations.ui.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.ConversationCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.ConversationListFragment;
import com.sonyericsson.conversations.ui.EditorFragment;
import com.sonyericsson.conversations.ui.ParticipantListViewItemsHolder;
import com.sonyericsson.conversations.util.ContactLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Controller for managing two pane UI.
 */
public class TwoPaneUiController extends ConversationActivityUiController {

    private static final String TAG = TwoPaneUiController.class.getSimpleName();

    /**
     * Marks dim layers so removeDimLayer can find them in either pane.
     */
    private static final String DIM_LAYER_TAG = "DIM_LAYER_TAG";

    /**
     * Thread shown on the right: -1 means a new message being written, and 0, as returned by
     * getThreadIdAtPosition, is never opened.
     */
    private long mHighlightThreadId;

    private ParticipantArrayAdapter mRecipientListAdapter = null;

    /**
     * Used to defer opening and pane changes until the current callback has returned.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by sendMessage and cleared by the next onConvListLoadFinished that runs without intent
     * data.
     */
    private boolean mIsSendMessageStarted = false;

    /**
     * Constructor.
     *
     * @param activity the activity to use as context.
     */
    public TwoPaneUiController(ConversationListActivity activity) {
        super(activity);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            savedInstanceState.clear();
        }

        handleNewIntent();
    }

    private void handleNewIntent() {
        // Nothing is rebuilt while the activity is finishing; otherwise the list is shown and the
        // action bar is recreated.
        if (!mActivity.isFinishing()) {
            setConvListFragmentVisibility(true);
            initActionBar();
        }
    }

    @Override
    public void onConversationOpen(final long threadId) {
        // Opening the already highlighted thread again is skipped. The exceptions are -1 and
        // search mode, where the same thread may need reopening; for example, clicking thread 42
        // twice opens it only once.
        if (threadId != mHighlightThreadId || threadId == -1 || mActivity.isInSearchMode()) {
            super.onConversationOpen(threadId);
            // Stored before the no-argument overload runs, because that overload reads it.
            mHighlightThreadId = threadId;
            onConversationOpen();
            hideInputMethodandClearTextFocus(false);
        }
    }

    @Override
    protected void removeFragments() {
        super.removeFragments();
        removeDimLayer();
    }

    /**
     * callback when conversation item of conversation list activity is clicked.
     */
    public void onConversationOpen() {
        // make the frame visible
        if (mMsgListContentArea != null && mMsgListContentArea.getVisibility() == View.INVISIBLE) {
            mMsgListContentArea.setVisibility(View.VISIBLE);
        }
        updateMessageReadIndicators(mHighlightThreadId, false);
        if (!mActivity.isInSearchMode()) {
            mConvListFragment.setSelecedThread(mHighlightThreadId);
        }

        Conversation openConversation = null;
        if (-1 == mHighlightThreadId) {
            openConversation = Conversation.fromParticipants(-1, new ArrayList<Participant>());
        } else if (mHighlightThreadId != mComposer.getConversation().getThreadId()) {
            // The thread being left has its read indicators updated before the new one is loaded.
            updateMessageReadIndicators(mComposer.getConversation().getThreadId(), true);
            openConversation = ConversationCache.get(mHighlightThreadId);
            if (null == openConversation) {
                openConversation = Conversation.fromThreadId(mActivity, mHighlightThreadId);
            }
        }
        // Nothing unsaved: clean up obsolete threads; otherwise save the draft
        if (!mComposer.isDirty() && !mComposer.isRecipientsDirty()) {
            // Obsolete threads are cleaned up only outside search mode and only when the intent
            // brought no conversation with a real thread id.
            if (!mActivity.isInSearchMode()
                && (null == mIntentData
                || null == mIntentData.conversation
                || mIntentData.conversation.getThreadId() == -1)) {
                mConvListFragment.asyncDeleteObsoleteThreads();
            }
        } else {
            // The draft is saved while mComposer still refers to the old conversation, before it
            // is replaced.
            saveDraft();
        }

        if (null != openConversation) {
            mComposer = new Composer(mActivity, openConversation);
        }

        // The arguments for msg list fragment and editor fragment are changed
        setupFragments();
    }

    private View getDimLayer(final Context context) {
        View v = new View(context);
        v.setBackgroundColor(Color.GRAY);
        v.setAlpha(0.8f);
        v.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                //returns true means the event is consumed
                return true;
            }
        });
        v.setTag(DIM_LAYER_TAG);
        return v;
    }

    /**
     * Removes one tagged layer from each pane area that is not null, so both kinds of deletion are
     * covered by one call.
     */
    public void removeDimLayer() {
        if (null != mConvListContentArea) {
            View convListDimLayer = mConvListContentArea.findViewWithTag(DIM_LAYER_TAG);
            mConvListContentArea.removeView(convListDimLayer);
        }
        if (null != mMsgListContentArea) {
            View msgListDimLayer = mMsgListContentArea.findViewWithTag(DIM_LAYER_TAG);
            mMsgListContentArea.removeView(msgListDimLayer);
        }
    }

    @Override
    public void onStartDeleteConversations() {
        super.onStartDeleteConversations();
        // Deleting conversations dims the message pane; deleting messages dims the list pane.
        mMsgListContentArea.addView(getDimLayer(mMsgListContentArea.getContext()));
    }

    @Override
    public void onFinishDeleteConversationsActionMode(boolean isDeleteFinish) {
        super.onFinishDeleteConversationsActionMode(isDeleteFinish);
        // When deletion is not finished, the layer stays in place here and the selection is not
        // restored.
        if (isDeleteFinish) {
            removeDimLayer();
            mConvListFragment.setSelecedThread(mHighlightThreadId);
        }
    }

    @Override
    public void onCurrentConversationDeleted(final boolean current) {
        // If the open thread was deleted, a new message in progress is discarded and the highlight
        // moves to the first list row. If that row gives 0, the posted task hides the editor,
        // to-field, message list and write-new header. Every branch ends by removing the dim
        // layer.
        if (current) {
            // Discard the new message being written
            if (mHighlightThreadId == -1) {
                discardWriteNew();
            }

            mHighlightThreadId = mConvListFragment.getThreadIdAtPosition(0);
            if (mHighlightThreadId != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConversationOpen();
                        removeDimLayer();
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setEditorFragmentVisibility(false);
                        setToFieldFragmentVisibility(false);
                        setMsgListFragmentVisibility(false);
                        mConvListFragment.setWriteNewHeaderVisibility(false);
                        mActivity.invalidateOptionsMenu();
                        removeDimLayer();
                    }
                });

            }
        } else {
            removeDimLayer();
        }
    }

    @Override
    public void onStartDeleteSeveralMessages() {
        super.onStartDeleteSeveralMessages();
        mConvListContentArea.addView(getDimLayer(mConvListContentArea.getContext()));
    }

    @Override
    public void onFinishDeleteMessagesActionMode() {
        super.onFinishDeleteMessagesActionMode();
        removeDimLayer();
    }

    @Override
    public void onConvListLoadFinished() {
        if (null != mIntentData) {
            // With intent data, a new-message composer without send data opens the first list row;
            // otherwise the composer's own thread is opened. Without intent data, a finished send
            // selects the composer's thread unless the to-field is visible.
            if (mComposer.getConversation().getThreadId() == -1
                && mIntentData.sendIntentData == null) {
                mHighlightThreadId = mConvListFragment.getThreadIdAtPosition(0);
            } else {
                mHighlightThreadId = mComposer.getConversation().getThreadId();
            }

            if (mHighlightThreadId != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConversationOpen();
                    }
                });
            }
        } else if (mIsSendMessageStarted) {
            mIsSendMessageStarted = false;
            if (!isToFieldFragmentVisible()) {
                mHighlightThreadId = mComposer.getConversation().getThreadId();
                mConvListFragment.setSelecedThread(mHighlightThreadId);
            }
        }
    }

    @Override
    protected void sendMessage() {
        // Set before the send so the list reload it triggers can select the thread that received
        // the message.
        mIsSendMessageStarted = true;
        super.sendMessage();
    }

    @Override
    public void onSearchViewExpand() {
        // Hides the right-pane menus while searching; onCloseSearchModeInConversationList restores
        // them.
        super.onSearchViewExpand();

        if (mMsgListFragment != null) {
            mMsgListFragment.setMenuVisibleFlag(false);
        }
        if (mEditorFragment != null) {
            mEditorFragment.setMenuVisibleFlag(false);
        }

        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onEndSearchMode() {
        if (mConvListFragment != null) {
            mConvListFragment.hideSearchView();
        }
    }

    @Override
    public void onCloseSearchModeInMessageList() {
        onEndSearchMode();
    }

    @Override
    public void onCloseSearchModeInConversationList() {
        // Clears the search state, highlight pattern and focused message, then restores the menus;
        // the menu refresh is posted so it runs after these changes take effect.
        updateActionBar();

        mActivity.setInSearchMode(false, "");
        mHighlightPattern = null;
        mFocusMessageUri = null;
        if (mMsgListFragment != null) {
            mMsgListFragment.setHighlightPattern(null);
            mMsgListFragment.setFocusedMessage(null);
            mMsgListFragment.setMenuVisibleFlag(true);
        }
        if (mEditorFragment != null) {
            mEditorFragment.setMenuVisibleFlag(true);
        }

        if (mConvListFragment != null) {
            mConvListFragment.changeToNormalMode();
            mConvListFragment.setMenuVisibleFlag(true);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onQueryTextSubmit() {
        mHighlightThreadId = mConvListFragment.getThreadIdAtPosition(0);
        if (!mActivity.getSearchString().isEmpty()) {
            // Matches text at a word start, ignoring case; for example, the search "an" matches
            // "Anna" but not "Joan".
            mHighlightPattern = Pattern.compile("\\b"
                    + Pattern.quote(mActivity.getSearchString().trim()), Pattern.CASE_INSENSITIVE);
        }

        mFocusMessageUri = mConvListFragment.getFocuseMessageUriOfTheFirstConversation();

        // With no result rows, the id is 0 and the right-pane fragments are hidden instead of
        // opening a thread.
        if (mHighlightThreadId != 0) {
            mConvListFragment.setSelecedThread(mHighlightThreadId);
            onConversationOpen();
        } else {
            if (mMsgListFragment != null) {
                setMsgListFragmentVisibility(false);
            }
            if (mEditorFragment != null) {
                setEditorFragmentVisibility(false);
            }
        }
    }

    @Override
    public void initActionBar() {
        mActionBarController = new ConversationListActionBarController(mActivity);
        mActionBarController.initActionBar();
    }

    @Override
    public void onConversationDeleted() {
        // Moves the highlight to the first remaining row and opens it on a later turn of the
        // handler.
        mHighlightThreadId = mConvListFragment.getThreadIdAtPosition(0);
        if (mHighlightThreadId != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConversationOpen();
                }
            });
        }
    }

    @Override
    public void saveDraft() {
        saveDraft(false, true);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the draft dialog is enabled and back is disabled. If the dialog
        // is disabled, it only flags the back press; a dirty, non-empty composer shows the dialog
        // and still returns false.
        boolean canBack = false;
        if (!MmsConfig.isSaveDraftDialogEnabled()) {
            mBackKeyPressed = true;
        } else if (mBackDisabled) {
            canBack = true;
        } else if (null != mComposer) {
            if (mComposer.isDirty() && !mComposer.isMessageEmpty()) {
                showSaveDraftDialog();
            }
        }
        return canBack;
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in expandRecipientsList, then clears any dim layer before
        // the superclass teardown.
        ContactLookup.getInstance().removeContactLookupListener(mContactLookupListener);
        removeDimLayer();
        super.onDestroy();
    }

    @Override
    protected void setupFragments() {
        super.setupFragments();
        // The write-new header in the list is shown only while the composer holds a new message
        // (-1).
        if (null != mComposer.getConversation()) {
            if (-1 == mComposer.getConversation().getThreadId()) {
                mConvListFragment.setWriteNewHeaderVisibility(true);
            } else {
                mConvListFragment.setWriteNewHeaderVisibility(false);
            }
        }
    }

    @Override
    protected ConversationListFragment createConversationListFragment() {
        return new ConversationListFragment(R.layout.semc_conversationlist_fragment,
                R.id.conversationlist_view, 1);
    }

    @Override
    protected EditorFragment createEditorFragment(Composer mComposer) {
        return new EditorFragment(mComposer, false);
    }

    private void showSaveDraftDialog() {
        // Save flags the back press and finishes; discard drops the drafts and finishes; cancel
        // has no listener.
        DialogInterface.OnClickListener savePositiveClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBackKeyPressed = true;
                        mActivity.finish();
                    }
                };
        DialogInterface.OnClickListener saveNeutralClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mComposer.discardDraftMessages();
                        mActivity.finish();
                    }
                };
        showDialog(
                mActivity.getString(
                        R.string.conversations_strings_confirm_draft_saved_title_txt),
                android.R.drawable.ic_dialog_alert,
                android.R.attr.alertDialogIcon,
                R.string.conversations_strings_confirm_draft_saved_txt,
                R.string.gui_save_draft_txt, savePositiveClickListener,
                R.string.gui_cancel_draft_txt, null,
                R.string.gui_discard_draft_txt, saveNeutralClickListener,
                null, null, null, true);
    }

    @Override
    protected void expandRecipientsList() {
        // The adapter is rebuilt from the current participants before the listener is registered,
        // so lookup changes invalidate the fresh adapter shown in the dialog.
        initGroupRecipientList();
        ContactLookup.getInstance().addContactLookupListener(mContactLookupListener);
        showDialog(mActivity.getString(R.string.conversations_strings_toppanel_add_contact_txt),
                0, 0, 0, 0, null, 0, null, 0,
                null, null, mRecipientListAdapter, null, true);
    }

    private void initGroupRecipientList() {
        mRecipientListAdapter = new ParticipantArrayAdapter(getActivity(),
               R.layout.semc_conversation_recipient_panel_listitem,
               mComposer.getConversation().getParticipants());
    }

    /**
     * Invalidates the recipient adapter when contact lookups change; it does nothing before the
     * first expandRecipientsList.
     */
    private ContactLookup.ContactLookupListener mContactLookupListener =
            new ContactLookup.ContactLookupListener() {
        @Override
        public void onContactLookupChanged() {
            if (null != mRecipientListAdapter) {
                mRecipientListAdapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Reuses row views, keeping a ParticipantListViewItemsHolder in each view's tag. A new holder
     * receives the participant in its constructor, while a reused holder is given the participant
     * and refreshed. Add-to-contact mode is set on every bind.
     */
    private static class ParticipantArrayAdapter extends ArrayAdapter<Participant> {

        public ParticipantArrayAdapter(final Context context, final int textViewResourceId,
                final List<Participant> participants) {
            super(context, textViewResourceId, participants);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.semc_conversation_recipient_panel_listitem, null);
            }
            Participant participant = getItem(position);
            ParticipantListViewItemsHolder holder;
            if (null == convertView.getTag()) {
                holder = new ParticipantListViewItemsHolder(getContext(), convertView, participant);
                convertView.setTag(holder);
            } else {
                holder = (ParticipantListViewItemsHolder) convertView.getTag();
                holder.setParticipant(participant);
                holder.setContent();
            }
            holder.setAddToContactMode(true);
            return convertView;
        }

    }
}
