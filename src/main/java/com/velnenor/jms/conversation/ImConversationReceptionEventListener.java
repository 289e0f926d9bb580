package com.velnenor.jms.conversation;

import com.velnenor.jms.ImConversationId;
import com.velnenor.jms.ImGroupConversationId;
import com.velnenor.jms.message.ImFileMessage;
import com.velnenor.jms.message.ImGeolocMessage;
import com.velnenor.jms.message.ImTextMessage;

/**
 * Internal interface for conversation events which are only called when an incoming conversation message is received
 */
public interface ImConversationReceptionEventListener extends ImConversationEventListener {

  /**
   * Called when an incoming One to One Message is received
   *
   * @param imOne2OneContactId The conversation Id
   * @param imMessage The incoming IM Message
   */
  void onTextMessageReceived (ImConversationId imOne2OneContactId, ImTextMessage imMessage);

  /**
   * Called when an incoming One to One geoloc Message is received
   *
   * @param imOne2OneContactId The conversation Id
   * @param imMessage The incoming IM Location Message
   */
  void onGeolocMessageReceived (ImConversationId imOne2OneContactId, ImGeolocMessage imMessage);

  /**
   * Called when an incoming One to One file upload is starting
   *
   * @param imOne2OneContactId The conversation Id
   * @param invitationStatus   Status for the invite
   * @param imMessage          The incoming IM File Message
   */
  void onFileMessageInvitationReceived (ImConversationId imOne2OneContactId,
      ImInvitationStatus invitationStatus, ImFileMessage imMessage);

  /**
   * Possible values for invitation status
   *
   */
  enum ImInvitationStatus {
    /**
     * Returned to listeners of onFileMessageInvitationReceived and
     * onGroupConversationInvitationReceived; only PENDING_LOCAL_RESPONSE leaves the decision open,
     * the other values report an outcome that was already applied.
     */
    PENDING_LOCAL_RESPONSE,
    AUTO_ACCEPTED,
    /**
     * Every AUTO_REJECTED_ value names why the invite was refused without a local answer, so a
     * listener can tell a size limit, a storage shortage, spam or a timeout apart.
     */
    AUTO_REJECTED_TOO_MANY_SESSIONS_ALLOCATED,
    AUTO_REJECTED_FILE_EXCEEDS_MAX_SIZE,
    AUTO_REJECTED_BY_SECONDARY_DEVICE,
    AUTO_REJECTED_BY_REMOTE,
    AUTO_REJECTED_NOT_ENOUGH_SPACE_TO_DOWNLOAD_FILE,
    AUTO_REJECTED_SPAM,
    AUTO_REJECTED_MEDIA_FAILED,
    AUTO_REJECTED_UNKNOWN_REASON,
    AUTO_REJECTED_BY_USER,
    AUTO_REJECTED_BY_TIMEOUT,
    AUTO_REJECTED_BY_SYSTEM,
  }

  /**
   * Called when an incoming One to Many message has come and its invite has been received
   *  @param imGroupConversationId      The conversation Id
   * @param invitationStatus           Status for the invite
   * @param imMessage                  The SystemMessage with info about the originator
   */
  void onGroupConversationInvitationReceived (
      ImGroupConversationId imGroupConversationId,
      ImInvitationStatus invitationStatus, ImTextMessage imMessage);
}
