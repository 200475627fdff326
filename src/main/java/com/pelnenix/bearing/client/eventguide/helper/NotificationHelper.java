/*
 * Posts and cancels a single ongoing map-progress notification, and builds general event
 * notifications on the "com.pelnenix.channel.OtherNotifications" channel. The instance methods use
 * a weakly held context, so they do nothing once that context is collected. The system manager is
 * always reached through the application context. Every map notification uses id 1337, so each
 * call replaces the previous one, and dismissMapNotification removes it.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;

public class NotificationHelper {

    // weak referenced context so the notification helper doesn't deterministically leak.   
    WeakReference<Context> contextRef;
    
    public NotificationHelper(Context context) {
        this.setContext(context);
    }
    
    protected Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    protected void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private static NotificationManager getManager() {
        return (NotificationManager)ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }    

    /**
     * Uses the weakly held context, so callers check it is non-null first.
     */
    protected NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(getContext(), "com.pelnenix.channel.OtherNotifications")
                .setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
    }

    public void showMapNotification(int progress, int max, String message) {
        if (getContext() == null) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(ApplicationDelegate.getContext().getString(R.string.preparing_maps));
        notificationBuilder.setOngoing(true);

        // provide a "pending intent" so the action bar content view won't vanish
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, new Intent(), 0);
        notificationBuilder.setContentIntent(pendingIntent);

        // A null message leaves the content text unset.
        if (message != null) {
            notificationBuilder.setContentText(message);
        }

        // A determinate bar where progress is out of max.
        notificationBuilder.setProgress(max, progress, false);

        getManager().notify(1337, notificationBuilder.build());
    }

    public static void dismissMapNotification() {
        getManager().cancel(1337);
    }

    /**
     * Formats the string resource with args using the held context, then delegates to the string
     * overload.
     */
    public void showMapNotification(int progress, int max, int stringResId, Object... args) {
        if (getContext() == null) {
            return;
        }

        showMapNotification(progress, max, getContext().getString(stringResId, args));
    }

    /**
     * Create a new notification builder
     * @param event
     * @param context
     */
    public static NotificationCompat.Builder buildNotification(Event event, Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.pelnenix.channel.OtherNotifications")
                .setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
        notificationBuilder.setVibrate(new long[]{0, 200});

        if (event != null) {
            notificationBuilder.setContentTitle(event.getName());
        }

        return notificationBuilder;
    }

    /**
     * Make a given notification builder support a big notification (>4 lines)
     * @param event
     * @param notificationBuilder
     * @param contentText
     * @param summaryText
     */
    public static void buildBigNotification(Event event, NotificationCompat.Builder notificationBuilder, String contentText, String summaryText) {
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notificationBuilder);

        if (event != null) {
            bigStyle.setBigContentTitle(event.getName());
        }
        bigStyle.bigText(contentText);
        bigStyle.setSummaryText(summaryText);
        notificationBuilder.setStyle(bigStyle);
    }
}
