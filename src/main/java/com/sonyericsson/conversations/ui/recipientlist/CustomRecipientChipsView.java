package com.sonyericsson.conversations.ui.recipientlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.mms.MmsConfig;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.velnenor.conversations.util.AddressUtil;

import java.util.Locale;

/**
 * The {@code CustomRecipientChipsView} extends {@link RecipientEditTextView}
 * and provides some specific customization.
 * <p />
 * <ul>
 *     <li>{@link AddressValidator} that does not allow duplicate entries</li>
 * </ul>
 */
public class CustomRecipientChipsView extends RecipientEditTextView {

    /**
     * Creates a {@code CustomRecipientChipsView} object.
     *
     * @param context
     *            reference to the apps context for accessing system resources
     * @param attrs
     *            reference to an AttributeSet object to retrieve view attributes
     */
    public CustomRecipientChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setChipDimensions(context);
        // Every added chip passes through AddressValidator, which rejects duplicates and addresses
        // beyond the recipient limit.
        setValidator(new AddressValidator());
    }

    @SuppressLint("VisibleForTests")
    private void setChipDimensions(Context context) {
        setChipHeight((int) getResources().getDimension(R.dimen.recipient_chip_height));

        setUnselectedChipBackgroundColor(getResources().getColor(
                R.color.local_primarydark_color_dark, context.getTheme()));
    }

    /**
     * Checks whether an entry is already added.
     *
     * @param recipientChipsView    the recipient chips view
     * @param destination           the potential new destination
     * @param isEmail               indicating if the potential entry is an email address
     * @return {@code true} if an entry is already selected, {@code false} otherwise
     * @see RecipientEditTextView#getSelectedRecipients()
     */
    private static boolean isAlreadySelected(CustomRecipientChipsView recipientChipsView,
            CharSequence destination, boolean isEmail) {
        String address = destination.toString();

        // Invalid addresses are reported as already selected, so isValid returns false for them
        // without scanning the chips.
        if (!AddressUtil.isValidAddress(address, MmsConfig.getMmsEnabled())) {
            // The address would be rejected anyway (no duplicates check needed).
            return true;
        }

        for (RecipientEntry recipientEntry : recipientChipsView.getSelectedRecipients()) {
            String compareTo = recipientEntry.mDestination;

            // Emails must match exactly; phone numbers use PhoneNumberUtils.compare, so
            // differently formatted forms of one number count as duplicates.
            if (isEmail) {
                if (TextUtils.equals(address, compareTo)) {
                    return true;
                }
            } else {
                if (PhoneNumberUtils.compare(address, compareTo)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The {@code AddressValidator} is used by
     * {@link CustomRecipientChipsView#setValidator(AutoCompleteTextView.Validator)} and specifies
     * which {@link CharSequence} that are allowed to be added. The {@code AddressValidator} it self
     * only validates sequences that are valid phone numbers or email addresses (MMS).
     *
     * @see CustomRecipientChipsView#isAlreadySelected(CustomRecipientChipsView,
     *      CharSequence, boolean)
     */
    final class AddressValidator implements Validator {

        @Override
        public boolean isValid(CharSequence text) {
            // Once the configured maximum is reached, every new entry is rejected and a toast
            // tells the user.
            if (getSelectedRecipients().size() >= MmsConfig.getMaxRecipientCount()) {
                ToastUtil.showLongToastAtTop(getContext(),
                        R.string.conversations_strings_recipients_not_added_txt);
                return false;
            }

            String destination = text.toString().trim();
            boolean isPhoneNumber = AddressUtil.isValidPhoneNumber(destination);

            if (isPhoneNumber) {
                // Formatted for the default locale's country before comparison; a null result
                // means the number cannot be formatted and is rejected.
                destination = PhoneNumberUtils.formatNumber(destination,
                        Locale.getDefault().getCountry());

                if (destination == null) {
                    return false;
                }
            }
            // Anything that is not a valid phone number is compared as an email, that is, by exact
            // text.
            return !isAlreadySelected(CustomRecipientChipsView.this, destination,
                    !isPhoneNumber);
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Invalid text is replaced with an empty string, so rejected input is dropped rather
            // than kept.
            return "";
        }

    }

}
