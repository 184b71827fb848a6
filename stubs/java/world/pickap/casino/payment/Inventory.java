/*
 * Stand-in for the store's in-app billing, which can't be had here: the store's details of its
 * items, of which it knows none.
 */
package world.pickap.casino.payment;

public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
