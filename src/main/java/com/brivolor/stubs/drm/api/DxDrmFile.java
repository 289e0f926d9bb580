/*
 * DRM file API whose close does nothing, getFlags returns 0 and getTextAttribute returns null.
 */
package com.brivolor.stubs.drm.api;

public class DxDrmFile {
	public void close() {
	}
	public long getFlags(long dxFlagIsForwardable) {
		return 0;
	}
	public String getTextAttribute(String mimetype) {
		return null;
	}
}
