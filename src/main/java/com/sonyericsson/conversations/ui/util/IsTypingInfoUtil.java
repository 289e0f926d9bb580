package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.util.ImageHandler;
import com.velnenor.jms.contact.ImContactId;

/**
 * Takes care of merging is-typing information into one string.
 */
public final class IsTypingInfoUtil {

    /**
     * Merges is-typing information into one string.
     * @param contactDisplayName The name to be displayed to the user.
     * @param id The contact id of the one who is writing.
     * @param context The application context.
     * @return A {@link SpannableString}.
     */
    static SpannableString mergeTypingInfo(String contactDisplayName, ImContactId id, Context context) {
        // Empty name or null id yields an empty string, so the caller's builder gets nothing for
        // that contact.
        if (TextUtils.isEmpty(contactDisplayName) || id == null) {
            return new SpannableString("");
        }

        // The "%i" marker at index 0 is replaced visually by the contact image; the trailing space
        // separates the name from the next divider or suffix.
        String typingInfo = "%i " + contactDisplayName + " ";
        final String imgMarker = "%i";
        int pos = typingInfo.indexOf(imgMarker);

        SpannableString builder = new SpannableString(typingInfo);

        // The marker is always at index 0 here, so this guard never fires with the current text.
        if (pos < 0) {
            return builder;
        }

        Participant part = new Participant(id.toString());
        Bitmap bitmapSource = ImageHandler.getTypingContactImage(context, part);

        // The span covers the two marker characters, so the image replaces exactly "%i" while the
        // name text stays visible.
        builder
                .setSpan(new ImageSpan(context, bitmapSource),
                        pos,
                        pos + imgMarker.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                );

        return builder;
    }
}
