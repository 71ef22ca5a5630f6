/*
 * One test sends an invalid badge and then a valid one, and expects exactly one badge broadcast,
 * carrying the valid count.
 */
package com.evdenor.manager;

import static com.evdenor.manager.BadgePushTest.badgeBroadcasts;
import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadBadgePushTest {

    @Test
    public void aBadgeThatIsNoNumberIsIgnored() {
        EvdeNorManager manager = startSdk();
        manager.handleMessage(push("mc_badge", "3a"));
        manager.handleMessage(push("mc_badge", "2")); // handled after the first

        // Had "3a" produced a broadcast, the first one would not carry 2. The -1 default makes the
        // check fail when the extra is missing.
        waitFor(() -> badgeBroadcasts().size() == 1);
        assertEquals(2, badgeBroadcasts().get(0).getIntExtra("badge_count", -1));
    }
}
