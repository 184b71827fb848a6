/*
 * main hands its arguments to the single JUnit test through the start.account system property,
 * since JUnitCore.runClasses takes no arguments for the test. The test reads them back and splits
 * them on whitespace, and it logs in only when there are exactly two words. The game server
 * listens on the port of the base_url resource, so the app's requests reach it without change. A
 * polling loop then drives the main looper until the game list shows or 20 seconds pass.
 */
package world.pickap.casino;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import casinoserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/*
 * The app's start here: the game server's stand-in with the shipped content, then MainActivity
 * under Robolectric, its host. Given a user name and password, it types them into the login
 * screen and presses its button. It prints the app's log and each screen that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // With no arguments the property is empty, and "".split gives one empty element, so run
        // skips the login; "anna geheim1" splits into exactly two parts.
        System.setProperty("start.account", String.join(" ", args).trim());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        GameServer server = new GameServer(new File("stubs/server/content"));
        // URL.getPort gives -1 when base_url names no port, and the server would then fail to bind
        // with an out-of-range port.
        server.start(new URL(context.getString(R.string.base_url)).getPort());
        String[] account = System.getProperty("start.account", "").split("\\s+");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "world.pickap.casino.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The name returned here lets each later call print a screen only when it changes.
        String shown = show(activity, null);
        if (account.length == 2) {
            server.addAccount(account[0], account[1], account[0] + "@example.com");
            ((EditText) activity.findViewById(R.id.username)).setText(account[0]);
            ((EditText) activity.findViewById(R.id.password)).setText(account[1]);
            activity.findViewById(R.id.button).performClick();
            // The deadline is fixed once, 20000 ms ahead; each pass sleeps 50 ms, and the loop
            // ends early once FragmentList is the shown screen.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !"FragmentList".equals(shown); Thread.sleep(50)) {
                // Runs whatever the app posted to the main thread, such as the results of its
                // background sync.
                shadowOf(Looper.getMainLooper()).idle();
                shown = show(activity, shown);
            }
            WebView page = activity.findViewById(R.id.nativeWebViewStart);
            if (page != null) {
                // The finished load is reported by hand so that the view's client reacts as if the
                // page had loaded, then the looper runs what that posted.
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                shadowOf(Looper.getMainLooper()).idle();
                // The last evaluated script shows what the app sent to the page after the load.
                System.out.println("page " + shadowOf(page).getLastLoadedUrl() + " told: " + shadowOf(page).getLastEvaluatedJavascript());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    private static String show(MainActivity activity, String shown) {
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.activity_main);
        // "none" when nothing fills the activity_main container.
        String name = screen == null ? "none" : screen.getClass().getSimpleName();
        if (!name.equals(shown)) System.out.println("screen: " + name);
        return name;
    }
}
