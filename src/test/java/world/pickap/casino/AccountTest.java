/*
 * Tests the list screen's JavaScript bridge for account actions, with each test starting from a
 * synced launch that holds anna's stored account. Bridge methods are called through ask, which
 * looks one up by name, invokes it on the bridge, and returns the unescaped answer the app hands
 * to the page's callback. Each test then checks that answer against the shared preferences and
 * against what the game server recorded or changed. The list field must be set by launchSynced
 * before ask is used, because ask invokes on it.
 */
package world.pickap.casino;

import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import casinoserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
    /**
     * Bridge object taken from the freshly launched page; reassigned in every test, so no state
     * carries over between tests.
     */
    private FragmentList.JSHandler list;

    /**
     * Blocks, driving the main looper, until the page's last evaluated script changes, then
     * returns that call's answer.
     */
    private String ask(String method, String params) throws Exception {
        return answer(page(), () -> {
            try {
                // Every bridge method called here takes a single JSON string, so one lookup
                // signature covers all of them. A misspelt method name surfaces as
                // NoSuchMethodException, wrapped below.
                FragmentList.JSHandler.class.getMethod(method, String.class).invoke(list, params);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so reflection failures are wrapped to
                // fail the test instead of being swallowed.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void userInfoMergesServerStatusWithStoredAccount() throws Exception {
        list = launchSynced();
        // The expected balances of 100 and 10 and the "active" status are those of a new server
        // account, as created by addAccount in the base class.
        JSONObject info = new JSONObject(ask("getuserinfo", "{\"cid\":\"c\"}"));
        assertEquals("anna", info.getString("username"));
        assertEquals("anna@example.com", info.getString("email"));
        assertEquals(100, info.getInt("guthaben"));
        assertEquals(10, info.getInt("guthabengutschein"));
        assertEquals("active", info.getString("userstatus"));
        JSONObject pass = new JSONObject(ask("getpass", "{\"cid\":\"c\"}"));
        assertEquals("geheim1", pass.getString("pass"));
        // The page receives the server base URL the base class pointed the app at, so it can build
        // its own requests.
        assertEquals(FragmentSync.baseUrl, pass.getString("url"));
        // "1" because Robolectric reports an active network unless a test removes it.
        assertEquals("1", ask("networkstatus", "{\"cid\":\"c\"}"));
    }

    @Test
    public void changeMailAndPasswordNeedTheOldPassword() throws Exception {
        list = launchSynced();
        assertEquals("-99", ask("changeMail", "{\"cid\":\"c\",\"mail\":\"a@example.com\",\"pass\":\"falsch\"}"));
        assertEquals("-99", ask("changePass", "{\"cid\":\"c\",\"pass\":\"neu123\",\"oldpass\":\"falsch\"}"));
        assertEquals(0, requests("action", "changemail") + requests("action", "changepass"));

        // With the right password the answer is "0", and the new values land in both the
        // preferences and the server account.
        assertEquals("0", ask("changeMail", "{\"cid\":\"c\",\"mail\":\"a@example.com\",\"pass\":\"geheim1\"}"));
        assertEquals("a@example.com", prefs().getString("email", null));
        assertEquals("0", ask("changePass", "{\"cid\":\"c\",\"pass\":\"neu123\",\"oldpass\":\"geheim1\"}"));
        assertEquals("neu123", prefs().getString("password", null));
        assertEquals("neu123", server.account("anna").pass);
        assertEquals("a@example.com", server.account("anna").email);
    }

    @Test
    public void logoffAsksThenDeletesGamesAndShowsLogin() throws Exception {
        list = launchSynced();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        list.logoffuser("{}");
        // logoffuser only opens a confirmation dialog; nothing is sent until its positive button
        // is clicked.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(FragmentLogin.class);
        assertEquals(1, requests("action", "logoff"));
        assertNull(ShadowToast.getLatestToast());
        assertNull(server.account("anna").token);
        // The stored password is emptied to "" rather than removed.
        assertEquals("", prefs().getString("password", null));
        assertTrue(prefs().getStringSet("gameIds", null).isEmpty());
    }

    @Test
    public void closeAndOpennativ() throws Exception {
        list = launchSynced();
        list.opennativ("{\"url\":\"https://example.com/hilfe\"}");
        assertEquals("https://example.com/hilfe", shadowOf(activity).getNextStartedActivity().getDataString());
        // The special value "app" opens the store page for the app's own package instead of a URL.
        list.opennativ("{\"url\":\"app\"}");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=world.pickap.casino", store.getDataString());
        list.close("{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pointsAndVouchersGoToAnotherPlayer() throws Exception {
        // Second account to receive points and vouchers; it starts with the same 100 as anna.
        GameServer.Account bert = server.addAccount("bert", "geheim2", "bert@example.com");
        list = launchSynced();
        // With art 1 the lookup answers the recipient's userid and the amounts offered,
        // [10,50,100]; with art 2 it answers a single punkte value of 100.
        JSONObject found = new JSONObject(ask("punkteSenden1", "{\"cid\":\"c\",\"username\":\"bert\",\"art\":1}"));
        assertEquals(bert.userid, found.getInt("userid"));
        assertEquals("[10,50,100]", found.getJSONArray("punkte").toString());
        assertEquals(100, new JSONObject(ask("punkteSenden1", "{\"cid\":\"c\",\"username\":\"bert\",\"art\":2}")).getInt("punkte"));

        // Step 2 only opens a transaction. The server mails a code that step 3 must echo back with
        // the same transaktionsid.
        int tid = new JSONObject(ask("punkteSenden2", "{\"cid\":\"c\",\"userid\":" + bert.userid + ",\"punkte\":30,\"art\":1}")).getInt("transaktionsid");
        String mail = server.outbox.get(server.outbox.size() - 1);
        // The code is the last space-separated word of the newest mail in the server outbox.
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        JSONObject done = new JSONObject(ask("punkteSenden3", "{\"cid\":\"c\",\"transaktionsid\":" + tid + ",\"code\":\"" + code + "\",\"art\":1}"));
        assertEquals(tid, done.getInt("transaktionsid"));
        // Worked: anna 100 − 30 = 70, bert 100 + 30 = 130.
        assertEquals(70, done.getInt("guthaben"));
        assertEquals(130, bert.guthaben);
        JSONArray booked = new JSONArray(ask("listtransaktionen", "{\"cid\":\"c\",\"limit\":5}"));
        // The newest booking comes first and is signed from the sender's side.
        assertEquals(-30, booked.getJSONObject(0).getInt("punkte"));

        // anna's first voucher is sent; afterwards her list is empty and bert holds 2, the one he
        // started with plus hers.
        int gutid = new JSONArray(ask("listGutscheine", "{\"cid\":\"c\"}")).getJSONObject(0).getInt("id");
        assertTrue(new JSONObject(ask("gutscheinSenden2", "{\"cid\":\"c\",\"userid\":" + bert.userid + ",\"gutid\":" + gutid + "}")).getInt("transaktionsid") > 0);
        assertEquals("[]", ask("listGutscheine", "{\"cid\":\"c\"}"));
        assertEquals(2, bert.vouchers.size());

        assertEquals("locked", new JSONObject(ask("dopanik", "{\"cid\":\"c\"}")).getString("userstatus"));
        // keys and values are parallel arrays, sent as extra request parameters, so "x" = "1"
        // shows up in the server's last request.
        JSONObject generic = new JSONObject(ask("getGenericRequest", "{\"cid\":\"c\",\"action\":\"status\",\"keys\":[\"x\"],\"values\":[\"1\"]}"));
        assertEquals(70, generic.getJSONObject("status").getInt("guthaben"));
        assertEquals("1", lastRequest().get("x"));
    }
}
