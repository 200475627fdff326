// Stand-in for android.support.v4.app.NotificationCompat (Android support library v4), written from this project's callers.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Builds framework notifications through {@link Notification.Builder} on the given channel. */
public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final String CATEGORY_EVENT = Notification.CATEGORY_EVENT;

    private NotificationCompat() {
    }

    public static class Builder {
        final Notification.Builder mBuilder;
        Style mStyle;

        public Builder(Context context, String channelId) {
            // This stub always uses the framework constructor Notification.Builder(Context,
            // String), which exists only from API 26 on. The library's NotificationCompat.Builder
            // also works on older API levels, where it ignores the channel id.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            mBuilder.setSubText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            mBuilder.setVibrate(pattern);
            return this;
        }

        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int pri) {
            mBuilder.setPriority(pri);
            return this;
        }

        public Builder setLargeIcon(android.graphics.Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setCategory(String category) {
            mBuilder.setCategory(category);
            return this;
        }

        public Builder setStyle(Style style) {
            if (mStyle != style) {
                mStyle = style;
                if (style != null) {
                    style.setBuilder(this);
                    mBuilder.setStyle(style.framework());
                }
            }
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    /** A rich notification style applied to the builder it is set on. */
    public abstract static class Style {
        Builder mBuilder;

        public void setBuilder(Builder builder) {
            if (mBuilder != builder) {
                mBuilder = builder;
                if (builder != null) {
                    builder.setStyle(this);
                }
            }
        }

        abstract Notification.Style framework();
    }

    /** Shows a large block of text when the notification is expanded. */
    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle(Builder builder) {
            setBuilder(builder);
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence cs) {
            mStyle.setSummaryText(cs);
            return this;
        }

        public BigTextStyle bigText(CharSequence cs) {
            mStyle.bigText(cs);
            return this;
        }

        @Override
        Notification.Style framework() {
            return mStyle;
        }
    }
}
