/*
 * Checks that while the device is offline a request is answered through the handler with the
 * no-connection message. The queued work is then sent once a connectivity broadcast arrives with
 * the network back.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends BackEndTestBase {

    @Test
    public void offlineRequestsAnswerMinusOneAndAreSentWhenTheNetworkReturns() {
        EvdeNorManager manager = startSdk();
        Results results = new Results();
        manager.setHandler(results);
        manager.refreshState();
        // The first handler call comes from the online refresh, so the offline error is expected
        // as the second entry.
        waitFor(() -> results.told.size() == 1);
        setOnline(false);
        manager.setHandler(results);
        manager.setIdentity("user-42");
        manager.trackEvent("cart_viewed");
        waitFor(() -> results.told.size() == 2);
        assertEquals("No internet connection available", results.told.get(1));

        setOnline(true);
        // Restoring the network is followed by the CONNECTIVITY_ACTION broadcast, after which the
        // queued event and exactly one "r" request must go out.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> backEnd.received("events").size() == 1);
        assertEquals(1, backEnd.received("r").size());

        // A second refresh sends another "r" request, and its form must carry the identity that
        // was set while offline.
        manager.refreshState();
        waitFor(() -> backEnd.received("r").size() == 2);
        assertEquals("user-42", backEnd.registration(manager.getDeviceToken()).get("usr"));
    }
}
