/*
 * Tests the payments bridge of the list screen. IabHelper's static switch decides whether a store
 * purchase succeeds; the base class resets it to false after each test. A successful purchase is
 * credited on the server and its new balance is answered to the page; a failed one only shows a
 * toast.
 */
package world.pickap.casino;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import world.pickap.casino.payment.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppTestBase {
    @Test
    public void listpaymentsWithoutStorePricesGivesTheServersList() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        JSONArray items = new JSONArray(answer(page(), () -> list.listpayments("{\"cid\":\"c\"}")));
        assertEquals("punkte_100", items.getJSONObject(0).getString("id"));
        assertEquals(100, items.getJSONObject(0).getInt("punkte"));
        // Without store prices, items keep the server's fields and gain no "preis".
        assertFalse(items.getJSONObject(0).has("preis"));
    }

    @Test
    public void unpaidPurchaseTellsTheUserAndNotThePage() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        // Captured to prove that the failed purchase evaluates no callback in the page.
        String before = shadowOf(page()).getLastEvaluatedJavascript();
        list.buyItem("{\"cid\":\"c\",\"item\":\"punkte_100\"}");
        waitUntil(() -> activity.getString(R.string.buyaction_unkownerror).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, shadowOf(page()).getLastEvaluatedJavascript());
        // Nothing is booked: no appstorepay request, and the balance stays at 100.
        assertEquals(0, requests("action", "appstorepay"));
        assertEquals(100, server.account("anna").guthaben);
    }

    @Test
    public void paidPurchaseIsCreditedAndTheBalanceGoesToThePage() throws Exception {
        // Set before launch so the purchase helper sees it from the start.
        IabHelper.setPurchasesSucceedForTest(true);
        FragmentList.JSHandler list = launchSynced();
        // Worked: 100 + 100 bought = 200, answered to the page as a string and matched by the
        // server account.
        assertEquals("200", answer(page(), () -> list.buyItem("{\"cid\":\"c\",\"item\":\"punkte_100\"}")));
        assertEquals(200, server.account("anna").guthaben);
    }
}
