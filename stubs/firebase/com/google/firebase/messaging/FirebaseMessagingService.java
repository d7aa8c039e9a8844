// Stand-in for Firebase's messaging service: a message arrives as the intent that starts the service
// (action com.google.firebase.MESSAGING_EVENT); its extras "title" and "body" are the notification,
// the other extras its data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            String title = extras.getString("title");
            String body = extras.getString("body");
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("title") && !key.equals("body")) data.put(key, String.valueOf(extras.get(key)));
            }
            RemoteMessage.Notification notification =
                    (title == null && body == null) ? null : new RemoteMessage.Notification(title, body);
            onMessageReceived(new RemoteMessage(data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
