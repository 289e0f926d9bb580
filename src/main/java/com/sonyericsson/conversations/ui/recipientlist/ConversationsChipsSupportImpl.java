/*
 * Answers the chips library's address and logging questions for this app, delegating phone and
 * email checks to AddressUtil and IM contact checks to the IM contact API from ApiHolder.
 */
package com.sonyericsson.conversations.ui.recipientlist;

import com.android.ex.chips.ChipsSupportUtil;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.LogUtil;
import com.velnenor.conversations.util.AddressUtil;
import com.velnenor.jms.contact.ImContactApi;

/**
 * Conversations specific implementation of ChipsSupportInterface
 */
public final class ConversationsChipsSupportImpl implements ChipsSupportUtil.ChipsSupportInterface {

    @Override
    public boolean isDebugBuild() {
        return LogUtil.DEBUG_LOG;
    }

    @Override
    public boolean isImContact(String address) {
        ImContactApi imContactApi = ApiHolder.getApis().getImContactApi();

        // Short-circuits to false with no IM contact API or an address that is neither a valid URI
        // nor a number, so asContactId only sees accepted input.
        return imContactApi != null
                && ParticipantUtils.isValidUriOrNumber(address)
                && imContactApi.isContact(imContactApi.asContactId(address));
    }

    @Override
    public boolean isPhoneNumber(String address) {
        return AddressUtil.isValidPhoneNumber(address);
    }

    @Override
    public boolean isEmailAddress(String address) {
        return AddressUtil.isEmailAddress(address);
    }

    @Override
    public String getLogTag() {
        return "Conversations";
    }

}
