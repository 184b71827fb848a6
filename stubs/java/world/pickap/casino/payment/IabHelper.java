/*
 * Stand-in for the store's in-app billing, which can't be had here. It answers unpaid: setup
 * succeeds, the store knows no prices, and a purchase fails, unless a test's own call to
 * setPurchasesSucceedForTest lets purchases succeed; a purchase is then consumed.
 */
package world.pickap.casino.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
    private static boolean purchasesSucceed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void setPurchasesSucceedForTest(boolean succeed) {
        purchasesSucceed = succeed;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // The listener runs at once inside this call, and no store activity is started.
        if (purchasesSucceed)
            listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(sku));
        else
            listener.onIabPurchaseFinished(new IabResult(false, "Item not paid"), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume of sku " + purchase.getSku()));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, while the store's helper returns true for its own purchase request code.
        return false;
    }

    public void dispose() {
    }
}
