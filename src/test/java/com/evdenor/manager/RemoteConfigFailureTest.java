/*
 * The config fetch stamp, kept under TOKEN + API_KEY, is removed when the fetch made on an app
 * open fails.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFailureTest extends BackEndTestBase {

    @Test
    public void aFailedFetchOnAnAppOpenClearsTheLastFetchStamp() {
        EvdeNorManager manager = startSdk();
        // startSdk fetches the config once; the test waits for that fetch and for the stamp it
        // leaves.
        waitFor(() -> backEnd.received("fc").size() == 1);
        PreferenceStore prefs = new PreferenceStore(app());
        waitFor(() -> prefs.contains(TOKEN + API_KEY));
        // Moving the stamp back makes the explicit app open count as due for a fetch, and that
        // second fetch is the one answered with a 500.
        prefs.putString(TOKEN + API_KEY, "2020-01-01T00:00:00+0000");
        backEnd.failNext("fc", 500);

        manager.trackEvent("$ExplicitAppOpen");
        waitFor(() -> !prefs.contains(TOKEN + API_KEY));
        assertEquals(2, backEnd.received("fc").size());
    }
}
