/*
 * Checks that an event batch answered with HTTP 500 stays stored with its retry count raised to
 * one. A connectivity broadcast must then resend the same batch and clear the store.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsRetryTest extends BackEndTestBase {

    @Test
    public void aFailedBatchIsKeptAndSentAgain() {
        EvdeNorManager manager = startSdk();
        backEnd.failNext("events", 500);
        manager.trackEvent("cart_viewed");
        waitFor(() -> backEnd.received("events").size() == 1);
        // Waiting for the retry count, not just the request, makes sure the failure was recorded
        // before the resend is triggered.
        waitFor(() -> EventManager.INSTANCE.getNextBatch().getRetryCount() == 1);
        assertTrue(EventManager.INSTANCE.hasStoredEvents());

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !EventManager.INSTANCE.hasStoredEvents());
        assertEquals(2, backEnd.received("events").size());
        // sent_at is stripped from both bodies because it differs per send. Everything else must
        // match, which shows the stored batch is resent as it was.
        assertEquals(backEnd.received("events").get(0).body.replaceAll("\"sent_at\":\"[^\"]*\"", ""),
                backEnd.received("events").get(1).body.replaceAll("\"sent_at\":\"[^\"]*\"", ""));
        assertFalse(EventManager.INSTANCE.hasStoredEvents());
    }
}
