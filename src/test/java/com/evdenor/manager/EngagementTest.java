/*
 * Checks trackLegacyEvent. Each call posts a form under "e" with the given id as "ei", the device
 * token as "di", and an "m" value chosen from the integer type. Here type 1 gives launch and type
 * 7 gives purchase, with the two requests expected in call order.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.evdenor.backend.BackEndStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngagementTest extends BackEndTestBase {

    @Test
    public void aLaunchIsAnEngagementAndOtherTypesAreConversions() {
        EvdeNorManager manager = startSdk();
        manager.trackLegacyEvent(1, "ei-launch");
        manager.trackLegacyEvent(7, "ei-buy");

        waitFor(() -> backEnd.received("e").size() == 2);
        BackEndStandIn.Received launch = backEnd.received("e").get(0);
        assertEquals("ei-launch", launch.form().get("ei"));
        assertEquals("launch", launch.form().get("m"));
        assertEquals(manager.getDeviceToken(), launch.form().get("di"));
        assertEquals("purchase", backEnd.received("e").get(1).form().get("m"));
    }
}
