package com.android.vending.billing;

/** Stand-in for the in-app billing helper's purchase record: in-process replacement used by this app's build and tests. */
public class Purchase {
    private final String sku;

    /**
     * Holds the SKU only.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
