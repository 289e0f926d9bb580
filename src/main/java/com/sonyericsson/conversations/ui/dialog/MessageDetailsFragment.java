/*
 * Shows a message's details text in a dialog and, for a sent MMS with several recipients, adds one
 * delivery-status row per participant. newInstance puts the participant list and the message URI
 * string into the arguments, and onCreate reads them back. onCreateDialog reloads the message and
 * starts PopulateDeliveryStatusTask on the inflated layout. The task's background step reads the
 * details text and, for sent group MMS only, the delivery reports plus the message's box and
 * response status. Its main-thread step then fills the layout, matching each participant to a
 * report by phone number and falling back to the message box when none matches.
 */
package com.sonyericsson.conversations.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Message;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsMessage;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing details about a message such as delivery status and other metadata.
 */
public final class MessageDetailsFragment extends DialogFragment {

    /**
     * Argument keys: the participants are stored as a Serializable ArrayList and the message as
     * its URI string, which onCreate parses back.
     */
    private static final String ARGUMENT_PARTICIPANTS_LIST = "participant_list";
    private static final String MESSAGE_KEY = "message_key";

    // Delivery statuses shown per participant
    private static final int STATUS_SENT = 1;
    private static final int STATUS_DELIVERED = 2;
    private static final int STATUS_QUEUED = 3;
    /**
     * These local codes are read only by addIndividualDeliveryInfo; any other value reaches its
     * unsupported-case branch.
     */
    private static final int STATUS_FAILED = 4;

    /**
     * Stays null when the arguments are absent or lack MESSAGE_KEY.
     */
    private Uri mMessageUri;
    /**
     * Read only in onPostExecute, which adds one row per element.
     */
    private List<Participant> mParticipants;

    /**
     * Create a new instance of a MessageDetailsFragment for the provided conversation.
     *
     * @param message the message to display details about
     * @param participants the participants in the conversation
     * @return fragment instance
     */
    public static MessageDetailsFragment newInstance(Message message, ArrayList<Participant> participants) {
        MessageDetailsFragment f = new MessageDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_PARTICIPANTS_LIST, participants);
        // Only the URI is kept, so onCreateDialog reloads the message from it each time the dialog
        // is built.
        args.putString(MESSAGE_KEY, message.getUri().toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments, both fields keep their null defaults.
        if (arguments == null) {
            return;
        }

        if (arguments.containsKey(MESSAGE_KEY)) {
            mMessageUri = Uri.parse(arguments.getString(MESSAGE_KEY));
        }

        if (arguments.containsKey(ARGUMENT_PARTICIPANTS_LIST)) {
            // The unchecked cast matches the ArrayList put in by newInstance.
            mParticipants = (ArrayList<Participant>) arguments.getSerializable(ARGUMENT_PARTICIPANTS_LIST);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The framework's dialog is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_message_details, null);
        Message message = MessageUtil.fromUri(getContext(), mMessageUri);
        // An empty details dialog is shown here; the warning is the only trace.
        if (message == null) {
            LogUtil.w("Could not fetch message from database, cannot populate message details.");
            return builder.setTitle(R.string.conversations_strings_dialog_title_message_details_txt)
                    .create();
        }
        // The task keeps a reference to this layout and fills it later in onPostExecute, so the
        // same layout must be the dialog's view.
        new PopulateDeliveryStatusTask(layout, message).execute();
        builder.setView(layout)
                .setTitle(R.string.conversations_strings_dialog_title_message_details_txt);
        return builder.create();
    }

    /**
     * Get message details and update the details view.
     */
    final class PopulateDeliveryStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final View mLayout;
        private final Message mMessage;
        private final Context mContext;
        private String mMessageDetailsText;
        /**
         * The -1 start value matches neither MESSAGE_BOX_OUTBOX nor MESSAGE_BOX_FAILED. If msg_box
         * is never read, participants without a report fall through to STATUS_SENT.
         */
        private int mMessageBox = -1;
        /**
         * Holds one (address, delivery_status) pair per report row, in cursor order. A participant
         * with several matching pairs uses the first one.
         */
        private ArrayList<Pair<String, Integer>> mDeliveryInformation = new ArrayList<>();

        PopulateDeliveryStatusTask(View layout, Message message) {
            mLayout = layout;
            mMessage = message;
            // The application context is taken on the main thread here; doInBackground uses it for
            // the report query.
            mContext = getContext().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Refresh the delivery status field.
            mMessage.refreshDeliveryStatusField(mContext);

            mMessageDetailsText = mMessage.getDetails();

            // Delivery information is only fetched for sent group MMS
            if (!isSentGroupMms(mMessage)) {
                // Returning false makes onPostExecute set only the details text.
                return false;
            }
            final String[] projection = new String[] {
                    "address", "delivery_status"
            };
            // The message id is the last segment of the message URI; for example, a URI ending in
            // /42 gives REPORT_STATUS_URI/42.
            Uri uri = Uri.withAppendedPath(Telephony.Mms.REPORT_STATUS_URI,
                    mMessage.getUri().getLastPathSegment());

            // This only becomes true once the message's own row has been read below. Every early
            // return leaves the status rows hidden.
            boolean showDeliveryStatus = false;
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null,
                    null);
            try {
                if (cursor == null) {
                    return false;
                }

                // An empty cursor leaves the list empty, so every participant then falls back to
                // the message box.
                while (cursor.moveToNext()) {
                    mDeliveryInformation.add(new Pair<>(
                            cursor.getString(cursor.getColumnIndex("address")),
                            cursor.getInt(cursor.getColumnIndex("delivery_status"))
                    ));
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Fetch the message box and response status of the MMS
            Activity activity = getActivity();
            if (activity != null) {
                Cursor mmsCursor = activity.getContentResolver().query(mMessage.getUri(),
                        new String[]{"msg_box", "resp_st"}, null, null, null);
                try {
                    if (mmsCursor == null) {
                        // Returning inside try still runs the finally block, so the cursor is
                        // closed on every path.
                        return false;
                    }
                    if (mmsCursor.moveToFirst()) {
                        mMessageBox = mmsCursor.getInt(
                                mmsCursor.getColumnIndex("msg_box"));
                        int responseStatus = mmsCursor.getInt(
                                mmsCursor.getColumnIndex("resp_st"));
                        // Any response status other than 0 or 128 marks the message as failed
                        if (responseStatus != 0 && responseStatus != 128) {
                            // Any resp_st other than 0 or 128 forces FAILED, so participants
                            // without a report show as failed rather than sent or queued.
                            mMessageBox = Telephony.Mms.MESSAGE_BOX_FAILED;
                        }
                        // Set only when the row exists; an empty cursor returns false.
                        showDeliveryStatus = true;
                    }
                } finally {
                    if (mmsCursor != null) {
                        mmsCursor.close();
                    }
                }
            }
            return showDeliveryStatus;
        }

        @Override
        protected void onPostExecute(Boolean showDeliveryStatus) {
            ((TextView) mLayout.findViewById(R.id.message_details))
                .setText(mMessageDetailsText);
            // Both conditions must hold. showDeliveryStatus is true only after the message row was
            // read for a sent group MMS.
            if (isSentGroupMms(mMessage) && showDeliveryStatus) {
                Activity activity = getActivity();
                // getActivity is checked again here, because the fragment may have been detached
                // while the task ran.
                if (activity != null) {
                    LinearLayout layout = (LinearLayout) mLayout.findViewById(R.id
                            .message_delivery_status_container);
                    // The container becomes visible only on this path, so other messages show just
                    // the details text.
                    layout.setVisibility(View.VISIBLE);

                    // Rows are appended in participant-list order.
                    for (Participant participant : mParticipants) {
                        String address = participant.getAddress();
                        boolean found = false;
                        for (Pair<String, Integer> info : mDeliveryInformation) {
                            // Addresses are compared as phone numbers
                            if (PhoneNumberUtils.compare(address, info.first)) {
                                found = true;
                                int deliveryStatus = info.second;
                                // Only a report value of 129 counts as delivered; every other
                                // value is shown as failed.
                                if (deliveryStatus == 129) {
                                    addIndividualDeliveryInfo(activity, layout, address,
                                            STATUS_DELIVERED);
                                } else {
                                    addIndividualDeliveryInfo(activity, layout, address,
                                            STATUS_FAILED);
                                }
                                // Stops at the first matching report, so later duplicates for the
                                // same address are ignored.
                                break;
                            }
                        }

                        // No delivery report for this participant, use the message box instead
                        if (!found) {
                            // Fallback order: an outbox message shows queued, a failed message
                            // shows failed, and any other box value, including the -1 default,
                            // shows sent.
                            if (mMessageBox == Telephony.Mms.MESSAGE_BOX_OUTBOX) {
                                addIndividualDeliveryInfo(activity, layout, address,
                                        STATUS_QUEUED);
                            } else if (mMessageBox
                                    == Telephony.Mms.MESSAGE_BOX_FAILED) {
                                addIndividualDeliveryInfo(activity, layout, address,
                                        STATUS_FAILED);
                            } else {
                                addIndividualDeliveryInfo(activity, layout, address,
                                        STATUS_SENT);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds a message details row to the delivery report with the given status
         *
         * @param activity the parent activity of the fragment
         * @param layout   the layout to add the message details row
         * @param address  the msisdn of the participant
         * @param status   the delivery status of the participant
         */
        @SuppressLint("InflateParams")
        private void addIndividualDeliveryInfo(Activity activity, LinearLayout layout, String address, int status) {
            // Inflated without a parent, so the row's root layout parameters are not applied;
            // addView at the end attaches it to the container.
            View item = activity.getLayoutInflater().inflate(R.layout.message_details_delivery_report_item, null);

            TextView textview = (TextView) item.findViewById(R.id.message_delivery_status_item_text);
            // Row text has the form "<address>: <status string>".
            String text = address + ": ";
            switch (status) {
                case STATUS_QUEUED:
                    text += getResources().getString(R.string.conversations_strings_message_details_status_queued_txt);
                    break;
                case STATUS_SENT:
                    text += getResources().getString(R.string.conversations_strings_message_details_status_sent_txt);
                    break;
                case STATUS_DELIVERED:
                    text += getResources().getString(R.string.conversations_strings_message_details_status_delivered_txt);
                    break;
                case STATUS_FAILED:
                    text += getResources().getString(R.string.conversations_strings_message_details_status_failed_txt);
                    break;
                default:
                    // If the handler returns, the text keeps only the address and colon.
                    ErrorUtil.handleUnsupportedCase("Delivery status: " + status + ", is not supported.");
            }
            textview.setText(text);
            ImageView icon = (ImageView) item.findViewById(R.id.message_delivery_status_icon);
            // -1 marks "no icon"; STATUS_SENT keeps it, so sent rows have their icon view hidden.
            int iconResourceId = -1;
            switch (status) {
                case STATUS_QUEUED:
                    iconResourceId = R.drawable.ic_note_queued;
                    break;
                case STATUS_SENT:
                    iconResourceId = -1;
                    break;
                case STATUS_DELIVERED:
                    iconResourceId = R.drawable.ic_note_tick;
                    break;
                case STATUS_FAILED:
                    iconResourceId = R.drawable.ic_note_error;
                    break;
                default:
                    ErrorUtil.handleUnsupportedCase("Delivery status: " + status + ", is not supported.");
            }
            if (iconResourceId == -1) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(iconResourceId);
            }

            // Rows stack in the order the callers add them.
            layout.addView(item);
        }

        private boolean isSentGroupMms(Message message) {
            // Group means a sent MmsMessage whose participant info has the multiple-recipients
            // flag set. Both the background step and the main-thread step check this.
            return message instanceof MmsMessage && message.isSentMessage()
                    && ((MmsMessage) message).mParticipantsInfo.mHasMultipleRecipiants;
        }
    }
}
