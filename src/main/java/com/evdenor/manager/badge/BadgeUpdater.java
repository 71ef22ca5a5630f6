/*
 * applyBadgeCount looks up the app's launch activity and broadcasts the count, the package name
 * and that activity's class name.
 */
package com.evdenor.manager.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app's launcher icon through the launchers' badge broadcast.
 */
public final class BadgeUpdater {

    private BadgeUpdater() {
    }

    public static void applyBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity the class-name extra is null, but the broadcast is still
        // sent.
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The count is sent as given, with no range check, 0 included.
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName());
        context.sendBroadcast(badge);
    }
}
