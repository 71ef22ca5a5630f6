/*
 * Checks that an in-app fetch answered with HTTP 429 is tried again. The first request fails, and
 * the main looper is advanced one second per poll until a second fetch is recorded.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InAppRetryTest extends BackEndTestBase {

    @Test
    public void tooManyRequestsRetriesTheFetchAfterABackoff() {
        backEnd.putInApp(API_KEY, "{\"event_actions\": []}");
        backEnd.failNext("iam", 429);
        startSdk();
        openApp();
        waitFor(() -> backEnd.received("iam").size() == 1);

        waitFor(() -> {
            // Idling a simulated second on each poll moves the delayed retry forward. Without
            // advancing the clock, the backoff would never elapse in the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return backEnd.received("iam").size() == 2;
        });
    }
}
