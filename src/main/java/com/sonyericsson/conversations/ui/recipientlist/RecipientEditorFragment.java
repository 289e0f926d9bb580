/*
 * Hosts the recipient entry screen: a chips text view wired to a dropdown adapter and
 * RecipientEditorDropdownLayouter, plus a toolbar whose menu clicks are forwarded to
 * RecipientEditorFragmentCallback. Recipient list changes reported by the text view also pass
 * straight to that callback. Addresses to add arrive through addParticipantsToEditorAsync, either
 * from outside callers or from a contact picker result. Before the view is ready they are queued
 * and flushed in onResume; afterward AddRecipientsAsyncTask looks each one up off the main thread
 * and turns it into a chip on the main thread. The code casts the host activity to
 * ConversationListActivity and reads its UI controller for sending state and the composer.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toolbar;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.ConversationListActivity;
import com.sonyericsson.conversations.ui.IntentFactory;
import com.sonyericsson.conversations.ui.UiConfig;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.util.ComposerUtil;
import com.sonyericsson.conversations.util.ContactLookup;
import com.sonyericsson.conversations.util.RecipientEntryUtil;
import com.sonyericsson.conversations.util.TextUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment responsible for presenting a view with a recipient field, and an dropdown arrow
 * allowing the user to set different messaging technologies (e.g. SMS vs JOYN). It forwards changes
 * made to the fragment UI to an implementation of the
 * {@link RecipientEditorFragmentCallback}.
 */
public final class RecipientEditorFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener, RecipientEditTextView.RecipientsCallback {

    /**
     * A callback for communicating changes back to the owner of the fragment.
     */
    public interface RecipientEditorFragmentCallback {
        /**
         * Called whenever the list of recipients changes.
         */
        void onRecipientsUpdated(List<RecipientEntry> recipientList);

        /**
         * Called whenever the 'Remove subject' option in the menu is pressed.
         */
        void onRemoveSubject();

        /**
         * Called whenever the 'Use SMS' option in the menu is pressed.
         */
        void onSetSmsSendingTechnology();

        /**
         * Called whenever the 'Use Joyn' option in the menu is pressed.
         */
        void onSetJoynSendingTechnology();

        /**
         * Called to query the visibility of the subject view in the
         * {@link com.sonyericsson.conversations.ui.ConversationListActivity}
         * @return True if visible, false if not visible.
         */
        boolean isSubjectViewVisible();
    }

    /**
     * Null until onCreateView assigns it, and it stays null if the activity was finishing then;
     * every use outside onCreateView checks for null.
     */
    CustomRecipientChipsView mRecipientTextView;
    /**
     * Set by the owner and possibly null, so every call through it is null-checked first.
     */
    public RecipientEditorFragmentCallback mCallback;
    /**
     * Addresses received before the view was ready; onResume hands a copy to
     * addParticipantsToEditorAsync and then clears this list.
     */
    private List<String> mAddressesToAddLater = new ArrayList<String>();
    /**
     * Set only at the end of onCreateView; volatile, so a write on one thread is seen by reads on
     * others.
     */
    private volatile boolean mIsReadyToAddParticipants;
    /**
     * Assigned in onCreateView; setMenu and the menu update methods use it without a null check,
     * so they must run after the view is created.
     */
    private Toolbar mToolBar;

    /**
     * While the activity is finishing this returns no view, leaving mRecipientTextView null and
     * the ready flag false, so later additions are queued.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (getActivity().isFinishing()) {
            return null;
        }

        View result = inflater.inflate(
                R.layout.recipient_picker_view, container, false);

        mRecipientTextView = (CustomRecipientChipsView) result.findViewById(R.id.recipient_view);
        mRecipientTextView.setDropDownAnchor(R.id.recipient_view_layout);
        mRecipientTextView.setThreshold(0);
        mRecipientTextView.setDropdownChipLayouter(new RecipientEditorDropdownLayouter(
                getContext()));
        mRecipientTextView.setDropDownVerticalOffset(getResources().getDimensionPixelSize(
                R.dimen.recipient_dropdown_vertical_offset));
        mRecipientTextView.setAdapter(new RecipientDropdownAdapter(getContext()));
        // Splits the typed text into separate recipients at commas, following RFC 822 address
        // syntax.
        mRecipientTextView.setTokenizer(new Rfc822Tokenizer());
        // Recipient changes from the text view come back through onRecipientsUpdated below.
        mRecipientTextView.setRecipientsCallback(this);

        mToolBar = (Toolbar) result.findViewById(R.id.toolbar);

        mToolBar.setNavigationIcon(R.drawable.ic_back_arrow_tinted);
        mToolBar.setNavigationContentDescription(getResources()
                .getString(R.string.conversations_strings_accessibility_navigate_up_txt));
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast to ConversationListActivity; any other host type throws
                // ClassCastException on this click.
                ConversationListActivity conversationListActivity =
                        (ConversationListActivity) getActivity();
                conversationListActivity.mUiController.onActionBarHomePressed();
            }
        });
        mToolBar.inflateMenu(R.menu.recipient_picker_menu);
        mToolBar.setOnMenuItemClickListener(this);

        // Show the keyboard.
        mRecipientTextView.post(new Runnable() {

            @Override
            public void run() {
                // This runs after a post, once the view has been laid out; the activity check
                // covers a fragment detached before the runnable ran.
                mRecipientTextView.requestFocus();
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mRecipientTextView, 0);
            }
        });
        // Set last, so queued additions wait until the text view and toolbar are fully configured.
        mIsReadyToAddParticipants = true;
        return result;
    }

    /**
     * Updates the menu options.
     */
    public void setMenu() {
        // Each step reads mToolBar's inflated menu, so this may be called only after onCreateView.
        updateAddRecipientMenu();
        updateRemoveSubjectMenu();
        updateJoynSpecificMenu();
    }

    private void updateAddRecipientMenu() {
        // With RCSE configured, the add-recipient item keeps its placement from the menu resource;
        // otherwise it is shown on the toolbar when there is room.
        if (UiConfig.isRcseConfigured()) {
            return;
        }
        MenuItem item = mToolBar.getMenu().findItem(R.id.menu_add_recipient);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Toggles the visibility of the 'Delete subject' menu option depending on if the subject is
     * visible or not.
     */
    private void updateRemoveSubjectMenu() {
        MenuItem item = mToolBar.getMenu().findItem(R.id.menu_remove_subject);
        if (item != null) {
            // Hidden whenever no callback is set.
            item.setVisible(mCallback != null && mCallback.isSubjectViewVisible());
        }
    }

    /**
     * Toggles the visibility of the options to use either normal sms or switch to Joyn.
     */
    private void updateJoynSpecificMenu() {
        // The menu is left unchanged when RCSE is off or the controller has no composer;
        // ComposerUtil decides each item's visibility from the composer.
        if (!UiConfig.isRcseConfigured()) {
            return;
        }
        ConversationListActivity conversationListActivity =
                (ConversationListActivity) getActivity();
        Composer composer = conversationListActivity.mUiController.mComposer;
        if (composer == null) {
            return;
        }
        MenuItem smsSendingItem = mToolBar.getMenu().findItem(R.id.menu_sms_sending_option);
        MenuItem joynSendingItem = mToolBar.getMenu().findItem(R.id.menu_joyn_sending_option);
        if (smsSendingItem != null) {
            smsSendingItem.setVisible(ComposerUtil.getSmsSendingVisibility(composer));
        }
        if (joynSendingItem != null) {
            joynSendingItem.setVisible(ComposerUtil.getJoynSendingVisibility(composer));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Popups close first, so they also close on clicks ignored while sending.
        mToolBar.dismissPopupMenus();
        ConversationListActivity conversationListActivity =
                (ConversationListActivity) getActivity();
        // While a message is sending, every menu click is reported as unhandled.
        if (conversationListActivity.mUiController.mIsSending) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_add_recipient:
                // Disable add recipient option if recipient limit is reached
                boolean enableAddRecipient =
                        getAllInputRecipient().size() < MmsConfig.getMaxRecipientCount();
                if (enableAddRecipient) {
                    Intent i = IntentFactory.getFactory().getRecipientPicker();
                    try {
                        // 104: request code for adding a recipient
                        getActivity().startActivityForResult(i, 104);
                    } catch (ActivityNotFoundException e) {
                        LogUtil.w("Could not add recipient. Contacts is not installed.");
                    }
                } else {
                    ToastUtil.showShortToastAtTop(getActivity(),
                            R.string.conversations_strings_recipients_not_added_txt);
                }
                // Returns true whether the picker was opened, failed to open or the toast was
                // shown.
                return true;
            case R.id.menu_remove_subject:
                if (mCallback != null) {
                    mCallback.onRemoveSubject();
                }
                // Rebuilds the menu so the remove-subject item reflects the subject's new
                // visibility.
                setMenu();
                return true;
            case R.id.menu_sms_sending_option:
                if (mCallback != null) {
                    mCallback.onSetSmsSendingTechnology();
                }
                return true;
            case R.id.menu_joyn_sending_option:
                if (mCallback != null) {
                    mCallback.onSetJoynSendingTechnology();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRecipientsUpdated(List<RecipientEntry> recipientList) {
        if (mCallback != null) {
            mCallback.onRecipientsUpdated(recipientList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with data for request code 104 are used; the picked contact URI
        // is turned into one address and added like any other participant.
        if (requestCode != 104
                || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        Uri contactUri = data.getData();
        List<String> participants = new ArrayList<String>();
        participants.add(Conversation.extractUriAdress(
                contactUri, getActivity()));
        addParticipantsToEditorAsync(participants);
    }

    /**
     * Adds participants to the list.
     * If the fragment view is not ready because it is loading the recipients,
     * the participants list will be stored and added after the view is ready.
     * @param participants a list containing the participants addresses
     */
    public void addParticipantsToEditorAsync(List<String> participants) {
        // The addresses are queued when the view was never created or is not yet marked ready.
        if (mRecipientTextView == null || !mIsReadyToAddParticipants) {
            mAddressesToAddLater.addAll(participants);
            // We keep the participants to add them later.
        } else {
            new AddRecipientsAsyncTask(participants).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAddressesToAddLater.isEmpty()) {
            return;
        }
        // A copy is passed because the task keeps the list it receives and the queue is cleared
        // right after.
        addParticipantsToEditorAsync(new ArrayList<>(mAddressesToAddLater));
        mAddressesToAddLater.clear();
    }

    /**
     * Returns a new list holding the chips' selected recipients, or an empty list before the view
     * exists.
     */
    public List<RecipientEntry> getAllInputRecipient() {
        List<RecipientEntry> inputRecipientList = new ArrayList<>();
        if (mRecipientTextView != null) {
            inputRecipientList.addAll(mRecipientTextView.getSelectedRecipients());
        }
        return inputRecipientList;
    }

    /**
     * Get the invalid recipients.
     *
     * @return an empty list of invalid destinations
     */
    public static List<String> getInvalidRecipients() {
        List<String> allInvalidRecipients = new ArrayList<>();
        return allInvalidRecipients;
    }

    /**
     * An AsyncTask that populates the recipient editor with entries in a persons lookup service.
     */
    final class AddRecipientsAsyncTask
            extends AsyncTask<Void, Pair<String, ContactLookup.ContactMatch>, Void> {
        /**
         * Addresses to resolve, in order; each one produces exactly one progress update.
         */
        private final List<String> mAddresses;

        private AddRecipientsAsyncTask(List<String> addresses) {
            mAddresses = addresses;
        }

        /**
         * This fragment is detached as the recipients callback while the task runs; onPostExecute
         * attaches it again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mRecipientTextView != null) {
                mRecipientTextView.setRecipientsCallback(null);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the activity is gone or finishing, this returns before the callback is
            // re-attached.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (mRecipientTextView != null) {
                mRecipientTextView.requestFocus();
                // Need to re-add call-back to have the entries changed to chips.
                mRecipientTextView.setRecipientsCallback(RecipientEditorFragment.this);
                RecipientEditTextView view = mRecipientTextView;
                // Any running replacement task is canceled before a new one starts, so only one
                // runs on the text view at a time.
                if (view.mRecipientReplacementTask != null) {
                    view.mRecipientReplacementTask.cancel(true);
                }
                view.mRecipientReplacementTask = view.new RecipientReplacementTask();
                view.mRecipientReplacementTask.execute(new Void[0]);
            }
        }

        @Override
        protected void onProgressUpdate(Pair<String, ContactLookup.ContactMatch>[] progress) {
            // Each publishProgress call passes one pair, so only index 0 is read.
            final Pair<String, ContactLookup.ContactMatch> pair = progress[0];
            final String address = pair.first;
            // Addresses the text view rejects as invalid are skipped with no feedback.
            if (mRecipientTextView != null
                    && mRecipientTextView.isValid(address)) {
                RecipientEntry entry;
                ContactLookup.ContactMatch contact = pair.second;

                // A lookup hit with an address becomes a top-level entry built from the contact's
                // name, address and id. Otherwise a fake entry is built from the raw address.
                if (contact != null && contact.address != null) {
                    entry = RecipientEntry.constructTopLevelEntry(
                            contact.name,
                            40,
                            contact.address,
                            0,
                            null,
                            contact.contactId,
                            contact.contactId,
                            null,
                            null,
                            RecipientEntryUtil.isImContact(contact.address));
                } else {
                    entry = RecipientEntry.constructFakeEntry(address, true);
                }
                // A chip is created and the entry appended for each accepted address.
                mRecipientTextView.createChip(entry);
                mRecipientTextView.appendRecipientEntry(entry);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread. Whitespace is stripped from each address, which is then
            // classed as email or not for the lookup, and the result is published for the main
            // thread. The result may be null.
            for (int i = 0; i < mAddresses.size(); i++) {
                final String remoteUri = TextUtil.removeWhitespaces(mAddresses.get(i));
                boolean isEmail = AddressUtil.isEmailAddress(remoteUri);
                ContactLookup.ContactMatch contactMatch =
                        ContactLookup.getInstance().getPerson(isEmail, remoteUri);
                publishProgress(new Pair<>(remoteUri, contactMatch));
            }
            return null;
        }
    }
}
