/*
 * Turns an incoming push message into a system notification and hands its json payload to the app.
 * A message is shown only when it carries both a notification part and a non-empty data map. The
 * json value is then stored in Interface.Processo.PushNotification for Interface.loadNotification,
 * put on the tap intent for MainActivity, and announced by a local "notification" broadcast.
 */
package com.fenvoza.library.fonito;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = null;

        // data stays null for an empty map, so messages without data are dropped below.
        if (remoteMessage.getData().size() > 0) { data = remoteMessage.getData(); }
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            if (data != null) {
                showNotification(notification, data);
            }
        }
    }

    public void showNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        String title = notification.getTitle();

        Intent resultIntent = new Intent(this, MainActivity.class );
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        resultIntent.putExtra("json", data.get("json"));
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code 0, so a tap
        // delivers this message's json extra rather than an older one.
        PendingIntent pendingIntent = PendingIntent.getActivities(this,0, new Intent[]{resultIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent broadcastIntent = new Intent("notification");
        Interface.showNotification = true;
        Interface.Processo.PushNotification = data.get("json");
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The notification channel id is the app's IndexPage name from Interface.AppConfig.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Interface.AppConfig.IndexPage)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setOngoing(false)
                .setColor(getResources().getColor(R.color.icon_color))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);



        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 100 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(100, notificationBuilder.build());

        // Sent after PushNotification is set, so a receiver can read the payload at once.
        LocalBroadcastManager.getInstance(Interface.Context).sendBroadcast(broadcastIntent);
    }
}
