/*
 * Shows an ongoing, low-priority progress notification whose id is derived by hashing cid. The
 * constructor, updateProgress and completeProgress must therefore receive the same cid to reach
 * the same notification. The static channel id is reassigned from channelIdPostFix by every
 * constructor before the channel and builder use it.
 */
package com.telnotia.byteChat.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.utils.ChecksumCalculator;

public class StickyNotificationManager {

    private static String CHANNEL_ID = "sticky_";
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final Context context;

    private int getNotificationId(String cid) {
        // The SHA-256 of cid supplies the first four hex digits, giving a 16-bit id from 0 to
        // 65535; a hash beginning "a3f0" gives 41968. Different cids can collide and then share
        // one notification.
        byte[] cidHash = ChecksumCalculator.calculateChecksumString(cid, "SHA-256");
        String cidHashHex = CryptoUtils.byteArrayToHexString(cidHash);
        String cidHashHexMin = cidHashHex.substring(0,4);
        return Integer.parseInt(cidHashHexMin, 16);
    }

    /**
     * The title is action plus the first 18 characters of value, with no ellipsis; a null value
     * throws NullPointerException.
     */
    public StickyNotificationManager(Context context,
                                     String channelIdPostFix,
                                     String action,
                                     String value,
                                     int resId,
                                     String cid) {

        this.context = context;
        // This runs before the channel and builder read the field, so both use this instance's
        // postfix.
        StickyNotificationManager.CHANNEL_ID = "sticky_" + channelIdPostFix;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel (required for Android 8.0 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    StickyNotificationManager.CHANNEL_ID,
                    "OL Notification",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize notification builder
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(resId)
                .setContentTitle(action + value.substring(0, Math.min(18, value.length()))) // Notification title
                .setProgress(100, 0, false) // Initial progress is 0
                .setOngoing(true) // Ongoing notification (can't be dismissed)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Show initial notification
        notificationManager.notify(getNotificationId(cid), notificationBuilder.build());
    }

    /**
     * Reposts from the shared builder, so only the progress changes; values run from 0 to 100.
     */
    public void updateProgress(int progress, String cid) {
        // Update notification progress
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(getNotificationId(cid), notificationBuilder.build());
    }

    public void completeProgress(String cid) {
        // Remove notification when completed
        notificationManager.cancel(getNotificationId(cid));
    }

}
