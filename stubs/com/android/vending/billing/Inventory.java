package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the in-app billing helper's inventory: in-process replacement used by this app's build and tests. */
public class Inventory {
    private final Set<String> owned;

    /**
     * Only SKUs are kept; no purchase records or prices.
     */
    public Inventory(Set<String> owned) {
        this.owned = new HashSet<String>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    public String toString() {
        return "Inventory" + owned;
    }
}
