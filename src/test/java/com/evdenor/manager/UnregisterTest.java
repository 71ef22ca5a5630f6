/*
 * Every test first registers the device. resetSession then sends a "d" unregister request with the
 * device token as di, which removes the registration. Loading another account's config also
 * unregisters first, and the new keys take effect only once that unregister succeeds.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnregisterTest extends BackEndTestBase {

    private EvdeNorManager manager;

    @Before
    public void registerFirst() {
        manager = startSdk();
        manager.refreshState();
        // Waiting here guarantees that every test begins with a device the back end has
        // registered.
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null);
    }

    @Test
    public void resetSessionUnregistersTheDevice() {
        manager.resetSession();

        waitFor(() -> backEnd.registration(manager.getDeviceToken()) == null);
        assertEquals(manager.getDeviceToken(), backEnd.received("d").get(0).form().get("di"));
    }

    @Test
    public void anAccountSwitchAppliesTheNewKeysOnlyAfterTheUnregister() {
        List<Exception> told = new ArrayList<>();
        // Only the first unregister fails; the retry below gets through.
        backEnd.failNext("d", 500);
        manager.loadConfigFile("other_account_config.json", told::add);
        waitFor(() -> told.size() == 1);
        // A failed unregister is reported as a non-null error, and the old api key stays in use.
        assertNotNull(told.get(0));
        assertEquals(API_KEY, manager.getUserId());

        manager.loadConfigFile("other_account_config.json", told::add);
        waitFor(() -> told.size() == 2);
        assertNull(told.get(1));
        assertEquals("XYZ789_android", manager.getUserId());
        // Both loads sent an unregister request, and only the second succeeded and switched the
        // key.
        assertEquals(2, backEnd.received("d").size());
    }
}
