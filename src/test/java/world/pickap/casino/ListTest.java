/*
 * Tests the list screen: the lifecycle calls the page receives, recreation after its renderer is
 * killed, the order of the game list, and opening, installing, deleting and syncing games through
 * the bridge. It also covers the Crosswalk path. Installing or deleting a game goes through the
 * sync screen and back to a new FragmentList, so after syncBy tests take the bridge from the
 * current screen rather than reusing the first one.
 */
package world.pickap.casino;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTestBase {
    @Test
    public void pageIsToldLoadingFinishedPauseAndResume() throws Exception {
        launchSynced();
        WebView page = page();
        // The menu page is loaded from the app's files directory, under main/index.html.
        assertEquals("file://" + new File(activity.getFilesDir(), "main/index.html"), shadowOf(page).getLastLoadedUrl());
        // Robolectric loads no page, so the page-finished callback is invoked by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("javascript:myapp._webviewCallLoadFinished()", shadowOf(page).getLastEvaluatedJavascript());
        controller.pause();
        assertEquals("javascript:myapp._webviewPause()", shadowOf(page).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("javascript:myapp._webviewResume()", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void killedRendererIsRecreatedWithTheMenu() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        WebView dead = page();
        shadowOf(dead).getWebViewClient().onPageFinished(dead, shadowOf(dead).getLastLoadedUrl());
        WebView fresh = renderGone(dead);
        // The new view carries the same bridge object, so state held by the bridge survives the
        // renderer loss.
        assertEquals(list, shadowOf(fresh).getJavascriptInterface("casinoapp"));
        shadowOf(fresh).getWebViewClient().onPageFinished(fresh, shadowOf(fresh).getLastLoadedUrl());
        assertEquals("javascript:myapp._webviewCallLoadFinished()", shadowOf(fresh).getLastEvaluatedJavascript());
    }

    @Test
    public void listgamesPutsInstalledGamesFirst() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        syncBy(() -> list.downloadgame("{\"id\":\"slots\"}"));
        // The bridge captured before the sync belongs to a replaced fragment, so the new one is
        // taken from the screen.
        FragmentList.JSHandler bridge = ((FragmentList) screen()).js;
        JSONArray games = new JSONArray(answer(page(), () -> bridge.listgames("{\"cid\":\"c1\"}")));
        // Installed games come first with a time above 0; roulette, not installed, follows with
        // time 0.
        assertEquals("slots", games.getJSONObject(0).getString("id"));
        assertEquals("Slots", games.getJSONObject(0).getString("title"));
        assertEquals("icons/slots.png", games.getJSONObject(0).getString("icon"));
        assertTrue(games.getJSONObject(0).getLong("time") > 0);
        assertEquals("roulette", games.getJSONObject(1).getString("id"));
        assertEquals(0, games.getJSONObject(1).getLong("time"));
    }

    @Test
    public void opengameSyncsAGameNotOnTheDeviceFirst() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        // roulette is not on the device yet, so opening it passes through the sync screen before
        // the player.
        list.opengame("{\"id\":\"roulette\"}");
        waitForScreen(FragmentSync.class);
        waitForScreen(FragmentPlayer.class);
        assertTrue(new File(activity.getFilesDir(), "roulette/index.html").exists());
        activity.onBackPressed();
        FragmentList again = waitForScreen(FragmentList.class);
        long lists = requests("action", "list");
        again.js.opengame("{\"id\":\"roulette\"}");
        waitForScreen(FragmentPlayer.class);
        assertEquals(lists, requests("action", "list"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, opening an uninstalled game shows the no_network toast
        // instead of syncing.
        shadowOf(cm).setActiveNetworkInfo(null);
        again.js.opengame("{\"id\":\"slots\"}");
        waitUntil(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void delgameRemovesTheGamesFiles() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        syncBy(() -> list.downloadgame("{\"id\":\"roulette\"}"));
        FragmentList.JSHandler bridge = ((FragmentList) screen()).js;
        // Deleting also runs through a sync and returns to a new list screen.
        syncBy(() -> bridge.delgame("{\"id\":\"roulette\"}"));
        assertFalse(new File(activity.getFilesDir(), "roulette/index.html").exists());
        FragmentList.JSHandler after = ((FragmentList) screen()).js;
        JSONArray games = new JSONArray(answer(page(), () -> after.listgames("{\"cid\":\"c1\"}")));
        // With nothing installed, the first entry's time is back to 0.
        assertEquals(0, games.getJSONObject(0).getLong("time"));
    }

    @Test
    public void dosyncAsksTheServerToCheck() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        syncBy(() -> list.dosync("{}"));
        // Exactly one request carried check=1, so dosync sends the check flag once.
        assertEquals(1, requests("check", "1"));
    }

    @Test
    public void crosswalkPathRunsListAndPlayer() throws Exception {
        ShadowBuild.setManufacturer("Ulefone");
        FragmentList.JSHandler list = launchSynced();
        WebView xwalk = page();
        assertTrue(xwalk instanceof org.xwalk.core.XWalkView);
        assertEquals(list, shadowOf(xwalk).getJavascriptInterface("casinoapp"));
        shadowOf(xwalk).getWebViewClient().onPageFinished(xwalk, shadowOf(xwalk).getLastLoadedUrl());
        assertEquals("javascript:myapp._webviewCallLoadFinished()", shadowOf(xwalk).getLastEvaluatedJavascript());
        // An external URL is not loaded in the view: the client returns true and hands it to a
        // browser activity.
        assertTrue(shadowOf(xwalk).getWebViewClient().shouldOverrideUrlLoading(xwalk, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        syncBy(() -> list.downloadgame("{\"id\":\"slots\"}"));
        ((FragmentList) screen()).js.opengame("{\"id\":\"slots\"}");
        waitForScreen(FragmentPlayer.class);
        WebView game = activity.findViewById(R.id.xwalkWebView);
        assertTrue(shadowOf(game).getLastLoadedUrl().endsWith("files/slots/index.html"));
        shadowOf(game).getWebViewClient().onPageFinished(game, shadowOf(game).getLastLoadedUrl());
        // The last startup argument is 2 here, where the native path in PlayerTest gets 1.
        assertEquals("javascript:webviewSetStartup(2,'anna','geheim1',2)", shadowOf(game).getLastEvaluatedJavascript());
    }
}
