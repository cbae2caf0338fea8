/*
 * Posts notifications on a single default-importance channel created in the constructor, and saves
 * the title and content through NotificationDBShim before showing each one. createNotification
 * derives an id by hashing title, content, pubK and the importance flag, so an identical repeat
 * replaces the earlier notification instead of stacking. Tapping any notification launches
 * UnifiedActivity in a fresh task.
 */
package com.telnotia.byteChat.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.UnifiedActivity;
import com.telnotia.byteChat.db.notificationDB.NotificationDBShim;
import com.telnotia.byteChat.utils.ChecksumCalculator;

public class NotificationHelper {

    private final Context context;
    /**
     * Fixed value, so every helper instance posts to the same channel.
     */
    private final String CHANNEL_ID = "my_channel_id";
    private static final String CHANNEL_NAME = "My Channel";
    private static final String CHANNEL_DESCRIPTION = "My Channel Description";

    public NotificationHelper(Context context) {
        this.context = context;
        createNotificationChannel();
    }

    /**
     * Creates a notification channel for Android 8.0+.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            // Sound, lights and vibration set here belong to the channel; on Android 8.0+ they
            // override the builder's per-notification values and cannot be changed once the
            // channel exists.
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            channel.setVibrationPattern(new long[]{0, 500, 1000});
            channel.setLightColor(Color.parseColor("#4285f4")); // Set default LED color

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates and displays a notification with the specified title and content.
     *
     * @param title           The title of the notification.
     * @param content         The content text of the notification.
     * @param pubK            The pubK for finding notification uniquely
     * @param isImportant     Whether the notification should be important (displayed prominently).
     */
    public void createNotification(@NonNull String title, @NonNull String content, @NonNull String pubK, boolean isImportant) {

        // The boolean is appended as "true" or "false", so the same text that differs only in
        // importance gets a different id.
        String baseVal = title + content + pubK + isImportant;
        String baseValHash = ChecksumCalculator.calculateChecksumStringHex(baseVal, "SHA-256");
        // Six hex digits give 24 bits, so the id falls between 0 and 16777215 and fits an int; a
        // hash starting "00ff10" gives id 65296.
        String baseValHashMin = baseValHash.substring(0,6);
        // Different inputs can share the same first 24 bits and then overwrite each other's
        // notification.
        int notificationId = Integer.parseInt(baseValHashMin, 16);
        createNotificationWithId(title, content, pubK, isImportant, notificationId);
    }

    public void createNotificationWithId(@NonNull String title, @NonNull String content, @NonNull String pubK, boolean isImportant, int notificationId) {

        //store the notification to db for later preview
        NotificationDBShim ndbshim = new NotificationDBShim(context);
        // Every call stores a record first, including repeated calls with the same id that only
        // replace the visible notification.
        ndbshim.setNotification(title, content, "");

        // Create an intent to open the app when the notification is clicked
        Intent intent = new Intent(context, UnifiedActivity.class);
        // NEW_TASK is required to start an Activity from a non-Activity context; CLEAR_TASK with
        // it discards the existing task, so the app reopens at UnifiedActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;

        // Fix for Android 12+ (API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 requires an explicit mutability flag. Request code 0 with the same intent
            // makes every notification share one PendingIntent, which FLAG_UPDATE_CURRENT
            // refreshes.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder;

        // Access the NotificationManager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Important notifications add high priority, sound, vibration, accent color and
        // auto-cancel; on Android 8.0+ the channel governs sound, vibration and importance, so
        // there mostly color and auto-cancel differ.
        if (isImportant) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.bytchatlogo)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setSound(alarmSound)
                    .setVibrate(new long[]{0, 500, 1000})
                    .setColor(Color.parseColor("#4285f4")) // Google Blue Color
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.bytchatlogo)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

}
