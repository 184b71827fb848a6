/*
 * Stand-in for the store's in-app billing, which can't be had here: the store's details of an item.
 */
package world.pickap.casino.payment;

public class SkuDetails {
    private String price;

    public String getPrice() {
        return price;
    }
}
