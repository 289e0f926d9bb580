/*
 * Receives group file transfer callbacks from the RCS service and passes them on. State changes
 * and progress go to the message event handler instance, and delivery info goes to a static
 * RcsMessageEventHandler method. Deletions remove resized files and invalidate storage. Each
 * handler converts the RCS group chat id to an ImGroupConversationId through the shared
 * RcsEventHandler, and none of them notifies conversation listeners directly.
 */
package com.velnenor.jms.conversation;

import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.GroupFileTransferListener;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.message.RcsMessageEventHandler;
import com.velnenor.jms.util.LogUtil;

import java.util.Set;

public final class RcsGroupFileTransferEventListener extends GroupFileTransferListener {

  private final RcsEventHandler mRcsEventHandler;

  RcsGroupFileTransferEventListener (RcsEventHandler rcsEventHandler) {
    mRcsEventHandler = rcsEventHandler;
  }

  @Override
  public final void onStateChanged (final String rcsGroupChatId, final String msgId,
      final FileTransfer.State rcsState, final FileTransfer.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" msg ").add(msgId)
          .add(" rcsState ").add(rcsState).add(" rcsReasonCode ").add(rcsReasonCode)
          .flushAsDebug();
    }
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
    // The state change is forwarded before this conversation's message storage is invalidated; the
    // conversation list storage is not invalidated here.
    mRcsEventHandler.mRcsMessageEventHandler
        .onRcsFiletransferStateChanged(conversationId, msgId, rcsState, rcsReasonCode);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
  }

  @Override
  public final void onDeliveryInfoChanged (final String rcsGroupChatId, final ContactId rcsContact,
      final String msgId, final GroupDeliveryInfo.Status rcsStatus,
      final GroupDeliveryInfo.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" rcsContact ").add(rcsContact)
          .add(" msg ").add(msgId).add(" rcsStatus ").add(rcsStatus)
          .add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
    }
    // Recipient delivery info goes to a static method with the converted id; the contact is only
    // logged.
    RcsMessageEventHandler.onRcsFileTransferGroupDeliveryInfoChanged(
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId), msgId,
        rcsStatus, rcsReasonCode);
  }

  /**
   * Progress carries only a size and invalidates no storage; it is not logged either.
   */
  @Override
  public final void onProgressUpdate (final String rcsGroupChatId, final String msgId,
      final long size) {
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
    mRcsEventHandler.mRcsMessageEventHandler
        .onRcsFileTransferProgressUpdate(conversationId, msgId, size);
  }

  @Override
  public final void onDeleted (final String rcsPeerGroupChatId, final Set<String> rcsMsgIds) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsPeerGroupChatId).add(" msgIds ")
          .add(rcsMsgIds.size()).flushAsDebug();
    }
    // Resized files for the deleted ids are removed before any storage is invalidated. The
    // invalidation then follows the same order as group chat message deletion: conversation list,
    // this conversation's messages, raw ids.
    mRcsEventHandler.mMessageStorageManager.ensureResizedFilesAreRemoved(rcsMsgIds);
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsPeerGroupChatId);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
    mRcsEventHandler.mMessageStorageManager.onMessagesDeleted(rcsMsgIds);
  }

}
