/*
 * onReceive initialises RichPushHandler with the application context, then dispatches on the
 * "click_src" extra. Any other value, or none, is ignored.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Carousel taps: an image opens its deep link, the navigation buttons move the carousel.
 */
public class PIORemoteViewClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RichPushHandler.INSTANCE.init(context.getApplicationContext());
        String source = intent.getStringExtra("click_src");
        if ("image".equals(source)) {
            RichPushHandler.INSTANCE.handleNotificationClick(context, intent);
        } else if ("nav".equals(source)) {
            // The two flags say right or left, and an id matching neither passes false for both.
            // notificationId defaults to -1 when absent.
            int navId = intent.getIntExtra("nav_id", 0);
            RichPushHandler.INSTANCE.rotateCarousel(context, intent.getIntExtra("notificationId", -1),
                    navId == IdResources.notification_nav_right, navId == IdResources.notification_nav_left);
        }
    }
}
