/*
 * Checks RenzFirebaseMessaging.onMessageReceived under Robolectric. A data-only message posts
 * nothing. A message carrying a notification body posts notification 99, titled "VPN", with that
 * body as its text and a content intent that opens RCODEVPNMain.
 */
package renz.javacodez.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.activities.RCODEVPNMain;

@RunWith(RobolectricTestRunner.class)
public class RenzFirebaseMessagingTest {

    @Test
    public void onlyAMessageWithANotificationPostsOneThatOpensTheMainScreen() {
        RenzFirebaseMessaging messaging = Robolectric.setupService(RenzFirebaseMessaging.class);
        NotificationManager manager = messaging.getSystemService(NotificationManager.class);

        // The third argument is null, so this message carries only its data map.
        messaging.onMessageReceived(new RemoteMessage("sender", Map.of("k", "v"), null));
        assertEquals(0, shadowOf(manager).size());

        messaging.onMessageReceived(new RemoteMessage("sender", Map.of(), "Server updated"));
        // The notification is looked up by its id, 99, in the shadow manager.
        Notification posted = shadowOf(manager).getNotification(99);
        assertEquals("VPN", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Server updated", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved inside the PendingIntent is read through its shadow so that its target
        // class name can be compared.
        assertEquals(RCODEVPNMain.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
