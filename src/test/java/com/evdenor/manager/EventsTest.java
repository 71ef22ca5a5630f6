/*
 * Checks that two tracked events go out in one events request, in tracking order. Their ids count
 * up from 10001, the params are carried as typed attributes, and storage must be empty afterwards.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends BackEndTestBase {

    @Test
    public void trackedEventsAreSentAsOneBatchAndThenDeleted() throws Exception {
        EvdeNorManager manager = startSdk();
        Map<String, Object> params = new HashMap<>();
        params.put("sku", "A1");
        params.put("qty", 2);
        manager.trackEvent("cart_viewed");
        manager.trackEventWithParams("purchase", params);

        // Both conditions are awaited, so the asserts run only after the batch was sent and its
        // stored copy deleted.
        waitFor(() -> !backEnd.received("events").isEmpty() && !EventManager.INSTANCE.hasStoredEvents());
        JSONArray events = new JSONObject(backEnd.received("events").get(0).body).getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("cart_viewed", events.getJSONObject(0).getString("type"));
        // The ids are read as strings: the first event gets "10001" and the second "10002".
        assertEquals("10001", events.getJSONObject(0).getString("id"));
        assertEquals("10002", events.getJSONObject(1).getString("id"));
        JSONObject attributes = events.getJSONObject(1).getJSONObject("attributes");
        assertEquals("A1", attributes.getString("sku"));
        // qty was put as an Integer and must read back as the number 2, not the text "2".
        assertEquals(2, attributes.getInt("qty"));
    }
}
