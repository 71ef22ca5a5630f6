/*
 * Follows a tap on a push notification. Sending the notification's content intent starts
 * EvdeNorActivityLauncher, which then starts the app's launcher activity with the push data as
 * extras. Bringing that activity to resume produces the $PushAppOpen event, stores the engagement
 * id under evdenor_eid and sends an "e" engagement request with m=launch.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest extends BackEndTestBase {

    /** The app's launcher activity. */
    public static class ShopActivity extends Activity {
    }

    @Test
    public void tapRecordsTheEngagementAndOpensTheAppAsAPushOpen() throws Exception {
        // ShopActivity is registered with a MAIN/LAUNCHER filter so the package manager can
        // resolve it as the app's launch activity. Without it, the launcher activity has nothing
        // to open.
        ComponentName shop = new ComponentName(app(), ShopActivity.class);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(shop);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(shop, launcher);
        EvdeNorManager manager = startSdk();
        List<String> events = new ArrayList<>();
        // Collects the name of every event the SDK reports, so the push open can be looked up
        // after the activity resumes.
        EventManager.INSTANCE.registerCallback(event -> events.add(event.getEventName()));

        manager.handleMessage(push("title", "Sale", "alert", "Half price today", "ei", "e7"));
        waitFor(() -> shown().size() == 1);
        // Under Robolectric, sending the PendingIntent only records the activity start. The test
        // therefore takes the recorded intent and creates EvdeNorActivityLauncher from it itself.
        shown().get(0).contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, tap).create();

        // Creating the launcher activity is what recorded this second start, which points at
        // ShopActivity and carries the alert as an extra.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(shop, opened.getComponent());
        assertEquals("Half price today", opened.getStringExtra("alert"));
        // The activity is taken through create, start and resume, as Android would do, before the
        // test checks for the event.
        Robolectric.buildActivity(ShopActivity.class, opened).create().start().resume();
        assertTrue(events.contains("$PushAppOpen"));
        assertEquals("e7", new PreferenceStore(app()).getString("evdenor_eid"));
        waitFor(() -> !backEnd.received("e").isEmpty());
        Map<String, String> engagement = backEnd.received("e").get(0).form();
        // The engagement form sends the push's "ei" value e7 back with m=launch.
        assertEquals("e7", engagement.get("ei"));
        assertEquals("launch", engagement.get("m"));
    }
}
