/*
 * Receives one to one chat callbacks from the RCS service, where the conversation is identified by
 * the peer's ContactId. Message status changes are forwarded to the message event handler, with
 * storage invalidated on both sides of the call. Typing indications are posted through
 * mCallbackHandler to each ImComposeEventListener, and deletions invalidate storage. A ready
 * location picture drops its message from the cache. All managers are reached through the
 * RcsEventHandler given at construction.
 */
package com.velnenor.jms.conversation;

import android.net.Uri;

import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.chat.OneToOneChatListener;
import com.garvivan.services.rcs.contact.ContactId;
import com.velnenor.jms.ImOne2OneConversationId;
import com.velnenor.jms.util.LogUtil;

import java.util.List;
import java.util.Set;

public final class RcsOne2OneChatEventListener extends OneToOneChatListener {

  private final RcsEventHandler mRcsEventHandler;

  /**
   * Package-private constructor; the handler is kept as given.
   */
  RcsOne2OneChatEventListener (final RcsEventHandler rcsEventHandler) {
    mRcsEventHandler = rcsEventHandler;
  }

  @Override
  public final void onMessageStatusChanged (final ContactId rcsContact,
      final String mimeType, final String msgId, final ChatLog.Message.Content.Status rcsStatus,
      final ChatLog.Message.Content.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsContact ").add(rcsContact).add(" mimeType ").add(mimeType).add(" msg ")
          .add(msgId).add(" rcsStatus ").add(rcsStatus).add(" rcsReasonCode ")
          .add(rcsReasonCode).flushAsDebug();
    }
    // Unlike the group chat listener, the conversation list storage is invalidated here too,
    // before the status is forwarded.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImOne2OneConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
    mRcsEventHandler.mRcsMessageEventHandler.onRcsChatMessageStatusChanged(conversationId,
        mimeType, msgId, rcsStatus, rcsReasonCode);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
  }

  @Override
  public final void onComposingEvent (final ContactId rcsContact, final boolean status) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsContact ").add(rcsContact).add(" isTyping ").add(status).flushAsDebug();
    }
    final List listeners = mRcsEventHandler.mConversationManager
        .getConversationEventListeners(ImComposeEventListener.class);
    // With no ImComposeEventListener registered nothing is converted or posted; true maps to
    // IS_TYPING and false to IS_NOT_TYPING.
    if (!listeners.isEmpty()) {
      final ImOne2OneConversationId conversationId =
          mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
      final ImComposeEventListener.ImComposingStatus composingStatus = status
          ? ImComposeEventListener.ImComposingStatus.IS_TYPING
          : ImComposeEventListener.ImComposingStatus.IS_NOT_TYPING;
      mRcsEventHandler.mCallbackHandler.post(new Runnable() {
        @Override
        public void run () {
          // The conversation id also names the peer, so it is passed as the composing contact.
          for (Object listener : listeners) {
            ((ImComposeEventListener) listener).onComposingEventUpdate(conversationId,
                conversationId, composingStatus);
          }
        }
      });
    }
  }

  @Override
  public final void onMessagesDeleted (final ContactId rcsContact, final Set<String> rcsMsgIds) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsContact ").add(rcsContact).add(" msgIds ").add(rcsMsgIds.size())
          .flushAsDebug();
    }
    // Same order as group message deletion: conversation list, then this conversation's messages,
    // then the raw RCS ids.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImOne2OneConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsContact);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
    mRcsEventHandler.mMessageStorageManager.onMessagesDeleted(rcsMsgIds);
  }


  @Override 
  public final void onLocationPictureReady(final String msgId, final Uri content){
      if (LogUtil.DEBUG) {
        LogUtil.log("Location picture generated ").add(content).add(" msgId ").add(msgId)
            .flushAsDebug();
      }
      // Only the cached copy of msgId is evicted; the content uri is logged but not stored by this
      // method.
      mRcsEventHandler.mMessageStorageManager.removeMessageFromCache(msgId);
  }
}
