/* Stand-in for Google Play Billing (not served): a product of the catalogue. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Play's constructor parses JSON instead.
     */
    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + "}";
    }
}
