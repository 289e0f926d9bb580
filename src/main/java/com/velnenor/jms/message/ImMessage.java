package com.velnenor.jms.message;

/**
 * This interface represents a IM message.
 *
 * @see ImUserMessage
 */
public interface ImMessage {

}
