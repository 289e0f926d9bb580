package com.sonyericsson.android.snp.platform;

/**
 * Custom permission used by SNP platform extensions.
 */
public interface SolsPlatformPermission {

    /**
     * Provide permission for accessing the SNP platform.
     */
    String PERMISSION = "com.sonyericsson.android.permission.SOLS_PLATFORM_ACCESS";
}
