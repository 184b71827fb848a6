/*
 * Drives the login and register screens by typing into their fields and clicking their buttons. It
 * checks the toasts shown, the screens reached, the stored preferences and the server accounts.
 * Input that fails the local checks must be refused before any request is sent, which the tests
 * prove by finding server.received empty.
 */
package world.pickap.casino;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void signIn(String user, String pass) {
        type(R.id.username, user);
        type(R.id.password, pass);
        activity.findViewById(R.id.button).performClick();
    }

    private void waitForToast(int text) throws InterruptedException {
        // Toasts are matched by their resource text, so a wording change in the resources does not
        // break the test.
        waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInSyncsToList() throws Exception {
        launch();
        signIn("anna", "geheim1");
        waitForScreen(FragmentSync.class);
        waitForScreen(FragmentList.class);
        assertEquals("anna@example.com", prefs().getString("email", null));
        assertEquals(server.account("anna").userid, prefs().getInt("userid", 0));
    }

    @Test
    public void signInRefusesShortInputAndWrongPassword() throws Exception {
        launch();
        signIn("anna", "gei");
        waitForToast(R.string.toast_login_enter_userdata);
        assertTrue(server.received.isEmpty());

        // A wrong password does reach the server; its refusal leaves the user on the login screen.
        signIn("anna", "falsch");
        waitForToast(R.string.dialog_server_errorwrongpassoruser);
        assertTrue(screen() instanceof FragmentLogin);
    }

    private void requestPassword(String mail) {
        activity.findViewById(R.id.buttonPass).performClick();
        // The button only posts the dialog, so the looper must run before the dialog exists.
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(mail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordRequestByMail() throws Exception {
        launch();
        requestPassword("anna@example.com");
        waitForToast(R.string.login_dialogrequestpass_success);
        // The server's outbox records the mail to the account's address, including its password.
        assertEquals("anna@example.com: Dein Passwort: geheim1", server.outbox.get(0));

        requestPassword("niemand@example.com");
        // An unknown address gives the error toast instead of the success one.
        waitForToast(R.string.login_dialogrequestpass_error);
    }

    private void register(String mail, String user, String pass, String pass2) {
        type(R.id.editMail, mail);
        type(R.id.username, user);
        type(R.id.password, pass);
        type(R.id.password2, pass2);
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void registerChecksThenStoresAndSyncs() throws Exception {
        launch();
        activity.findViewById(R.id.buttonRegister).performClick();
        waitForScreen(FragmentRegister.class);
        // Back from registration returns to login; the screen is then reopened for the checks
        // below.
        activity.onBackPressed();
        waitForScreen(FragmentLogin.class);
        activity.findViewById(R.id.buttonRegister).performClick();
        waitForScreen(FragmentRegister.class);

        // "bert" (4 characters) is refused as too short, while "bertb" (5) is accepted later;
        // "geheim12" (8 characters) passes.
        register("bert@example.com", "bert", "geheim12", "geheim12");
        waitForToast(R.string.register_eingabezukurz);
        register("bert@example.com", "bertb", "geheim12", "geheim13");
        waitForToast(R.string.login_passnotcorrect);
        assertTrue(server.received.isEmpty());
        server.addAccount("carla", "geheim1", "carla@example.com");
        // The remaining refusals come from the server: a taken username, a taken mail and an
        // address that fails its validation.
        register("bert@example.com", "carla", "geheim12", "geheim12");
        waitForToast(R.string.register_usernameexists);
        register("anna@example.com", "bertb", "geheim12", "geheim12");
        waitForToast(R.string.register_mailexists);
        register("bert@beispiel", "bertb", "geheim12", "geheim12");
        waitForToast(R.string.register_servererrorvalidation);

        register("bert@example.com", "bertb", "geheim12", "geheim12");
        waitForToast(R.string.register_serversuccess);
        waitForScreen(FragmentList.class);
        // On success, the new credentials are stored and used for the sync that leads to the list.
        assertEquals("bertb", prefs().getString("username", null));
        assertEquals("geheim12", prefs().getString("password", null));
        assertEquals("bert@example.com", server.account("bertb").email);
    }

    @Test
    public void registerAnswerAfterLeavingTheScreen() throws Exception {
        launch();
        activity.findViewById(R.id.buttonRegister).performClick();
        waitForScreen(FragmentRegister.class);
        register("anna@example.com", "bertb", "geheim12", "geheim12");
        // Leaving the screen before the server answers must not stop the answer's toast, and must
        // leave the user on login.
        activity.onBackPressed();
        waitForToast(R.string.register_mailexists);
        assertTrue(screen() instanceof FragmentLogin);
    }
}
