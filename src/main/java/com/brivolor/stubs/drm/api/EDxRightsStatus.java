/*
 * Rights states a piece of DRM content can be reported in.
 */
package com.brivolor.stubs.drm.api;

public enum EDxRightsStatus {
	DX_RIGHTS_STATUS_NOT_PROTECTED,
	DX_RIGHTS_STATUS_NOT_VALID,
	DX_RIGHTS_STATUS_VALID,
	DX_RIGHTS_STATUS_FORWARD_LOCK,
	DX_RIGHTS_STATUS_UNKNOWN
}
