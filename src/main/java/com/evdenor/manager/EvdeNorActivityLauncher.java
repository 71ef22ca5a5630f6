/*
 * onCreate does all the work and then finishes, so nothing stays on screen. It records the
 * engagement through EngagementManager, cancels the notification when the tap carries its id, and
 * starts the onward activity with the tap's extras.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

/**
 * Opened by a tap on a notification or one of its action buttons. Records the engagement, then
 * opens the button's action link, or else the app's launch activity, with the push extras (so the
 * opened activity counts as a push open). Finishes at once.
 */
public class EvdeNorActivityLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        Intent intent = getIntent();

        EvdeNorManager.getInstance(context);
        EngagementManager engagementManager = EngagementManager.getInstance(context);
        engagementManager.storeEngagementFromIntent(intent);
        engagementManager.trackEngagement(1, intent.getStringExtra(EvdeNorManager.eventKey), null, null, null);

        // Action buttons do not auto-cancel their notification.
        if (intent.hasExtra("notification_id")) {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notification_id", 0));
        }

        String action = intent.getStringExtra("action");
        Intent launchIntent = !TextUtils.isEmpty(action)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(action))
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // The tap extras are copied first, so the launch-source marker wins over any tap extra
            // of the same name.
            launchIntent.putExtras(intent);
            launchIntent.putExtra("evdeNorLaunchSource", "pushNotification");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                // A URI that no activity handles is only logged, and finish still runs.
                Logger.verbose("PIOAL oC " + e.getMessage());
            }
        }
        finish();
    }
}
