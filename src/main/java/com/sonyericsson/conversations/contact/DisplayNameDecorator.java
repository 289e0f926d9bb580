package com.sonyericsson.conversations.contact;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

/**
 * This utility class tries to append the display name in correct styling.
 *
 */
public final class DisplayNameDecorator {

    /**
     * Append the displayname in correct styling.
     *
     * @param builder The original spannable string builder.
     * @param displayName the display name to append.
     * @return spannable string builder with displayname appended.
     */
    public static SpannableStringBuilder appendDecoratedDisplayName(
            SpannableStringBuilder builder,
            DisplayName displayName) {
        SpannableStringBuilder returnName;
        if (displayName.mIsImDisplayName) {
            //IM display name
            SpannableStringBuilder imName =
                    new SpannableStringBuilder(displayName.toString());
            // Only the IM name is italic; a phone book name is appended without styling.
            imName.setSpan(new StyleSpan(Typeface.ITALIC), 0, displayName.toString().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            returnName = builder.append(imName);
        } else {
            //contact display name
            returnName = builder.append(displayName.toString());
        }
        return returnName;
    }

    /**
     * For an IM display name, appends the address followed by the quoted display name, all in
     * italics. Otherwise appends only the display name.
     *
     * @param builder The builder to append to.
     * @param displayName the displayname, used to discover whether the displayName is IM/Phonebook.
     * @param address the address of the contact as String.
     * @return the builder with the text appended.
     */
    public static SpannableStringBuilder appendDecoratedDisplayNameAlongWithAliasAndAddress(
            SpannableStringBuilder builder, DisplayName displayName, String address) {
        SpannableStringBuilder returnName;
        if (displayName.mIsImDisplayName) {

            // Output looks like: address "name", with the whole text, address included, in
            // italics.
            SpannableStringBuilder aliasName = new SpannableStringBuilder(address);
            aliasName.append(" \"");
            aliasName.append(displayName.toString());
            aliasName.append("\"");
            aliasName.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                    aliasName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            returnName = builder.append(aliasName);
        } else {
            //contact display name
            returnName = builder.append(displayName.toString());
        }
        return returnName;
    }

    /**
     * For an IM display name, appends the display name in italics followed by the address
     * inside brackets. Otherwise appends only the display name.
     *
     * @param builder The builder to append to.
     * @param displayName the displayname, used to discover whether the displayName is IM/Phonebook.
     * @param address the address of the contact as String.
     * @return the builder with the text appended.
     */
    public static SpannableStringBuilder appendDecoratedDisplayNameWithAddress(
            SpannableStringBuilder builder, DisplayName displayName, String address) {
        SpannableStringBuilder returnName;
        if (displayName.mIsImDisplayName) {
            // Output looks like: name (address). Only the name part is italic; the span ends at
            // the name's length.
            SpannableStringBuilder imNameAddress =
                    new SpannableStringBuilder(displayName.toString());
            imNameAddress.append(" (");
            imNameAddress.append(address);
            imNameAddress.append(")");
            imNameAddress.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                    displayName.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            returnName = builder.append(imNameAddress);
        } else {
            //contact display name
            returnName = builder.append(displayName.toString());
        }
        return returnName;
    }
}
