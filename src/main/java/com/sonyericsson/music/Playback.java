package com.sonyericsson.music;

/**
 * Constant definitions for the music playback service.
 */
public interface Playback {
    /**
     * The intent action used to bind to the playback service.
     */
    String SERVICE = "com.sonyericsson.music.SERVICE";

    /**
     * The permission required by playback service clients to connect to and
     * use the service.
     */
    String PERMISSION = "com.sonyericsson.music.permission.MUSICSERVICE";
}
