/*
 * Checks how the app's answer to the SDK's ordered broadcast decides the fate of a push. The
 * receiver reads app_status from the push and writes it back under pushStatusKey in the result
 * extras. Status 3 drops the push. Status 2 shows nothing but stores the engagement id. Status 1
 * shows the notification. A message without the SDK's marker causes no broadcast at all.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushHandledByAppTest {

    @Test
    public void statusTwoStoresTheEngagementOnlyStatusThreeAndForeignPushesShowNothing() {
        EvdeNorManager manager = startSdk();
        List<String> seen = new ArrayList<>();
        // The receiver records each push's "ei" value and answers with app_status as the status.
        // Integer.parseInt throws if app_status is absent, so every push in this test sets it.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("ei"));
                getResultExtras(true).putInt(EvdeNorManager.pushStatusKey, Integer.parseInt(intent.getStringExtra("app_status")));
            }
        }, new IntentFilter(app().getPackageName() + ".PUSHIOPUSH"), Context.RECEIVER_NOT_EXPORTED);

        // one at a time: Robolectric overlaps ordered broadcasts to one receiver
        manager.handleMessage(push("alert", "Dropped", "ei", "e3", "app_status", "3"));
        // Waiting for the first broadcast to be answered before sending the next keeps the
        // receiver's answers from overlapping.
        waitFor(() -> seen.size() == 1);
        manager.handleMessage(push("alert", "Handled by the app", "ei", "e2", "app_status", "2"));
        RemoteMessage notOurs = new RemoteMessage.Builder("123456789@fcm.googleapis.com").addData("alert", "Not ours").build();
        assertFalse(manager.isEvdeNorMessage(notOurs));
        manager.handleMessage(notOurs);
        // The count reaches 2 from the e2 push alone, so the foreign message produced no
        // broadcast.
        waitFor(() -> seen.size() == 2);
        manager.handleMessage(push("alert", "Shown", "app_status", "1"));
        waitFor(() -> shown().size() == 1);

        // The first and only notification shown belongs to the status 1 push; the status 2 and
        // status 3 pushes showed nothing.
        assertEquals("Shown", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The engagement id of the status 2 push is kept even though that push showed no
        // notification.
        assertEquals("e2", new PreferenceStore(app()).getString("evdenor_eid"));
    }
}
