/*
 * The first refreshState posts an "r" registration form carrying the registration key as dt, the
 * SDK version as libv and perm ["alerts"]. A second call with the same payload within twelve hours
 * sends no request but still reports success. The RETRY receiver stays registered only once.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends BackEndTestBase {

    /**
     * One Results for the whole test, so the told list holds the first outcome and then the
     * second.
     */
    private final Results results = new Results();

    @Test
    public void refreshStateRegistersTheDeviceOnceWithinTwelveHours() {
        EvdeNorManager manager = startSdk();
        manager.setHandler(results);
        manager.refreshState();

        waitFor(() -> !results.told.isEmpty());
        assertEquals("success", results.told.get(0));
        Map<String, String> form = backEnd.registration(manager.getDeviceToken());
        assertNotNull(form);
        // The dt field equals the registration_key preference the SDK stored.
        assertEquals(new PreferenceStore(app()).getString("registration_key"), form.get("dt"));
        assertEquals(ConfigManager.getSdkVersion(), form.get("libv"));
        assertEquals("[\"alerts\"]", form.get("perm"));

        // the same payload again within 12 hours: no request, still success
        manager.setHandler(results);
        manager.refreshState();
        waitFor(() -> results.told.size() == 2);
        assertEquals("success", results.told.get(1));
        // Only the first refresh reached the back end.
        assertEquals(1, backEnd.received("r").size());
        // one retry receiver, however often the device registers
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent("com.evdenor.manager.push.intent.RETRY")).size());
    }
}
