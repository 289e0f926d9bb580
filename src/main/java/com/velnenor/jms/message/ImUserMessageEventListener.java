package com.velnenor.jms.message;

/**
 * User message event listener.
 */
public interface ImUserMessageEventListener {

}
