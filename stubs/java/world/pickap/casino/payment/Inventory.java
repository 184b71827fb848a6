/*
 * Stand-in for the store's in-app billing, which can't be had here: the store's details of its
 * items, of which it knows none.
 */
package world.pickap.casino.payment;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
