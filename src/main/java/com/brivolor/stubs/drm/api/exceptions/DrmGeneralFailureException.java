/*
 * Checked exception for a general DRM failure, carrying no data.
 */
package com.brivolor.stubs.drm.api.exceptions;

public class DrmGeneralFailureException extends Exception {
	private static final long serialVersionUID = 1L;
}
