/*
 * Builds an is-typing caption from a set of contact ids and shows it in a TextView. onBackground
 * resolves each id's display name through the ContactManager and joins the pieces made by
 * IsTypingInfoUtil.mergeTypingInfo with localized dividers. It then adds a singular or plural
 * suffix and stores a completion callback that shows, updates or hides the view.
 */
package com.sonyericsson.conversations.ui.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.contact.ContactManager;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;
import com.velnenor.jms.contact.ImContactId;

import java.util.Iterator;
import java.util.Set;

/**
 * A {@link HeavyTask} that does proper heavy work with the participants typing.
 */
public final class TypingInfoTask extends HeavyTask {

    /**
     * Raw set whose elements are cast to ImContactId; any other element type fails with a
     * ClassCastException in onBackground.
     */
    final Set typingPersons;

    final Context context;

    final TextView textView;

    public TypingInfoTask(Context context, Set typingPersons, TextView textView) {
        this.context = context;
        this.typingPersons = typingPersons;
        this.textView = textView;
    }

    @Override
    public void onBackground() {
        Set typingContacts = typingPersons;
        ContactManager contactManager = ApiHolder.getApis().getContactManager();

        Iterator iter = typingContacts.iterator();
        SpannableStringBuilder typeBuilder = new SpannableStringBuilder();

        // An empty set skips all building, so the builder stays empty and the completion callback
        // hides the view.
        if (iter.hasNext()) {
            ImContactId id = (ImContactId) iter.next();

            // Exactly one contact: its piece followed by the singular suffix.
            if (!iter.hasNext()) {
                SpannableString typingInfo = IsTypingInfoUtil.mergeTypingInfo(
                        contactManager.getDisplayNameWithFallback(id.toString()).toString(),
                        id,
                        context);
                typeBuilder.append(typingInfo);
                typeBuilder.append(context.getString(R.string
                        .conversations_strings_composing_info_one));
            } else {
                String finalDivider = context
                        .getString(R.string.conversations_strings_typing_info_last_divider);
                String divider = context
                        .getString(R.string.conversations_strings_typing_info_divider);
                // Each pass appends the current contact, then advances and picks the divider by
                // whether more ids follow; for A, B, C this yields A, divider, B, final divider,
                // and the loop exits holding C.
                while (iter.hasNext()) {
                    typeBuilder
                            .append(IsTypingInfoUtil
                                    .mergeTypingInfo(contactManager
                                                    .getDisplayNameWithFallback(id.toString())
                                                    .toString(),
                                            id,
                                            context));
                    id = (ImContactId) iter.next();
                    if (iter.hasNext()) {
                        typeBuilder.append(divider);
                    } else {
                        typeBuilder.append(finalDivider);
                    }
                }
                // The loop never appends the id it ends on, so the last contact is added here
                // before the plural suffix.
                typeBuilder
                    .append(IsTypingInfoUtil
                        .mergeTypingInfo(contactManager
                                        .getDisplayNameWithFallback(id.toString())
                                        .toString(),
                        id,
                        context));
                typeBuilder.append(context.getString(R.string
                        .conversations_strings_composing_info_many));
            }
        }

        // because of the anonymous inner class we have to do this
        final SpannableStringBuilder typingInfo = typeBuilder;

        // The view is touched only from this callback, which reads the caption built above rather
        // than rebuilding it.
        mOnCompleteImpl = new OnComplete0() {
            @Override
            public void onComplete() {
                if (TextUtils.isEmpty(typingInfo)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    // setText is skipped when the current text already equals the new caption.
                    if (!textView.getText().equals(typingInfo)) {
                        textView.setText(typingInfo);
                    }
                }
            }
        };
    }
}
