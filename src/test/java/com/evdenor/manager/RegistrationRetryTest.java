/*
 * With the device offline, refreshState fails with "Device Token Unavailable", stores a 2000 ms
 * retry backoff and schedules an alarm. Once the device is back online, the RETRY broadcast
 * registers the device and the backoff drops back to 0.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRetryTest extends BackEndTestBase {

    private final Results results = new Results();

    @Test
    public void aTokenFailureIsRetriedWithBackoffAndTheRetryRegisters() {
        EvdeNorManager manager = startSdk();
        // Going offline before refreshState is what makes the token request fail.
        setOnline(false);
        // The handler must be set before refreshState for the failure text to reach results.
        manager.setHandler(results);
        manager.refreshState();

        waitFor(() -> !results.told.isEmpty());
        assertEquals("Device Token Unavailable", results.told.get(0));
        // The first failure leaves a backoff of 2000 ms.
        assertEquals(2000L, new PreferenceStore(app()).getLong("retry_backoff_time"));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        setOnline(true);
        // The test sends the retry broadcast itself, addressed by the package name as category,
        // instead of waiting for the alarm to fire.
        app().sendBroadcast(new Intent("com.evdenor.manager.push.intent.RETRY").addCategory(app().getPackageName()));
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null);
        assertEquals(0L, new PreferenceStore(app()).getLong("retry_backoff_time"));
    }
}
