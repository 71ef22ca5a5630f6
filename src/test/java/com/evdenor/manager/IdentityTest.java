/*
 * Checks that setIdentity stores user_id, removes next_req_time and sends an "r" request with usr
 * set. clearUserData must then send another one without usr.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends BackEndTestBase {

    @Test
    public void setIdentityRegistersTheUserAndClearUserDataDropsIt() {
        EvdeNorManager manager = startSdk();
        PreferenceStore prefs = new PreferenceStore(app());
        // A far-future next_req_time is seeded so that its removal by setIdentity can be seen.
        prefs.putString("next_req_time", "2099-01-01T00:00:00+00:00");

        manager.setIdentity("user-42");
        waitFor(() -> backEnd.received("r").size() == 1);
        assertEquals("user-42", backEnd.registration(manager.getDeviceToken()).get("usr"));
        assertEquals("user-42", prefs.getString("user_id"));
        assertNull(prefs.getString("next_req_time"));

        manager.clearUserData();
        waitFor(() -> backEnd.received("r").size() == 2);
        // After the second request, the form looked up for the token must lack the usr key
        // entirely, not just hold an empty value.
        assertFalse(backEnd.registration(manager.getDeviceToken()).containsKey("usr"));
    }
}
