/*
 * Callbacks that RcsIntentProcessor invokes for each handled RCS action, plus the entry point
 * RcsIntentService uses to queue an intent. A RcsServiceException from a callback ends the current
 * pass and keeps that intent queued for a retry.
 */
package com.velnenor.jms.intent;

import android.content.Intent;

import com.garvivan.services.rcs.RcsServiceException;
import com.garvivan.services.rcs.contact.ContactId;

public interface RcsIntentServiceApi {
    void onRcsServiceUp() throws RcsServiceException ;

    /**
     * Unlike the other callbacks, this one declares no RcsServiceException.
     */
    void onProvisioningDataChanged();

    void onRcsChatMessageReceived(String messageId, String mimeType) throws RcsServiceException ;

    void onRcsFileTransferInvitationReceived(String transferId) throws RcsServiceException ;

    void onRcsGroupChatInvitationReceived(String chatId, boolean isRestart) throws RcsServiceException ;

    void onRcsUndeliveredOne2OneMessagesDetected(ContactId contact) throws RcsServiceException ;

    void pushRcsIntentForProcessing(Intent rcsIntent);
}
