/*
 * Holds a per-message attachment summary for list entries: a type code, an attachment count, the
 * body text, an optional sender prefix and any uri/content-type pairs. getSnippetForEmptyMessage
 * turns the type code and count into a localized placeholder string, choosing a singular or plural
 * form. setSenderString stores the sender already formatted as a prefix, and getSenderString hands
 * it out only when mIsGroupThread is set.
 */
package com.sonyericsson.conversations.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.conversations.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for list entries for attachments created for the native
 * Messages application
 *
 */
public final class AttachmentSummary {
    /**
     * Read by the snippet switch; codes it does not list fall back to the generic file strings.
     */
    public int mAttachmentType = 0;

    /**
     * Zero gives an empty snippet, one gives the singular string and anything above one gives the
     * plural string.
     */
    public int mAttachmentCounter = 0;

    /**
     * Package-private; the only thing that decides whether getSenderString returns the stored
     * prefix.
     */
    boolean mIsGroupThread;

    /** contains the message body text */
    public String mAttachedBodyText = "";

    /**
     * Always either empty or a name followed by ": ", never the bare name.
     */
    private String mSenderString = "";

    /**
     * Stays null until the first addUrisAndContentTypes call, so readers must check for null.
     */
    public List<Pair<Uri, String>> mUrisAndContentTypes;

    /**
     * Only returns the senderString if this is a group conversation. Otherwise returns an empty
     * string.
     *
     * @return the senderString in this MessageListEntry
     */
    public String getSenderString() {
        // For example, after setSenderString("X") a group thread returns "X: " and a one-to-one
        // thread returns "".
        if (mIsGroupThread) {
            return mSenderString;
        }
        return "";
    }

    public void setSenderString(String senderString) {
        // Both null and an empty string clear the prefix; otherwise the ": " suffix is added so
        // callers can put the result straight in front of a snippet.
        if (TextUtils.isEmpty(senderString)) {
            mSenderString = "";
        } else {
            mSenderString = senderString + ": ";
        }
    }

    @Override
    public String toString() {
        // Includes only the type code and the count, not the text, the sender or the uris.
        StringBuilder builder = new StringBuilder();
        builder.append("AttachmentType:");
        builder.append(mAttachmentType);
        builder.append(" #");
        builder.append(mAttachmentCounter);
        return builder.toString();
    }

    public String getSnippetForEmptyMessage(Context context) {
        String snippet = "";
        // 1 means the plural string is used. For example, a count of 3 gives 1 and a count of 1
        // gives 0.
        int muliplicitly = mAttachmentCounter > 1 ? 1 : 0;
        // A null context returns the empty snippet whatever the counts are.
        if (context != null) {
            int snippetRes = R.string.conversations_strings_mms_singel_file_no_text_snippet;
            // A count of zero or less skips the switch and returns "".
            if (mAttachmentCounter > 0) {
                switch (mAttachmentType) {
                    // Codes 1 and 2 share the image strings. For example, code 2 with a count of 2
                    // gives the multiple-images string.
                    case 1:
                    case 2:
                        snippetRes = muliplicitly == 1
                                ? R.string.conversations_strings_mms_muliple_images_no_text_snippet
                                : R.string.conversations_strings_mms_singel_image_no_text_snippet;
                        break;
                    case 7:
                        snippetRes = muliplicitly == 1
                                ? R.string.conversations_strings_mms_multiple_audios_no_text_snippet
                                : R.string.conversations_strings_mms_singel_audio_no_text_snippet;
                        break;
                    case 3:
                        snippetRes = muliplicitly == 1
                                ? R.string.conversations_strings_mms_multiple_videos_no_text_snippet
                                : R.string.conversations_strings_mms_singel_video_no_text_snippet;
                        break;
                    case 8:
                        snippetRes = muliplicitly == 1
                                ? R.string.conversations_strings_mms_multiple_vcals_no_text_snippet
                                : R.string.conversations_strings_mms_singel_vcal_no_text_snippet;
                        break;
                    case 5:
                        snippetRes = muliplicitly == 1 ? R.string.
                                conversations_strings_mms_multiple_contacts_no_text_snippet
                                : R.string.conversations_strings_mms_singel_contact_no_text_snippet;
                        break;
                    case 4:
                        snippetRes = muliplicitly == 1 ? R.string.
                                conversations_strings_mms_multiple_stickers_no_text_snippet
                                : R.string.
                                conversations_strings_mms_singel_sticker_no_text_snippet;
                        break;
                    // Any code not listed above uses the generic file strings.
                    default:
                        snippetRes = muliplicitly == 1
                                ? R.string.conversations_strings_mms_multiple_files_no_text_snippet
                                : R.string.conversations_strings_mms_singel_file_no_text_snippet;
                        break;
                }
                snippet = context.getString(snippetRes);
            }
        }
        return snippet;
    }

    public void addUrisAndContentTypes(Uri uri, String contentType) {
        // The list is created lazily and keeps insertion order; duplicate pairs are kept.
        if (mUrisAndContentTypes == null) {
            mUrisAndContentTypes = new ArrayList<Pair<Uri, String>>();
        }
        mUrisAndContentTypes.add(new Pair<Uri, String>(uri, contentType));
    }
}
