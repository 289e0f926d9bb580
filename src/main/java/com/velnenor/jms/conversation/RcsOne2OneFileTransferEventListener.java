/*
 * Receives one to one file transfer callbacks from the RCS service, keyed by the peer's ContactId.
 * Each handler converts that contact to an ImOne2OneConversationId. State and progress are
 * forwarded to the message event handler, while deletions and state changes invalidate the
 * conversation and message storage. Nothing here notifies listeners directly; everything goes
 * through the shared RcsEventHandler.
 */
package com.velnenor.jms.conversation;

import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.filetransfer.FileTransfer;
import com.garvivan.services.rcs.filetransfer.OneToOneFileTransferListener;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.util.LogUtil;

import java.util.Set;

public final class RcsOne2OneFileTransferEventListener extends OneToOneFileTransferListener {

  private final RcsEventHandler mRcsEventHandler;

  RcsOne2OneFileTransferEventListener (final RcsEventHandler rcsEventHandler) {
    mRcsEventHandler = rcsEventHandler;
  }

  @Override
  public final void onDeleted (final ContactId rcsContact, final Set<String> rcsMsgIds) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsContact ").add(rcsContact).add(" msgIds ").add(rcsMsgIds.size())
          .flushAsDebug();
    }
    // Resized files are removed before storage is invalidated. The order then matches chat message
    // deletion: conversation list, this conversation's messages, raw ids.
    mRcsEventHandler.mMessageStorageManager.ensureResizedFilesAreRemoved(rcsMsgIds);
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImOne2OneConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
    mRcsEventHandler.mMessageStorageManager.onMessagesDeleted(rcsMsgIds);
  }

  /**
   * Progress only forwards the size, with no logging and no storage invalidation.
   */
  @Override
  public final void onProgressUpdate (final ContactId rcsContact, final String msgId,
      final long size) {
    final ImOne2OneConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
    mRcsEventHandler.mRcsMessageEventHandler
        .onRcsFileTransferProgressUpdate(conversationId, msgId, size);
  }

  @Override
  public final void onStateChanged (final ContactId rcsContact,
      final String msgId, final FileTransfer.State rcsState,
      final FileTransfer.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsContact ").add(rcsContact).add(" msg ").add(msgId).add(" rcsState ")
          .add(rcsState).add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
    }
    // Unlike the group file transfer listener, the conversation list is invalidated first here,
    // then the state is forwarded, then this conversation's messages are invalidated.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImOne2OneConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
    mRcsEventHandler.mRcsMessageEventHandler
        .onRcsFiletransferStateChanged(conversationId, msgId, rcsState, rcsReasonCode);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
  }
}
