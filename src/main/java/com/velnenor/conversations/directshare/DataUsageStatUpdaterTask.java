package com.velnenor.conversations.directshare;

import android.os.AsyncTask;

import com.sonyericsson.conversations.ConversationsApp;
import com.sonyericsson.conversations.model.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Task responsible for sending out an update of a list of participants, merely to increment the
 * counter for each of them.
 */
public final class DataUsageStatUpdaterTask extends AsyncTask {

    /**
     * The list is kept by reference and read on the background thread, so changing it after
     * execute is not isolated from this task.
     */
    private List<Participant> mParticipants;

    public DataUsageStatUpdaterTask(List<Participant> participants) {
        mParticipants = participants;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Participants of any type other than 1 or 2 are dropped silently.
        List<String> phoneNumbers = new ArrayList<String>();
        List<String> emailAdresses = new ArrayList<String>();

        // Participant type 1 is a phone number, type 2 an e-mail address
        for (Participant p : mParticipants) {
            if (p.getType() == 1) {
                phoneNumbers.add(p.getAddress());
            } else if (p.getType() == 2) {
                emailAdresses.add(p.getAddress());
            }
        }

        DataUsageStatUpdater updater =
                new DataUsageStatUpdater(ConversationsApp.getAppContext());

        // Each update runs only for a non-empty list, so a list with one kind of address causes
        // just one call, and an empty participant list causes none.
        if (!phoneNumbers.isEmpty()) {
            updater.updateWithPhoneNumber(phoneNumbers);
        }

        if (!emailAdresses.isEmpty()) {
            updater.updateWithAddress(emailAdresses);
        }
        return null;
    }
}
