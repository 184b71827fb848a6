/*
 * Stand-in for the store's in-app billing, which can't be had here: the store's details of an
 * item; the stand-in store gives none, so no price is known.
 */
package world.pickap.casino.payment;

public class SkuDetails {
    public String getPrice() {
        return null;
    }
}
