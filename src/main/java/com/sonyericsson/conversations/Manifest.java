package com.sonyericsson.conversations;

/**
 * A sub class to get the permissions
 */
public final class Manifest {
    /**
     * Permissions declared by this application
     */
    public static final class permission {
    }
}
