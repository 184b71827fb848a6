/*
 * Tests push handling end to end. A message with a title and body posts a notification, and
 * tapping it launches the app, which shows the message in a dialog. A data-only message posts
 * nothing. A new token is sent to the server, stored under "TOKEN", and attached to later
 * requests.
 */
package world.pickap.casino;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {
    /**
     * Every bundle gets "from" = "server" plus the given pairs; for example,
     * extras("spiel","slots") holds from and spiel. An odd number of arguments would throw
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private static Bundle extras(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "server");
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    private static NotificationManager notifications() {
        // Robolectric's shadow of this manager records posted notifications, so tests can count
        // and read them.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationTapShowsTheMessage() throws Exception {
        // delivered as the push service does: a broadcast to the app, then the host starts the service that it names
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(extras("google.message_id", "m1", "gcm.n.e", "1", "gcm.n.title", "Hallo", "gcm.n.body", "Neue Spiele")));
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null); // the receiver starts it from its own thread
        // Flags 0 and start id 1, as the system would pass for the first start.
        Robolectric.buildService(MyFirebaseMessagingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(notifications()).size() > 0);
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("Hallo", shadowOf(n).getContentTitle());
        assertEquals("Neue Spiele", shadowOf(n).getContentText());
        // The small icon must be the app's notification drawable.
        assertEquals(R.drawable.ic_stat_ic_notification, n.getSmallIcon().getResId());

        // a second message before the tap: the tap shows the newer one
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(extras("gcm.n.e", "1", "gcm.n.title", "Bonus", "gcm.n.body", "Freispiele")));
        // The saved intent behind notification 0's content intent is launched as the tap would
        // launch it, with both messages already received.
        launch(shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Bonus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Freispiele", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dataOnlyMessagePostsNoNotification() {
        // Carries no title or body keys, only data.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras("spiel", "slots")));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenReachesTheServerAndLaterRequests() throws Exception {
        FragmentList.JSHandler list = launchSynced();
        // The token is on the server immediately after the call returns, so the call completes
        // before returning.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", server.account("anna").token);
        assertEquals("token-1", prefs().getString("TOKEN", null));
        answer(page(), () -> list.getuserinfo("{\"cid\":\"c\"}"));
        assertEquals("status", lastRequest().get("action"));
        // Later requests, here the status request behind getuserinfo, carry the stored token.
        assertEquals("token-1", lastRequest().get("token"));
    }
}
