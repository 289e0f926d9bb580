package com.velnenor.jms.message;

/**
 * File icon listener.
 */
public interface ImFileIconListener {

}
