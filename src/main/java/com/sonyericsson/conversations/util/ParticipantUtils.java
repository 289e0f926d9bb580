package com.sonyericsson.conversations.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.DisplayName;
import com.sonyericsson.conversations.contact.DisplayNameDecorator;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.conversation.ConversationManager;
import com.sonyericsson.conversations.model.Participant;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.contact.ImContactApi;
import com.velnenor.jms.exception.ImServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Various utilities for {@link Participant}s.
 */
public final class ParticipantUtils {
    /**
     * Gets the display name for a given {@code participant}.
     * The display name appended with the decorated number as a {@link SpannableStringBuilder}.
     *
     * @param context      The context to use for building the display name.
     * @param participant The participant to format.
     * @return The display name or the address decorated if no display name is found.
     */
    public static SpannableStringBuilder getFormatted(Context context, Participant participant) {
        SpannableStringBuilder phoneBookDisplayName = new SpannableStringBuilder();
        return ParticipantUtils.appendFormatted(phoneBookDisplayName, context, participant);
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant The {@link Participant} object.
     * @return The {@link SpannableStringBuilder} object.
     */
    public static SpannableStringBuilder appendFormatted(
            SpannableStringBuilder builder, Context context, Participant participant) {
        return appendFormattedDisplayName(builder, context, participant, false, false, false);
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant the {@link Participant} object.
     * @return The {@link SpannableStringBuilder} object.
     */
    private static SpannableStringBuilder appendFormatted(SpannableStringBuilder builder,
            Context context, Participant participant, boolean considerAlias) {
        return appendFormattedDisplayName(builder, context, participant, false, false,
                considerAlias);
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant the {@link Participant}
     * @return The {@link SpannableStringBuilder} object.
     */
    public static SpannableStringBuilder appendForParticipantSearch(SpannableStringBuilder builder,
            Context context, Participant participant) {
        return appendFormattedDisplayName(builder, context, participant, false, true, false);
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant The {@link Participant} object.
     * @return The {@link SpannableStringBuilder} object.
     */
    public static SpannableStringBuilder appendFormattedDisplayNameWithAddress(
            SpannableStringBuilder builder, Context context, Participant participant) {
        return appendFormattedDisplayName(builder, context, participant, true, false, false);
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant The {@link Participant} object.
     * @param showAddress True if the address should be shown.
     * @param forSearch   True if the display name is for the search field,
     *                    then show only the display name as is.
     * @param considerAlias True if user alias name should be consider.
     * @return The {@link SpannableStringBuilder} object.
     */
    private static SpannableStringBuilder appendFormattedDisplayName(
            SpannableStringBuilder builder, Context context,
            Participant participant, boolean showAddress, boolean forSearch,
            boolean considerAlias) {
        // Without search mode, valid addresses are resolved through the contact manager; other
        // values fall back to the participant's own text.
        final String originalValue = participant.getAddress();
        if (!forSearch && isValidUriOrNumber(originalValue)) {
            final DisplayName name = ApiHolder.getApis().getContactManager().
                    getDisplayNameWithFallback(originalValue);
            if (showAddress) {
                return DisplayNameDecorator.appendDecoratedDisplayNameWithAddress(
                        builder, name, originalValue);
            }
            // When the alias is considered and differs from the address, show both.
            if (considerAlias && !name.toString().equals(originalValue)) {
                return DisplayNameDecorator.appendDecoratedDisplayNameAlongWithAliasAndAddress(
                        builder, name, originalValue);
            }
            return DisplayNameDecorator.appendDecoratedDisplayName(builder, name);
        } else {
            final String formattedString = participant.toString();
            if (!TextUtils.isEmpty(formattedString)) {
                builder.append(formattedString);
            } else {
                builder.append(context.getString(R.string.conversations_strings_unknown_sender_txt));
            }
            return builder;
        }
    }

    /**
     * Show extended information for a contact.
     *
     * @param context  The context to use for opening Quick Contacts window.
     * @param view     The view to use for opening Quick Contacts window.
     * @param id       The Id of the contact to use for opening Quick Contacts window.
     */
    public static void showQuickContactWindow(Context context, View view, long id) {
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(),
                contact);
        ContactsContract.QuickContact.showQuickContact(context, view, lookupUri,
                ContactsContract.QuickContact.MODE_SMALL, null);
    }

    public static boolean isValidUriOrNumber(String value) {
        if (value == null) {
            return false;
        }

        final ImContactApi api = ApiHolder.getApis().getImContactApi();
        // Without an IM contact API, no value counts as valid.
        return (api != null) && api.isValidUriOrNumber(value);
    }

    public static SpannableStringBuilder getUserAliasFormattedList(
            Context context, List<Participant> participants) {
        return appendFormattedList(new SpannableStringBuilder(), context, participants, true);
    }

    public static SpannableStringBuilder getFormattedList(
            Context context, List<Participant> participants) {
        return appendFormattedList(new SpannableStringBuilder(), context, participants, false);
    }

    public static SpannableStringBuilder getDisplayName(Context context,
            List<Participant> participants) {
        return getDisplayNameForList(new SpannableStringBuilder(), context, participants);
    }

    public static SpannableStringBuilder appendFormattedList(SpannableStringBuilder builder,
            Context context, List<Participant> participants, boolean considerAlias) {
        return getDisplayNameForList(builder, context, participants, false, considerAlias);
    }

    public static SpannableStringBuilder appendFormattedListForSearch(SpannableStringBuilder builder,
            Context context, List<Participant> participants) {
        return getDisplayNameForList(builder, context, participants, true /*forSearch*/, false);
    }

    private static SpannableStringBuilder getDisplayNameForList(SpannableStringBuilder builder,
            Context context, List<Participant> participants, boolean forSearch,
            boolean considerAlias) {
        int numberOfParticipantsl = participants.size();
        // The unknown-sender text is added for an empty list only if the builder is still empty,
        // so prefixed text is kept.
        if (numberOfParticipantsl == 0 && TextUtils.isEmpty(builder)) {
            builder.append(context.getString(R.string.conversations_strings_unknown_sender_txt));
        }

        if (numberOfParticipantsl > 0) {
            if (forSearch) {
                // For search we need additional space for added participant number.
                appendForParticipantSearch(builder, context, participants.get(0));
            } else {
                appendFormatted(builder, context, participants.get(0), considerAlias);
            }
            // Names are joined with ", " and no trailing separator.
            for (int i = 1; i < numberOfParticipantsl; ++i) {
                builder.append(", ");
                if (forSearch) {
                    // For search we need additional space for added participant number.
                    appendForParticipantSearch(builder, context, participants.get(i));
                } else {
                    appendFormatted(builder, context, participants.get(i), considerAlias);
                }
            }
        }
        return builder;
    }

    /**
     * Addresses are joined with separator, e.g. a and b with ";" give "a;b"; an empty collection
     * gives "".
     */
    public static String formatAddresses(
            Collection<Participant> participants, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<Participant> iterator = participants.iterator();
        while (iterator.hasNext()) {
            Participant participant = iterator.next();
            sb.append(participant.getAddress());
            if (iterator.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static List<Participant> getParticipantList(String participantAddresses,
            String separator) {
        final List<Participant> toRecipients = new ArrayList<>();
        if (!TextUtils.isEmpty(participantAddresses)) {
            // String.split treats separator as a regular expression, so characters like "|" or "."
            // need escaping.
            final String[] participantAddressList = participantAddresses.split(separator);
            Participant participant;
            for (String address : participantAddressList) {
                // Empty entries, e.g. from "a;;b", are skipped.
                if (!TextUtils.isEmpty(address)) {
                    participant = new Participant(address);
                    toRecipients.add(participant);
                }
            }
        }
        return toRecipients;
    }

    /**
     * Gets the display name for the given list of {@code participants}.
     * The display name appended with the decorated number as a {@link SpannableStringBuilder}.
     *
     * @param builder      the SpannableStringBuilder that has the display name
     * @param context      the context to use for building the display name
     * @param participants The list of participants to format.
     * @return The display names, delimited by ",".
     */
    private static SpannableStringBuilder getDisplayNameForList(SpannableStringBuilder builder,
            Context context, List<Participant> participants) {
        int numberOfParticipantsl = participants.size();
        if (numberOfParticipantsl == 0 && TextUtils.isEmpty(builder)) {
            builder.append(context.getString(R.string.conversations_strings_unknown_sender_txt));

        }

        if (numberOfParticipantsl > 0) {
            // Uses the phone book name lookup, unlike the list method with the alias flag.
            appendFormattedDisplayName(builder, context, participants.get(0));
            for (int i = 1; i < numberOfParticipantsl; ++i) {
                builder.append(", ");
                appendFormattedDisplayName(builder, context, participants.get(i));
            }
        }

        return builder;
    }

    /**
     * Appends the name or phone number to the {@link SpannableStringBuilder}. The method tries to
     * fetch the name from the contacts if available.
     *
     * @param builder     The {@link SpannableStringBuilder} where the display name is added.
     * @param context     The context to use for building the display name.
     * @param participant The {@link Participant} object.
     * @return The {@link SpannableStringBuilder} object.
     */
    public static SpannableStringBuilder appendFormattedDisplayName(
            SpannableStringBuilder builder, Context context, Participant participant) {

        final String originalValue = participant.getAddress();
        if (isValidUriOrNumber(originalValue)) {
            return DisplayNameDecorator.appendDecoratedDisplayName(builder,
                    ApiHolder.getApis().getContactManager()
                            .getPhoneBookDisplayNameWithFallback(originalValue));
        } else {

            final String formattedString = participant.toString();
            if (!TextUtils.isEmpty(formattedString)) {
                builder.append(formattedString);
            } else {
                builder.append(context.getString(R.string.conversations_strings_unknown_sender_txt));
            }
            return builder;
        }
    }

    /**
     * Returns whether all participants in the conversation are blocked.
     *
     * @param participants a list with the participants in the conversation
     * @return if the conversation is blocked or not
     */
    public static boolean isConversationBlocked(List<Participant> participants) {
        // Blocking is reported only while default SMS app, and never for an empty list.
        if (!ApiHolder.getApis().getSettingsManager().mIsDefaultSmsApp
                || participants.isEmpty()) {
            return false;
        }
        for (Participant participant: participants) {
            // One unblocked or IM contact participant makes the whole conversation unblocked.
            if (!ApiHolder.getApis().getContactManager().isBlocked(participant.getAddress())
                    || isImContact(participant.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method to check if the participant address is im contact or not.
     *
     * @param address the address to update/retrieve im contact address
     * @return true if the address if im contact else false
     */
    public static boolean isImContact(String address) {
        boolean isContact = false;
        final ImContactApi api = ApiHolder.getApis().getImContactApi();
        if (api != null && isValidUriOrNumber(address)) {
            isContact = api.isContact(api.asContactId(address));
        }
        return isContact;

    }

    /**
     * Return the list of {@link Participant}s for the given conversations.
     *
     * @param context        The context to use for query.
     * @param conversationId The {@link ConversationId}.
     * @param participantStr The participants string.
     * @return The list of {@link Participant}s.
     */
    public static List<Participant> getParticipants(Context context,
            ConversationId conversationId, String participantStr) {
        List<Participant> recipientsList = new ArrayList<Participant>();
        // impsId is used only for IM types; for XMS it may be unused.
        final ImConversationId impsId = conversationId.getImConversationId();
        switch (conversationId.getType()) {
            case JOYN_GROUP_CONVERSATION:
                try {
                    ApiHolder.getApis();
                    recipientsList = ConversationManager.getImGroupConversationParticipants(
                            impsId.asGroupId());
                } catch (final ImServiceException e) {
                    LogUtil.log("Could not get participants for joyn group conversation");
                }
                break;

            case XMS_CONVERSATION:
                ApiHolder.getApis();
                recipientsList = ConversationManager.getParticipants(context, participantStr);
                break;

            case XMS_AND_JOYN_ONE2ONE_CONVERSATION:
                final String participateAddress = impsId.asOne2OneId().toString();
                recipientsList.add(new Participant(participateAddress));
                break;

            default:
                ErrorUtil.handleUnsupportedCase(
                        "Conversation type not supported :" + conversationId.getType());
            break;
        }
        return recipientsList;
    }

    /**
     * Returns the first participant's name, or address if it has no name, followed by
     * " + N" when there are N more participants.
     *
     * @param participants the participant(Participant list) to format the string
     * @return the formatted String
     */
    public static String getParticipantNameForGridViewer(List<Participant> participants) {
        // Requires a non-empty list; an empty one throws.
        String name = participants.get(0).getPersonName();
        if (name == null) {
            name = participants.get(0).getAddress();
        }
        int size = participants.size();
        if (size > 1) {
            // Example: three participants with first named Ann give "Ann + 2".
            name = name + " + " + (size - 1);
        }
        return name;
    }
}
