package com.velnenor.jms.message;

/**
 * This interface represents a IM group chat event message, which isn't a standard text message.
 */
public interface ImGroupChatEventMessage extends ImMessage {

}
