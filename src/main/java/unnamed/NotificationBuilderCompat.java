/*
 * Collects the title, text, auto-cancel flag, sound and content intent through setters and a
 * public field. build then creates a platform Notification.Builder on the given channel and copies
 * these values in. The small icon comes only from the icon field of the public notification
 * object, so that field has to be set before build. Each build makes a new Notification from the
 * current values.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationBuilderCompat {

    public Notification notification = new Notification();
    public PendingIntent contentIntent;

    private final Context context;
    private final String channelId;
    private CharSequence title;
    private CharSequence text;
    private boolean autoCancel;
    private Uri sound;

    public NotificationBuilderCompat(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void setContentTitle(CharSequence title) {
        this.title = title;
    }

    public void setContentText(CharSequence text) {
        this.text = text;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public Notification build() {
        // The two-argument Builder constructor exists only from API 26 on.
        return new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .setSound(sound)
                .setContentIntent(contentIntent)
                .build();
    }
}
