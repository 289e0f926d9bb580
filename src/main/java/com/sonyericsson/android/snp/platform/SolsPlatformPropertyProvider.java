package com.sonyericsson.android.snp.platform;

/**
 * Keys of the SNP platform property provider.
 */
public interface SolsPlatformPropertyProvider {
    /**
     * The URI of the platform property provider.
     */
    String PROPERTY_PROVIDER_URI = "com.sonyericsson.android.snp.platform."
            + "provider.SolsPropertyProvider";

    /**
     * Company id of the vendor of an extension.
     */
    String COMPANY_ID = "company_id";

    /**
     * Product id of an extension.
     */
    String PRODUCT_ID = "product_id";
}
