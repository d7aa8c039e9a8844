/*
 * Checks push messages by starting, through Robolectric, whichever service the manifest registers
 * for each messaging action. A message with a title posts notification 100, with this app's small
 * icon, a large icon and the icon colour. Its JSON object goes to the open page through setPush.
 * Tapping the notification opens the app with the same JSON, which reaches the page again after a
 * fresh start. Text that is not a JSON object never reaches the page. A message without title and
 * body posts nothing.
 */
package com.fenvoza.gcfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.fenvoza.library.fonito.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppHarness {

    // Starts the service that the manifest registers for the action, as the platform does
    @SuppressWarnings("unchecked")
    private static void deliver(String action, Bundle extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Resolving by action and package finds the service class the manifest declares, so the
        // test needs no direct reference to it.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (extras != null) intent.putExtras(extras);
        // create followed by startCommand is the order the platform uses for a started service;
        // settling then runs whatever the service queued.
        Robolectric.buildService((Class<Service>) Class.forName(info.serviceInfo.name), intent).create().startCommand(0, 1);
        settle();
    }

    private static Bundle message(String title, String body, String json) {
        Bundle extras = new Bundle();
        if (title != null) extras.putString("title", title);
        if (body != null) extras.putString("body", body);
        // The json key is always present; only title and body are left out for the silent case.
        extras.putString("json", json);
        return extras;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessageNotifiesAndReachesThePageAndItsTapOpensTheApp() throws Exception {
        start(null);
        // The token event is delivered first, as the platform would do before any message.
        deliver("com.google.firebase.INSTANCE_ID_EVENT", null);
        deliver("com.google.firebase.MESSAGING_EVENT", message("Oferta", "Pizza pela metade", "{\"id\":5}"));

        // Notification id 100 is the one these messages post under.
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals("Oferta", shadowOf(notification).getContentTitle());
        assertEquals("Pizza pela metade", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.icon_color), notification.color);
        assertEquals("javascript:setPush({\"id\":5})", url());

        // The tap intent keeps the raw JSON as an extra; it resolves to an activity alias whose
        // target is MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("{\"id\":5}", tap.getStringExtra("json"));
        ResolveInfo opened = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
        assertEquals(MainActivity.class.getName(), opened.activityInfo.targetActivity);

        // Resets the statics as if in a new process, so the setPush seen after start can only come
        // from the tap intent.
        newProcess();
        start(tap);
        assertEquals("javascript:setPush({\"id\":5})", url());
    }

    @Test
    public void aJsonThatIsNoObjectIsDroppedAndAMessageWithoutTitleShowsNothing() throws Exception {
        start(null);
        // The notification is still posted, but the page is not called, because the text is not a
        // JSON object.
        deliver("com.google.firebase.MESSAGING_EVENT", message("Oferta", "Texto", "texto solto"));
        assertEquals(page(), url());
        assertEquals(1, shadowOf(notifications()).size());

        notifications().cancelAll();
        // Without title and body nothing is posted and the page is left alone, even though the
        // JSON is an object.
        deliver("com.google.firebase.MESSAGING_EVENT", message(null, null, "{\"id\":6}"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(page(), url());
    }
}
