/*
 * Checks that stored event actions show only inside their start-to-expiry window. One not yet
 * started and one long expired both stay silent when tracked. On the next app open the expired one
 * is removed from preferences while the future one stays. Because the first answer set
 * next_req_time far ahead, the second open must make no new "iam" fetch.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.eventAction;
import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppOutsideWindowTest extends BackEndTestBase {

    @Test
    public void messagesOutsideTheirWindowDoNotShowAndExpiredOnesArePurged() {
        String formLink = backEnd.putContent("/forms/promo.html", "text/html", "<p>promo</p>".getBytes());
        backEnd.putInApp(API_KEY, "{\"next_req_time\": \"2099-01-01T00:00:00+0000\", \"event_actions\": ["
                + eventAction("later_view", "2098-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000", formLink) + ", "
                + eventAction("old_view", "2000-01-01T00:00:00+0000", "2000-01-02T00:00:00+0000", formLink) + "]}");
        EvdeNorManager manager = startSdk();
        openApp();
        PreferenceStore prefs = new PreferenceStore(app());
        waitFor(() -> prefs.contains("later_view_actionuri") && prefs.contains("old_view_actionuri"));

        manager.trackEvent("later_view");
        manager.trackEvent("old_view");
        RequestWorker.drain();
        assertNull(shadowOf(app()).getNextStartedActivity());

        openApp();
        // old_view's window ended long ago, so its _startts key must be gone after the second
        // open, while later_view's remains.
        assertFalse(prefs.contains("old_view_startts"));
        assertTrue(prefs.contains("later_view_startts"));
        RequestWorker.drain();
        assertEquals(1, backEnd.received("iam").size());
    }
}
