/*
 * Stand-in for the store's in-app billing, which can't be had here: a purchase of one item.
 */
package world.pickap.casino.payment;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
