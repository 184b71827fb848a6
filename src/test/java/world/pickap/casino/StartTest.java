/*
 * Checks what MainActivity does right after launch. With no stored account it shows the login
 * screen. With credentials in the preferences it shows the sync screen, which leads to the game
 * list after exactly one list request and leaves the menu unpacked. Notification extras in the
 * launch intent become an alert dialog, and the register screen's privacy link starts a browser
 * intent.
 */
package world.pickap.casino;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void freshStartShowsLogin() throws Exception {
        launch();
        waitForScreen(FragmentLogin.class);
        assertTrue(activity.mHelper != null);
    }

    @Test
    public void storedAccountShowsSyncWhichSyncs() throws Exception {
        // commit writes synchronously, so both values are stored before launch reads them.
        prefs().edit().putString("username", "anna").putString("password", "geheim1").commit();
        launch();
        // Checked at once after launch, before waitForScreen gives the sync time to finish and
        // replace this screen.
        assertTrue(screen() instanceof FragmentSync);
        waitForScreen(FragmentList.class);
        assertEquals(1, requests("action", "list"));
        // The menu's page must exist under files/main once the sync has unpacked it.
        assertTrue(new File(activity.getFilesDir(), "main/index.html").exists());
    }

    @Test
    public void notificationExtrasShowInDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", "Neue Spiele").putExtra("notificationTitle", "Hallo");
        launch(intent);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hallo", shadowOf(dialog).getTitle().toString());
        assertEquals("Neue Spiele", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void privacyButtonOpensBrowser() throws Exception {
        launch();
        activity.findViewById(R.id.buttonRegister).performClick();
        waitForScreen(FragmentRegister.class);
        activity.findViewById(R.id.goToPrivacy).performClick();
        // Robolectric only records the started intent, so no browser runs and the intent can be
        // checked directly.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.privacy_url)), browser.getData());
    }
}
