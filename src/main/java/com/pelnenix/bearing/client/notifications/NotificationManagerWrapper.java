/*
 * Posts a notification through the system NotificationManager, first fetching an optional large
 * icon from a URL when one was set on the builder. ExtendedNotificationBuilder carries that URL
 * alongside the standard builder fields. showNotification reads the URL and either posts at once
 * or posts from an image-load callback, so the post may happen after the method has returned.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * Used to wrap the NotificationManager to allow it to display the large icon associated with the push notification,
 * loading the icon asynchronously before the notification is shown.
 */
public class NotificationManagerWrapper {

    public static void showNotification(final int notificationId, final Context context, final ExtendedNotificationBuilder builder) {

        final Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service lookup yields anything other than a NotificationManager, including null,
        // nothing is posted.
        if (service instanceof NotificationManager) {

            final NotificationManager notificationManager = (NotificationManager) service;

            // A null or empty URL skips the image load and posts immediately.
            if (TextUtils.isEmpty(builder.largeIconUrl)) {
                notificationManager.notify(notificationId, builder.build());
            }
            else {

                ImageLoader.loadImageAsBitmap(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The icon has to be set before build() so that the posted notification
                        // includes it.
                        builder.setLargeIcon(bitmap);
                        notificationManager.notify(notificationId, builder.build());
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed load still posts, without a large icon, so a bad URL does not
                        // suppress the notification.
                        super.onLoadFailed(errorDrawable);

                        //still notify the system when image loading fails
                        notificationManager.notify(notificationId, builder.build());
                    }
                }, builder.largeIconUrl);
            }
        }
    }

    public static class ExtendedNotificationBuilder extends NotificationCompat.Builder {

        String largeIconUrl;

        public ExtendedNotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }

        public ExtendedNotificationBuilder setLargeIconUrl(String largeIconUrl) {
            this.largeIconUrl = largeIconUrl;
            return this;
        }

    }
}
