/*
 * Screen for editing a recipient list received as the "participants" extra and shown with a delete
 * button per row. A list header holds an add button that opens a recipient picker, told how many
 * more recipients fit. The picker result arrives under request code 102; its addresses are
 * resolved on a worker thread and merged on the main thread through mHandler, with a delayed
 * progress dialog and the back key blocked meanwhile. Done returns the edited list in the result
 * intent, and Cancel finishes without setting a result.
 */
package com.sonyericsson.conversations.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.settings.Settings;
import com.sonyericsson.conversations.ui.util.CustomArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExpandedContactActivity extends Activity
        implements Button.OnClickListener,
        ConversationTopPanel.TopPanelListener {
    private static final String TAG = "ExpandedContactActivity";

    private ListView mRecipientsListView;

    private Button mDoneButton;

    private Button mCancelButton;

    private Button mAddButton;

    private CustomArrayAdapter<Participant> mParticipantListAdapter;

    private ArrayList<Participant> mParticipantList;

    private Context mContext;

    /**
     * True while picked addresses are being resolved; onBackPressed ignores back presses until the
     * merge on the main thread clears it.
     */
    private boolean mBackDisabled = false;

    ArrayList mAddrFromContactPicker = null;

    ArrayList<String> mAddrRecipients = null;

    /**
     * Zero means "not yet read"; updateAddButton loads it lazily from the preference with key
     * semc_pref_key_max_recipients.
     */
    private int mMaxNrRecipients = 0;

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_conversation_edit);
        mRecipientsListView = (ListView)findViewById(R.id.conversation_edit_recipientslist);
        mDoneButton = (Button)findViewById(R.id.conversation_edit_done);
        mDoneButton.setOnClickListener(this);

        mCancelButton = (Button)findViewById(R.id.conversation_edit_cancel);
        mCancelButton.setOnClickListener(this);

        View addButtonListView = getLayoutInflater().inflate(
                R.layout.semc_conversation_edit_add_button,
                null);

        mAddButton = (Button) addButtonListView.findViewById(R.id.conversation_edit_addrecipient);
        mAddButton.setOnClickListener(this);
        // The add button sits in a list header, so adapter positions are offset by one in the list
        // view. The header is not selectable, so its row never reaches the item click listener.
        mRecipientsListView.addHeaderView(addButtonListView, null, false);

        // The list comes from the launching intent; if the extra is missing it is null and
        // updateAddButton leaves the add button as it is.
        mParticipantList = (ArrayList<Participant>) getIntent().getSerializableExtra(
                "participants");

        mContext = getBaseContext();

        initAdapter();
        updateAddButton();
    }

    private void initAdapter() {
        mParticipantListAdapter = new CustomArrayAdapter<Participant>(
                mContext,
                R.layout.semc_conversation_toppanel_recipient_item,
                mParticipantList) {

            @Override
            protected void bindView(View view, final Participant participant) {
                // Each bind builds a new holder for the participant and stores it in the view tag,
                // which the item click listener reads back.
                ParticipantListViewItemsHolder holder =
                        new ParticipantListViewItemsHolder(
                                mContext,
                                ExpandedContactActivity.this,
                                view,
                                participant,
                                0);

                view.setTag(holder);

                ImageView deleteButton = holder.getDeleteButton();

                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Removes the row through the adapter and re-checks the limit so the add
                        // button can turn back on.
                        remove(participant);
                        updateAddButton();
                    }

                });
            }
        };

        mRecipientsListView.setItemsCanFocus(true);
        mRecipientsListView.setAdapter(mParticipantListAdapter);

        mRecipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParticipantListViewItemsHolder holder = (ParticipantListViewItemsHolder) view.getTag();
                // Clearing the use-input-number flag before the holder handles the click;
                // picker-added participants have it set to true in onActivityResult.
                holder.mParticipant.setUseInputNumber(false);
                holder.onClickItem();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!mBackDisabled) {
            super.onBackPressed();
        }
    }

    private void updateAddButton() {
        // Disable the "add recipient" button if max number of recipients is reached.
        if (mMaxNrRecipients == 0) {
            Settings settings = Settings.getInstance(mContext);
            SharedPreferences prefs = settings.getPreferences();
            mMaxNrRecipients = prefs.getInt("semc_pref_key_max_recipients", 0);
        }
        if (mParticipantList != null) {
            mAddButton.setEnabled(mParticipantList.size() < mMaxNrRecipients);
        }
    }

    private ProgressDialog mPd = null;

    /**
     * Replaces any dialog already showing so at most one is tracked in mPd. The show is
     * indeterminate and not cancelable.
     */
    private synchronized void showProgressDialog(CharSequence title, CharSequence message) {
        if (mPd != null) {
            mPd.dismiss();
        }
        mPd = ProgressDialog.show(this, title, message, true, false);
    }

    private synchronized void dismissProgressDialog() {
        if (mPd != null) {
            mPd.dismiss();
        }
        mPd = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 102 is the request code used by both the picker and the ACTION_GET_CONTENT fallback
            // in onClick.
            case 102: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        mAddrFromContactPicker = data
                                .getParcelableArrayListExtra("msg_uris");

                        // Address extraction runs off the main thread. List, adapter and dialog
                        // changes are posted back to mHandler, so they happen on the thread that
                        // created the handler.
                        new Thread() {
                            @Override
                            public void run() {
                                final Runnable showProgress = new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressDialog("",
                                                getString(R.string.conversations_strings_loading_recipients_txt));
                                    }
                                };
                                // The dialog only appears if resolving takes longer than 500 ms. A
                                // faster result removes the pending callback below before it runs.
                                mHandler.postDelayed(showProgress, 500);

                                mBackDisabled = true;
                                mAddrRecipients = Conversation.extractAddressFromContactPickerIntent(
                                        mAddrFromContactPicker,
                                        ExpandedContactActivity.this);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mAddrRecipients != null
                                                && !(mAddrRecipients.size() == 0)) {
                                            for (String item : mAddrRecipients) {
                                                if (item != null) {
                                                    Participant tmpParticipant = new Participant(
                                                            item);
                                                    // Addresses whose Participant is already in the list
                                                    // are skipped, so picking an existing recipient does
                                                    // not add a duplicate row.
                                                    if (!mParticipantList
                                                            .contains(tmpParticipant)) {
                                                        mParticipantList.add(tmpParticipant);
                                                        tmpParticipant.setUseInputNumber(true);
                                                        mParticipantListAdapter
                                                                .notifyDataSetChanged();
                                                    }

                                                }
                                            }
                                            updateAddButton();
                                        }
                                        // Cancel the delayed show first, then dismiss, so a dialog
                                        // cannot pop up after the merge has finished.
                                        mHandler.removeCallbacks(showProgress);
                                        dismissProgressDialog();
                                        mBackDisabled = false;
                                    }
                                });
                            }
                        }.start();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mDoneButton) {
            Intent intent = getIntent();
            // The edited list is sent back under the same "participants" key it arrived with.
            intent.putExtra("participants", mParticipantList);
            setResult(RESULT_OK, intent);
            finish();
        } else if (view == mCancelButton) {
            finish();
        } else if (view == mAddButton) {
            Intent intent = null;
            try {
                intent = IntentFactory.getFactory(getApplicationContext())
                        .getRecipientPicker();

                if (mMaxNrRecipients != 0) {
                    Settings settings = Settings.getInstance(mContext);
                    SharedPreferences prefs = settings.getPreferences();
                    mMaxNrRecipients = prefs.getInt("semc_pref_key_max_recipients", 0);
                }

                // Remaining capacity for the picker: with a limit of 10 and 3 participants,
                // max_recipient is 7; a null or empty list counts as 0.
                int mSelectedParticipantSize = 0;
                if (mParticipantList != null && mParticipantList.size() != 0) {
                    mSelectedParticipantSize = mParticipantList.size();
                }
                intent.putExtra("max_recipient",
                        mMaxNrRecipients - mSelectedParticipantSize);
                startActivityForResult(intent, 102);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No handler found for " + intent.getDataString());

                // Fallback when no activity handles the picker intent: request a phone-number item
                // through ACTION_GET_CONTENT, whose result is handled under the same request code.
                Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getImageIntent.setType(Phone.CONTENT_ITEM_TYPE);
                startActivityForResult(getImageIntent, 102);
            }
        }
    }

    @Override
    public void onPanelStateChanged(boolean isMoving) {

    }

    @Override
    public boolean unhighlightTopPanel() {
        return false;
    }

    @Override
    public void onRequestedStartActivity(Intent intent, int requestCode) {
        // RESULT_OK is -1; a request code equal to it starts the activity in a new task without
        // expecting a result, and any other code is started for result.
        if (requestCode == RESULT_OK) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onParticipantsChanged(List<Participant> recipients) {
    }

    // Getters that are needed for test case
    ListView getRecipientListViewForTest() {
        return mRecipientsListView;
    }

    Button getAddRecipientButton() {
        return mAddButton;
    }

    ArrayList<Participant> getParticipantList() {
        return mParticipantList;
    }
}
