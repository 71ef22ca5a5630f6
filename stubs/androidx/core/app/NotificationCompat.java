// Stand-in for androidx.core's NotificationCompat (the members the SDK calls);
// hands the work on to android.app.Notification.Builder and its styles.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.graphics.drawable.IconCompat;

public class NotificationCompat {
    public static final int PRIORITY_MAX = 2;

    /** Base of the styles; turned into a framework style when the notification is built. */
    public abstract static class Style {
        abstract Notification.Style toFramework();
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;
        private CharSequence bigTitle;

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }

        /** Title shown when expanded. */
        public BigTextStyle setBigContentTitle(CharSequence title) {
            bigTitle = title;
            return this;
        }

        @Override
        Notification.Style toFramework() {
            return new Notification.BigTextStyle().bigText(bigText).setBigContentTitle(bigTitle);
        }
    }

    public static class BigPictureStyle extends Style {
        private CharSequence summary;
        private Bitmap picture;

        public BigPictureStyle setSummaryText(CharSequence text) {
            summary = text;
            return this;
        }

        public BigPictureStyle bigPicture(Bitmap bitmap) {
            picture = bitmap;
            return this;
        }

        @Override
        Notification.Style toFramework() {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().setSummaryText(summary);
            if (picture != null) {
                style.bigPicture(picture);
            }
            return style;
        }
    }

    public static class Builder {
        private final Context context;
        private final Notification.Builder fw;
        private Style style;

        public Builder(Context context, String channelId) {
            this.context = context;
            // Notification.Builder(Context, String) exists only from API 26, so this stub needs
            // that level, while androidx's builder also works on older API levels.
            this.fw = new Notification.Builder(context, channelId);
        }

        public Builder setContentText(CharSequence text) {
            fw.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            fw.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            fw.setContentTitle(title);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            fw.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            fw.setPriority(priority);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            fw.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setChannelId(String channelId) {
            fw.setChannelId(channelId);
            return this;
        }

        /** Defaults (sound, vibrate, lights). */
        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            fw.setDefaults(defaults);
            return this;
        }

        /** Accent colour. */
        public Builder setColor(int argb) {
            fw.setColor(argb);
            return this;
        }

        /** Custom big content view. */
        public Builder setCustomBigContentView(RemoteViews views) {
            fw.setCustomBigContentView(views);
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            fw.setSound(sound);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            fw.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(IconCompat icon) {
            fw.setSmallIcon(icon.toIcon());
            return this;
        }

        /** An icon of 0 means an action without icon. */
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            Icon actionIcon = icon == 0 ? null : Icon.createWithResource(context, icon);
            fw.addAction(new Notification.Action.Builder(actionIcon, title, intent).build());
            return this;
        }

        /** Builds the notification; the style set last applies. */
        public Notification build() {
            fw.setStyle(style == null ? null : style.toFramework());
            return fw.build();
        }
    }
}
