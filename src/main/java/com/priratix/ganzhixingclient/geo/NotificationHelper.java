/*
 * showOrderStatus stores the trip in the static pendingTrip and posts a notification whose tap
 * only relaunches the app through its launcher intent. The trip is not put into the intent, so the
 * screen that opens must read pendingTrip.
 */
package com.priratix.ganzhixingclient.geo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.model.Trip;

/**
 * Tells the passenger of an order's new state while the app is in the background. The trip is
 * kept in {@link #pendingTrip}; the order screen opens with it when the app comes back.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "order_status";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Every call overwrites it, so after several updates only the last trip is kept; nothing here
     * clears it.
     */
    public static Trip pendingTrip;

    public static void showOrderStatus(Context context, Trip trip, String text) {
        pendingTrip = trip;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values does nothing, so
            // repeating this on each call does no harm. Older systems need no channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "订单状态", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.mipmap.ic_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id means each new status replaces the previous notification instead of adding
        // another; setAutoCancel removes it when tapped.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
