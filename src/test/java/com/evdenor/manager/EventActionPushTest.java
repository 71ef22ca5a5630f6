/*
 * Checks that a push with a p_event_action payload shows no notification. Instead it stores the
 * action URI, start and expiry under preference keys prefixed with the event type. The test does
 * not extend BackEndTestBase, and only preferences and shown notifications are checked.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventActionPushTest {

    @Test
    public void eventActionPushStoresTheInAppMessageForItsEvent() {
        // The URI stays percent-encoded, and the stored value must equal this exact string, so it
        // is kept verbatim.
        String uri = "pio-ABC123://show_iam?html=%3Cp%3EHi%3C%2Fp%3E";
        startSdk().handleMessage(push("p_event_action", "{\"action_uri\":\"" + uri + "\",\"event_type\":\"cart_viewed\","
                + "\"start_ts\":\"2020-01-01T00:00:00+00:00\",\"expiry_ts\":\"2099-01-01T00:00:00+00:00\"}"));

        PreferenceStore prefs = new PreferenceStore(app());
        waitFor(() -> prefs.contains("cart_viewed_actionuri"));
        assertEquals(uri, prefs.getString("cart_viewed_actionuri"));
        assertEquals("2020-01-01T00:00:00+00:00", prefs.getString("cart_viewed_startts"));
        // The expiry_ts field is stored under the _endts suffix, while start_ts goes under
        // _startts.
        assertEquals("2099-01-01T00:00:00+00:00", prefs.getString("cart_viewed_endts"));
        assertEquals(0, shown().size());
    }
}
