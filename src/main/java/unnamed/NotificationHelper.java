/*
 * Keeps the VPN notification channel as a static singleton and builds notifications against the
 * same channel id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * VPN 前台通知的渠道与构建器，二者共用同一个渠道 id。
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "zixia_vpn";
    public static NotificationChannel channel;

    /**
     * Builds the channel once; createChannel hands out that instance.
     */
    public static void prepareChannel() {
        // createChannel returns null until prepareChannel has run, so the order of calls matters.
        if (channel == null) {
            // IMPORTANCE_LOW shows the notification without sound.
            channel = new NotificationChannel(CHANNEL_ID, "紫霞VPN", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static NotificationChannel createChannel() {
        return channel;
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
