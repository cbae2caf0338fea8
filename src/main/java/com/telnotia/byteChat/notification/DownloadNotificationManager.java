/*
 * Shows one ongoing, low-priority progress notification: the constructor posts it at 0 percent,
 * updateProgress reposts it, and completeDownload removes it. Every instance shares channel
 * download_channel and notification id 1, so concurrent instances replace each other's
 * notification.
 */
package com.telnotia.byteChat.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class DownloadNotificationManager {

    private static final String CHANNEL_ID = "download_channel";
    private static final int NOTIFICATION_ID = 1;

    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    private final Context context;

    /**
     * The title is action plus the first 15 characters of fileName, with "..." added when it is
     * longer; "Downloading " with "holiday_photos_2.jpg" yields "Downloading holiday_photos_...".
     */
    public DownloadNotificationManager(Context context, String action, String fileName) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel (required for Android 8.0 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this again with the same id does not create a second channel, so every
            // construction can make the call.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Download Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize notification builder
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(action + fileName.substring(0, Math.min(15, fileName.length())) +
                        (fileName.length() > 15 ? "..." : "")) // Notification title
                .setProgress(100, 0, false) // Initial progress is 0
                .setOngoing(true) // Ongoing notification (can't be dismissed)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Show initial notification
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * progress is read against the fixed maximum of 100; each call rebuilds and reposts the whole
     * notification under id 1.
     */
    public void updateProgress(int progress) {
        // Update notification progress
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void completeDownload() {
        // Remove notification when download is complete
        notificationManager.cancel(NOTIFICATION_ID);
    }

}
