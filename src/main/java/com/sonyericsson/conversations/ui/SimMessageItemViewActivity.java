/*
 * Shows one message stored on the SIM card, read from the date, address, body and index extras of
 * the launching intent. onCreate wraps the address in a one-element participant list for a
 * recipient view in the action bar, then hands the message fields to a SimMessageFragment. The
 * activity registers with the ContactLookup singleton in onCreate and unregisters in onDestroy. In
 * between, each contact change refreshes both the action-bar view and the fragment. The home (up)
 * icon opens the conversation list rather than just finishing.
 */
package com.sonyericsson.conversations.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ContactLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display a SIM card message.
 */
public class SimMessageItemViewActivity extends Activity
        implements ContactLookup.ContactLookupListener {

    /**
     * Intent extra keys read by onCreate: the date is read with getLong, and the address, body and
     * index are read with getString.
     */
    public static final String KEY_SIM_SMS_DATE = "date";

    public static final String KEY_SIM_SMS_ADDRESS = "address";

    public static final String KEY_SIM_SMS_BODY = "body";

    public static final String KEY_SIM_SMS_INDEX = "index";

    /**
     * Set by the first initMessage call, to either the fragment the FragmentManager already holds
     * or a newly added one; stays null when the intent had no extras.
     */
    SimMessageFragment mMsgFragment;

    /**
     * Created by initActionBar, so it stays null when the intent had no extras, which is why
     * onContactLookupChanged checks it.
     */
    ConversationRecipientActionView mRecipientActionBarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.semc_sim_message);
        Intent intent = getIntent();

        Bundle msgInfo = intent.getExtras();
        // Without extras neither the action-bar view nor the fragment is set up, but the contact
        // listener below is still registered.
        if (msgInfo != null) {
            String addr = msgInfo.getString(KEY_SIM_SMS_ADDRESS);
            List<Participant> participants = new ArrayList<Participant>();
            // A missing address key gives null here, and that null is still wrapped in a
            // Participant.
            participants.add(new Participant(addr));

            initActionBar(participants);

            initMessage(msgInfo.getLong(KEY_SIM_SMS_DATE), addr,
                    msgInfo.getString(KEY_SIM_SMS_BODY),
                    msgInfo.getString(KEY_SIM_SMS_INDEX));
        }

        // Registered whether or not extras were present, and paired with the removal in onDestroy
        // so no callbacks reach this activity after it is destroyed.
        ContactLookup.getInstance().addContactLookupListener(this);
    }

    @Override
    public void onDestroy() {
        ContactLookup.getInstance().removeContactLookupListener(this);
        super.onDestroy();
    }

    private void initActionBar(List<Participant> participants) {
        ActionBar actionBar = getActionBar();
        mRecipientActionBarView = (ConversationRecipientActionView) LayoutInflater
                .from(SimMessageItemViewActivity.this)
                .inflate(R.layout.semc_conversation_action_view, null);

        mRecipientActionBarView.init(participants, this);

        // The custom view fills the whole action bar; the title is turned off below, so only this
        // view and the up affordance are shown.
        actionBar.setCustomView(mRecipientActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go to parent
                launchMainActivity();
                break;

            default:
                // Any other item goes to the framework, and its result is returned unchanged.
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private void initMessage(Long date, String addr, String msgBody, String msgIndex) {
        // After recreation the FragmentManager restores the earlier fragment into the container.
        // Looking it up first avoids adding a second fragment to the same container; only when
        // none exists is a new one built from the intent's values.
        if (mMsgFragment == null) {
            SimMessageFragment msgFragment = (SimMessageFragment) getFragmentManager()
                    .findFragmentById(R.id.conversation_sim_message_container);

            if (msgFragment != null) {
                mMsgFragment = msgFragment;
            } else {
                mMsgFragment = new SimMessageFragment(date, addr, msgBody, msgIndex);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.conversation_sim_message_container, mMsgFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Get the SIM message fragment.
     *
     * @return SIM message fragment
     */
    public SimMessageFragment getMsgFragment() {
        return mMsgFragment;
    }

    /**
     * Launches Conversation list activity.
     */
    private void launchMainActivity() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ConversationListActivity in this task forward
        // and clears the activities above it, this one included, instead of stacking a new copy.
        Intent intt = new Intent(SimMessageItemViewActivity.this, ConversationListActivity.class);
        intt.setAction(Intent.ACTION_MAIN);
        intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intt.putExtra("com.sonyericsson.action.back",
                "com.sonyericsson.conversation.conversationlist");
        startActivity(intt);
    }

    @Override
    public void onContactLookupChanged() {
        // Both targets may be null when the intent carried no extras, so each is refreshed only if
        // it was created.
        if (mRecipientActionBarView != null) {
            mRecipientActionBarView.refresh(false);
        }
        if (mMsgFragment != null) {
            mMsgFragment.refresh();
        }
    }
}
