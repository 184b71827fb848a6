/*
 * Base for every app test. Before each test it copies the server content into a temporary
 * directory, starts GameServer on a free port, points FragmentSync.baseUrl at it, adds anna's
 * account and brings up Firebase. After each test it stops the server and resets the process-wide
 * Firebase and purchase state. Helpers launch MainActivity and poll the main looper through
 * waitUntil until a screen or condition appears. Others read bridge answers from the WebView
 * shadow and inspect the requests the server received.
 */
package world.pickap.casino;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import casinoserver.GameServer;
import world.pickap.casino.payment.IabHelper;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/* Runs the app under Robolectric against the game server's stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Created fresh for each test, so accounts, outbox and received requests never carry over.
     */
    protected GameServer server;
    protected File content;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Resolved against the working directory the tests run from.
        Path from = new File("stubs/server/content").toPath();
        content = Files.createTempDirectory("content").toFile();
        // Files.walk yields each directory before its contents, so Files.copy creates a directory
        // (without its contents) before any file inside it is copied. The root maps to the
        // temporary directory itself, which already exists; without REPLACE_EXISTING that first
        // copy would throw FileAlreadyExistsException.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, content.toPath().resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new GameServer(content);
        FragmentSync.baseUrl = "http://127.0.0.1:" + server.start(0) + "/";
        server.addAccount("anna", "geheim1", "anna@example.com");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "world.pickap.casino.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
        // Static switch: without this reset, a test that lets purchases succeed would leak into
        // the next one.
        IabHelper.setPurchasesSucceedForTest(false);
    }

    protected static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; tests read and write the preferences file named "game".
        return RuntimeEnvironment.getApplication().getSharedPreferences("game", 0);
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first screen is
        // already attached on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /* starts with anna's account stored, and waits for the sync to reach the game list */
    protected FragmentList.JSHandler launchSynced() throws Exception {
        // commit() writes synchronously, so the app finds the account as soon as it starts.
        prefs().edit().putString("username", "anna").putString("password", "geheim1").commit();
        launch();
        waitForScreen(FragmentList.class);
        // The list bridge is the object the app registered under the page-side name "casinoapp".
        return (FragmentList.JSHandler) shadowOf(page()).getJavascriptInterface("casinoapp");
    }

    protected void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 20 s deadline. Each round idles the main looper so work posted from background threads
        // runs, then sleeps 20 ms to let the server threads progress. The condition is checked
        // before the deadline, so at least one try always happens.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    protected Fragment screen() {
        // The current screen is whichever fragment occupies the activity_main container.
        return activity.getFragmentManager().findFragmentById(R.id.activity_main);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    /* a bridge call that starts a sync: waits for the sync and the game list after it */
    protected void syncBy(Runnable call) throws InterruptedException {
        call.run();
        waitForScreen(FragmentSync.class);
        waitForScreen(FragmentList.class);
    }

    protected WebView page() {
        WebView page = activity.findViewById(R.id.nativeWebViewStart);
        // The app shows either the platform WebView or the Crosswalk view, so the lookup falls
        // back to the other id.
        return page != null ? page : activity.findViewById(R.id.xwalkWebView);
    }

    /* what the app hands the page's callback for a bridge call, unescaped */
    protected String answer(WebView page, Runnable call) throws InterruptedException {
        String before = shadowOf(page).getLastEvaluatedJavascript();
        call.run();
        // each call the app makes is a new string
        waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript() != before);
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Takes the text between the first "','" and the last "')", then undoes the \' and \\
        // escapes. For example, a call ending in ('c1','it\'s') gives "it's".
        return js.substring(js.indexOf("','") + 3, js.lastIndexOf("')")).replace("\\'", "'").replace("\\\\", "\\");
    }

    /* the system ends a page's renderer to reclaim memory, as it does with apps in the background;
       gives the WebView that took the destroyed one's place */
    protected WebView renderGone(WebView view) {
        // Reported as a kill, not a crash: didCrash is false.
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return false;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // The replacement is found under the same view id, so it must have been inserted where the
        // old one was.
        WebView fresh = activity.findViewById(view.getId());
        assertNotSame(view, fresh);
        assertTrue(shadowOf(view).wasDestroyCalled());
        return fresh;
    }

    protected long requests(String key, String value) {
        // Server threads append to this list while the test reads it, hence the lock.
        synchronized (server.received) {
            return server.received.stream().filter(p -> value.equals(p.get(key))).count();
        }
    }

    protected Map<String, String> lastRequest() {
        // Not locked; callers use it only after an answer has come back, when the request is
        // complete.
        return server.received.get(server.received.size() - 1);
    }
}
