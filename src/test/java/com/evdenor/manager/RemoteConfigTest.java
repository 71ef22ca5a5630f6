/*
 * A fetched config naming a globalRoutingUrl is stored at start, and later requests are sent
 * through it. For example, registration goes to /route/acct-token-1/ABC123_android/reg under that
 * URL.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest extends BackEndTestBase {

    @Test
    public void theFetchedConfigIsAppliedAndRoutesLaterRequests() {
        // Replaces the default config so that the fetch at start returns the routing URL.
        backEnd.putConfig(TOKEN, API_KEY, config(backEnd, API_KEY, backEnd.routingUrl()));
        EvdeNorManager manager = startSdk();
        // The test waits until the fetched URL has been saved, because registration reads the
        // route from there.
        waitFor(() -> backEnd.routingUrl().equals(new PreferenceStore(app()).getString("globalRoutingUrl")));
        assertEquals(1, backEnd.received("fc").size());

        manager.refreshState();
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null);
        assertEquals("/route/" + TOKEN + "/" + API_KEY + "/reg", backEnd.received("r").get(0).path);
    }
}
