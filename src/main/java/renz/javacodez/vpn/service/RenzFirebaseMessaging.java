/*
 * Receives Firebase Cloud Messaging pushes and turns the notification part of each one into a
 * system notification that opens RCODEVPNMain. The data payload is only written to the log, and a
 * refreshed registration token is likewise only logged.
 */
package renz.javacodez.vpn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.txplus.vpn.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import renz.javacodez.vpn.activities.RCODEVPNMain;

import unnamed.NotificationBuilderCompat;

public class RenzFirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", new StringBuilder("From: ").append(remoteMessage.getFrom()).toString());

        // A data payload is logged but not otherwise used; one message can carry both a data
        // payload and a notification, and each part is checked on its own.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", new StringBuilder("Message data payload: ").append(remoteMessage.getData()).toString());

            Log.d("MyFirebaseMsgService", "Short lived task is done.");
        }

        if (remoteMessage.getNotification() != null) {
            String notificationBody = remoteMessage.getNotification().getBody();

            Intent intent = new Intent(this, RCODEVPNMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android 12 (API 31) a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is used there; older versions get FLAG_ONE_SHOT, which lets the
            // intent fire only once.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, flag);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The same channel id goes to the builder and to the channel created below, so on
            // Android 8 and later the notification is posted in that channel.
            String channelId = "bunnyvpn_firebase_msg_id";

            NotificationBuilderCompat notificationBuilder =
                    new NotificationBuilderCompat(this, channelId);
            notificationBuilder.notification.icon = R.drawable.ic_app_icon;
            notificationBuilder.setContentTitle(getString(R.string.app));
            notificationBuilder.setContentText(notificationBody);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.contentIntent = pendingIntent;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android 8 (API 26); creating a channel whose
            // id already exists does not reset the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Because the id is fixed at 99, each new message replaces the previous notification
            // instead of adding another one.
            notificationManager.notify(99 /* ID of notification */, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
    }
}
