/*
 * Runs the app's sync against the game server and counts, through requests, what the app asked the
 * server for. At first the app fetches the menu and the icons, but a game only when the page asks
 * for it. On later syncs it fetches only the game archives whose content changed. The remaining
 * tests cover a game the server stops listing, and a launch with wrong credentials or without a
 * network.
 */
package world.pickap.casino;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {
    @Test
    public void syncGetsMenuIconsAndTheGamesAskedFor() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        File files = activity.getFilesDir();
        assertTrue(new File(files, "main/style.css").exists());
        assertTrue(new File(files, "main/icons/slots.png").exists());
        // The first sync brings no game's files, only the menu and its icons.
        assertFalse(new File(files, "roulette/index.html").exists());

        // Called as the page would call it, with a JSON object naming the game id.
        list.downloadgame("{\"id\":\"roulette\"}");
        FragmentSync sync = waitForScreen(FragmentSync.class);
        waitForScreen(FragmentList.class);
        assertTrue(new File(files, "roulette/index.html").exists());
        assertTrue(new File(files, "roulette/sound.wav").exists());
        // Only the requested game is downloaded; slots, which is also listed, stays absent.
        assertFalse(new File(files, "slots/index.html").exists());
        // A maximum above 1 and a nonzero position show that the download counted through several
        // steps.
        assertTrue(sync.progress.getMax() > 1 && sync.progress.getProgress() > 0);

        // With the content unchanged, this sync requests nothing new, so the js archive is still
        // counted once.
        syncBy(() -> list.dosync("{}"));
        assertEquals(1, requests("file", "roulette-js.zip"));
        // Changing a file in the server's js folder changes its zip and so the hash that list
        // reports; the media zip stays the same.
        Files.writeString(new File(content, "roulette/js/game.js").toPath(), "// neu");
        syncBy(() -> list.dosync("{}"));
        assertEquals(2, requests("file", "roulette-js.zip"));
        // The js archive count goes from 1 to 2, while the media archive, whose hash did not
        // change, is still at 1.
        assertEquals(1, requests("file", "roulette-media.zip"));
        // The file lands at the game folder's top level, not under js/, because the server zips
        // the js folder's files without their folder name.
        assertEquals("// neu", Files.readString(new File(files, "roulette/game.js").toPath()));
    }

    @Test
    public void gameTheServerDropsIsDeleted() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        syncBy(() -> list.downloadgame("{\"id\":\"roulette\"}"));
        // Without game.properties the server no longer counts the folder as a game, so the next
        // list names roulette in forcedel.
        assertTrue(new File(content, "roulette/game.properties").delete());
        syncBy(() -> list.dosync("{}"));
        assertFalse(new File(activity.getFilesDir(), "roulette/index.html").exists());
        // The stored game ids shrink to the one game still listed.
        assertEquals(Set.of("slots"), prefs().getStringSet("gameIds", null));
    }

    @Test
    public void invalidAccountShowsLogin() throws Exception {
        prefs().edit().putString("username", "anna").putString("password", "falsch1").commit();
        launch();
        waitForScreen(FragmentLogin.class);
        assertEquals("Ungültige Benutzerdaten!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkToastsAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putString("username", "anna").putString("password", "geheim1").commit();
        launch();
        waitUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The app must close without sending a single request.
        assertTrue(server.received.isEmpty());
    }
}
