/*
 * Receives Firebase Cloud Messaging callbacks. A data payload only produces log lines. A
 * notification payload becomes a system notification whose tap opens MainActivity with the title
 * and body as extras. Each new registration token is passed straight to FragmentSync.sendToken.
 */
package world.pickap.casino;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Data and notification payloads are checked independently, so a message carrying both
        // logs the data and also posts a notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow();
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }
    @Override
    public void onNewToken(String token) {
        FragmentSync.sendToken(token);
    }
    private void scheduleJob() {
    }
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }
    /**
     * MainActivity's onCreate reads these two extras to show an info dialog. CLEAR_TOP removes
     * activities above an existing MainActivity instead of stacking a new one on top.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification", messageBody);
        intent.putExtra("notificationTitle", messageTitle);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the newest message. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_ic_notification)
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setAutoCancel(false)
                            .setSound(defaultSoundUri)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 makes each new notification replace the previous one.
            // setAutoCancel(false) keeps it in the tray after it is tapped.
            notificationManager.notify(0, notificationBuilder.build());
    }
}
