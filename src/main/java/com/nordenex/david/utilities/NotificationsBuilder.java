/*
 * Builds and posts notifications on one channel, one draft at a time. newNotification creates a
 * fresh builder, addPendingIntent optionally attaches a tap action, and showNotification posts the
 * draft. The builder is a shared field, so newNotification must be called first, and each call
 * replaces the previous draft. Every notification auto-cancels, plays the default notification
 * sound, and is a group summary in "agex_alarms".
 */
package com.nordenex.david.utilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

public class NotificationsBuilder {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context context;

    private String channel_id;

    public NotificationsBuilder(Context context, String channel_id) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.channel_id = channel_id;
    }

    public void newNotification(String title_notification, SpannableStringBuilder text, int icon) {
        mBuilder = new NotificationCompat.Builder(context, channel_id)
                .setAutoCancel(true)
                .setContentTitle(title_notification)
                .setContentText(text)
                .setGroupSummary(true)
                .setGroup("agex_alarms")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(icon);
    }

    public void addPendingIntent(Intent intent) {
        // Request code 0 and FLAG_UPDATE_CURRENT are used for every intent. An intent that matches
        // an earlier one therefore updates the existing PendingIntent's extras instead of creating
        // a separate one.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
    }

    public void showNotification(int id) {
        // Posting again with an id already shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(id, mBuilder.setStyle(new NotificationCompat.BigTextStyle()).build());
    }
}
