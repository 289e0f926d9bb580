/*
 * Receives group chat callbacks from the RCS service and turns them into this library's events.
 * Every handler logs its arguments when LogUtil.DEBUG is set. Handlers then convert the RCS group
 * chat id, and the contact where there is one, to the library's ids. Depending on the event they
 * invalidate the conversation or message storage, forward to the message event handler, or post a
 * Runnable to mCallbackHandler that calls each registered listener of the matching interface. All
 * state is reached through the one RcsEventHandler passed at construction, which holds the
 * managers and the callback handler.
 */
package com.velnenor.jms.conversation;

import com.garvivan.services.rcs.chat.ChatLog;
import com.garvivan.services.rcs.chat.GroupChat;
import com.garvivan.services.rcs.chat.GroupChatListener;
import com.garvivan.services.rcs.contact.ContactId;
import com.garvivan.services.rcs.groupdelivery.GroupDeliveryInfo;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.contact.ImContactId;
import com.velnenor.jms.message.RcsMessageEventHandler;
import com.velnenor.jms.util.LogUtil;

import java.util.List;
import java.util.Set;

public final class RcsGroupChatListener extends GroupChatListener {

  /**
   * Single access point to the conversation, id, contact and message storage managers, the message
   * event handler and the callback handler; the callbacks only read through it.
   */
  private final RcsEventHandler mRcsEventHandler;

  /**
   * Package-private, so only code in this package can create the listener; the handler reference
   * is kept as given.
   */
  RcsGroupChatListener (final RcsEventHandler rcsEventHandler) {
    mRcsEventHandler = rcsEventHandler;
  }

  @Override
  public final void onStateChanged (final String rcsGroupChatId, final GroupChat.State rcsState,
      final GroupChat.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" rcsState ").add(rcsState)
          .add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
    }
    // The conversation storage is invalidated before the listener check, so it happens even when
    // nobody is registered for status changes.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    // When no ImGroupConversationEventListener is registered, the id and status conversions and
    // the post are skipped entirely.
    final List listeners = mRcsEventHandler.mConversationManager
        .getConversationEventListeners(ImGroupConversationEventListener.class);
    if (!listeners.isEmpty()) {
      final ImGroupConversationId conversationId =
          mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
      // ConvertUtil folds the RCS state and reason code into one library status, so listeners get
      // a single value instead of the pair.
      final ImConversationApi.ImGroupConversationStatus status =
          ConvertUtil.asGroupChatStatus(rcsState, rcsReasonCode);
      // Conversion runs here; only the listener calls are handed to mCallbackHandler as a Runnable
      // instead of being made directly from this RCS callback.
      mRcsEventHandler.mCallbackHandler.post(new Runnable() {
        @Override
        public void run () {
          for (Object listener : listeners) {
            ((ImGroupConversationEventListener) listener).onStatusChange(conversationId, status);
          }
        }
      });
    }
  }

  @Override
  public final void onComposingEvent (final String rcsGroupChatId, final ContactId rcsContact,
      final boolean isTyping) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" rcsContact ").add(rcsContact)
          .add(" isTyping ").add(isTyping).flushAsDebug();
    }
    // Typing indications touch no storage, so with no ImComposeEventListener registered this
    // callback only logs.
    final List listeners = mRcsEventHandler.mConversationManager
        .getConversationEventListeners(ImComposeEventListener.class);
    if (!listeners.isEmpty()) {
      final ImGroupConversationId conversationId =
          mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
      final ImContactId contactId = mRcsEventHandler.mContactManager.asContactId(rcsContact);
      final ImComposeEventListener.ImComposingStatus status = isTyping
          ? ImComposeEventListener.ImComposingStatus.IS_TYPING
          : ImComposeEventListener.ImComposingStatus.IS_NOT_TYPING;
      mRcsEventHandler.mCallbackHandler.post(new Runnable() {
        @Override
        public void run () {
          for (Object listener : listeners) {
            ((ImComposeEventListener) listener).onComposingEventUpdate(conversationId, contactId,
                status);
          }
        }
      });
    }
  }

  @Override
  public final void onMessageStatusChanged (final String rcsGroupChatId,
      final String mimeType, final String msgId, final ChatLog.Message.Content.Status rcsStatus,
      final ChatLog.Message.Content.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" mimeType ").add(mimeType)
          .add(" msg ").add(msgId).add(" rcsStatus ").add(rcsStatus)
          .add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
    }
    // The id is converted unconditionally because both the message event handler and the storage
    // invalidation use it, whether or not listeners exist.
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
    // The message event handler learns of the new status first, and this conversation's message
    // storage is invalidated after it.
    mRcsEventHandler.mRcsMessageEventHandler.onRcsChatMessageStatusChanged(conversationId,
        mimeType, msgId, rcsStatus, rcsReasonCode);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
  }

  @Override
  public final void onMessageGroupDeliveryInfoChanged (final String rcsGroupChatId,
      final ContactId rcsContact, final String msgId, final String mimeType,
      final GroupDeliveryInfo.Status rcsStatus, final GroupDeliveryInfo.ReasonCode rcsReasonCode) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" rcsContact ").add(rcsContact)
          .add(" msg ").add(msgId).add(" mimeType ").add(mimeType).add(" rcsStatus ")
          .add(rcsStatus).add(" rcsReasonCode ").add(rcsReasonCode).flushAsDebug();
    }
    // Per-recipient delivery info goes to a static RcsMessageEventHandler method with the
    // converted id; the contact and mime type are only logged, and no storage is invalidated here.
    RcsMessageEventHandler.onRcsChatMessageGroupDeliveryInfoChanged(
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId), msgId,
        rcsStatus, rcsReasonCode);
  }

  @Override
  public final void onParticipantStatusChanged (final String rcsGroupChatId,
      final ContactId rcsParticipant, final GroupChat.ParticipantStatus rcsParticipantStatus) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" rcsParticipant ")
          .add(rcsParticipant).add(" rcsParticipantStatus ").add(rcsParticipantStatus)
          .flushAsDebug();
    }
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
    // Only joining and leaving participants change the stored messages
    switch (rcsParticipantStatus) {
      // For example, a participant who becomes CONNECTED invalidates the message storage and is
      // also reported to listeners, while any other status only reaches the listeners.
      case CONNECTED:
      case DEPARTED:
        mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
        break;
      default:
        break;
    }
    // Listeners are notified for every participant status, independent of the switch above.
    final List listeners = mRcsEventHandler.mConversationManager
        .getConversationEventListeners(ImGroupParticipantEventListener.class);
    if (!listeners.isEmpty()) {
      final ImContactId contactId = mRcsEventHandler.mContactManager.asContactId(rcsParticipant);
      final ImConversationApi.ImParticipantStatus status =
          ConvertUtil.asParticipantStatus(rcsParticipantStatus);
      mRcsEventHandler.mCallbackHandler.post(new Runnable() {
        @Override
        public void run () {
          for (Object listener : listeners) {
            ((ImGroupParticipantEventListener) listener).onStatusUpdate(conversationId, contactId,
                status);
          }
        }
      });
    }
  }

  @Override
  public final void onDeleted (final Set<String> rcsGroupChatIds) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatIds ").add(rcsGroupChatIds.size()).flushAsDebug();
    }
    // Only the conversation storage is invalidated; the deleted ids are used just for their count
    // in the log.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
  }

  @Override
  public final void onMessagesDeleted (final String rcsGroupChatId,
      final Set<String> rcsChatMessageIds) {
    if (LogUtil.DEBUG) {
      LogUtil.log("rcsGroupChatId ").add(rcsGroupChatId).add(" msgIds ")
          .add(rcsChatMessageIds.size()).flushAsDebug();
    }
    // Deletion invalidates in a fixed order: the conversation list, then this conversation's
    // message storage, then the deleted ids are passed on as raw RCS values.
    mRcsEventHandler.mConversationManager.mConversationStorageManager.onContentProviderChange();
    final ImGroupConversationId conversationId =
        mRcsEventHandler.mConversationIdManager.asConversationId(rcsGroupChatId);
    mRcsEventHandler.mMessageStorageManager.onContentProviderChange(conversationId);
    mRcsEventHandler.mMessageStorageManager.onMessagesDeleted(rcsChatMessageIds);
  }
}
