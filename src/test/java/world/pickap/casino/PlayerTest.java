/*
 * Tests the game screen after roulette is opened: the startup call into the game page, settings,
 * the keep-screen-on flag, audio, link handling, renderer recreation and closing. openRoulette
 * fills the player, view and game fields every test uses. The player is tracked in three
 * collections: mediaPlayersId for sounds started with a mid, mediaPlayersTmp for one-shot sounds,
 * and mediaPlayers for loops without a mid.
 */
package world.pickap.casino;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

public class PlayerTest extends AppTestBase {
    private FragmentPlayer player;
    private FragmentPlayer.JSHandler game;
    private WebView view;

    private void openRoulette() throws Exception {
        // roulette is not installed at launch, so this also waits through its sync.
        launchSynced().opengame("{\"id\":\"roulette\"}");
        player = waitForScreen(FragmentPlayer.class);
        view = activity.findViewById(R.id.nativeWebView);
        game = (FragmentPlayer.JSHandler) shadowOf(view).getJavascriptInterface("casinoapp");
    }

    /* plays the game's sound in a loop under the id "bg" */
    private MediaPlayer playMusic() {
        // Robolectric's media player needs the file registered with a duration (2000 ms here)
        // before the app sets it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFilesDir() + "/roulette/sound.wav"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // loop 1 together with a mid files the player under "bg" in mediaPlayersId.
        game.playAudio("{\"url\":\"sound.wav\",\"start\":0,\"end\":2000,\"loop\":1,\"mid\":\"bg\"}");
        return player.mediaPlayersId.get("bg");
    }

    @Test
    public void gamePageIsStartedUpOnceLoaded() throws Exception {
        openRoulette();
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("files/roulette/index.html"));
        game.loaded("{}");
        // The startup call is posted rather than run at once, so the test waits for it.
        waitUntil(() -> shadowOf(view).getLastEvaluatedJavascript() != null);
        // The startup call passes the stored username and password; its last argument is 1 on this
        // native path.
        assertEquals("javascript:webviewSetStartup(2,'anna','geheim1',1)", shadowOf(view).getLastEvaluatedJavascript());
        controller.pause();
        assertEquals("javascript:webviewPause()", shadowOf(view).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("javascript:webviewResume()", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void settingsAndScreenOn() throws Exception {
        openRoulette();
        game.storeSetting("{\"sid\":\"level\",\"value\":\"3\"}");
        assertEquals("3", answer(view, () -> game.getSetting("{\"cid\":\"c\",\"sid\":\"level\"}")));
        // An unknown setting is answered with the string "NULL", not an empty answer.
        assertEquals("NULL", answer(view, () -> game.getSetting("{\"cid\":\"c\",\"sid\":\"nie\"}")));
        assertEquals("1", answer(view, () -> game.networkstatus("{\"cid\":\"c\"}")));
        game.setScreenOn("{\"on\":0}");
        // Only the FLAG_KEEP_SCREEN_ON bit is tested; other window flags are masked out.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        game.setScreenOn("{\"on\":1}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void audioPlaysPausesAndStopsWithTheScreen() throws Exception {
        openRoulette();
        MediaPlayer music = playMusic();
        assertTrue(music.isLooping());
        // aktion 1 pauses and aktion 2 starts the player named by mid.
        game.controlAudio("{\"mid\":\"bg\",\"aktion\":1}");
        assertEquals(PAUSED, shadowOf(music).getState());
        game.controlAudio("{\"mid\":\"bg\",\"aktion\":2}");
        assertEquals(STARTED, shadowOf(music).getState());

        // Without loop and mid the sound goes to mediaPlayersTmp; once its 500 ms run out it is
        // released and removed.
        game.playAudio("{\"url\":\"sound.wav\",\"start\":0,\"end\":500,\"loop\":0}");
        MediaPlayer effect = player.mediaPlayersTmp.get(0);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(END, shadowOf(effect).getState());
        assertTrue(player.mediaPlayersTmp.isEmpty());

        // A loop without a mid goes to mediaPlayers instead.
        game.playAudio("{\"url\":\"sound.wav\",\"start\":0,\"end\":500,\"loop\":1}");
        MediaPlayer loop = player.mediaPlayers.get(0);
        // Pausing the screen pauses every player, and resuming restarts those it paused.
        controller.pause();
        assertEquals(PAUSED, shadowOf(loop).getState());
        assertEquals(PAUSED, shadowOf(music).getState());
        controller.resume();
        assertEquals(STARTED, shadowOf(loop).getState());
        assertEquals(STARTED, shadowOf(music).getState());
        game.controlAudio("{\"mid\":\"bg\",\"aktion\":1}"); // paused by the game: the screen's resume leaves it
        controller.pause();
        controller.resume();
        assertEquals(PAUSED, shadowOf(music).getState());

        MediaPlayer again = playMusic(); // started again under its id: the first one is freed
        assertEquals(END, shadowOf(music).getState());
        game.killAllAudio("{\"mid\":\"bg\"}");
        assertEquals(END, shadowOf(again).getState());
        // An empty argument ends every remaining player, emptying mediaPlayers.
        game.killAllAudio("");
        assertEquals(END, shadowOf(loop).getState());
        assertTrue(player.mediaPlayers.isEmpty());
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() throws Exception {
        openRoulette();
        String rules = "file://" + activity.getFilesDir() + "/roulette/rules.html";
        // A link to another site returns true and opens ACTION_VIEW, while the game page stays
        // loaded.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("files/roulette/index.html"));

        // A local file link is loaded in the same view.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, rules);
        assertEquals(rules, shadowOf(view).getLastLoadedUrl());
        controller.pause();
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled()); // with its timers, paused with the screen
    }

    @Test
    public void killedRendererIsRecreatedWithTheGame() throws Exception {
        openRoulette();
        WebView fresh = renderGone(view);
        // The new view reloads the page the killed one showed and keeps the same bridge.
        assertEquals(shadowOf(view).getLastLoadedUrl(), shadowOf(fresh).getLastLoadedUrl());
        assertEquals(game, shadowOf(fresh).getJavascriptInterface("casinoapp"));
    }

    @Test
    public void closeReturnsToTheListAndFreesThePlayer() throws Exception {
        openRoulette();
        MediaPlayer music = playMusic();
        // Closing ends running audio and destroys the game's WebView before returning to the list.
        game.close("{}");
        waitForScreen(FragmentList.class);
        assertEquals(END, shadowOf(music).getState());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
