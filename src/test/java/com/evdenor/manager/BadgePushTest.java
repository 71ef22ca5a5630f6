/*
 * Checks the SDK's badge count handling under Robolectric. Two routes are tested: a push carrying
 * mc_badge, and a direct setBadgeCount call. Each must end in a launcher badge broadcast, and the
 * count must either be stored in preferences or be reported to the back end. Both tests read the
 * broadcasts recorded by the shadow application, so they see only what was sent during the test.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BadgePushTest extends BackEndTestBase {

    /**
     * Keeps only broadcasts with the badge update action, so other broadcasts the SDK sends cannot
     * shift the entry read with get(0).
     */
    static List<Intent> badgeBroadcasts() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void badgeCountIsStoredAndAppliedToTheLauncherIcon() {
        // The push holds only mc_badge with the string "4". The test expects the int 4 in the
        // broadcast and in preferences, and no notification shown.
        startSdk().handleMessage(push("mc_badge", "4"));

        waitFor(() -> badgeBroadcasts().size() == 1);
        Intent badge = badgeBroadcasts().get(0);
        assertEquals(4, badge.getIntExtra("badge_count", -1));
        assertEquals(app().getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(4, new PreferenceStore(app()).getInt("msg_center_badge_count"));
        assertEquals(0, shown().size());
    }

    @Test
    public void aCountSentToTheBackEndIsAppliedOnItsAnswer() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A default handler collects exceptions from background threads, which would otherwise not
        // fail the test. The list is copy-on-write because worker threads add to it while the test
        // thread reads it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        startSdk();
        MessageCenterBadgeManager.getInstance(app()).setBadgeCount(3, true);

        // drain runs the queued requests before the asserts. The count 3 must then appear both in
        // the broadcast and as the badgeCount query value of the first "ub" request.
        RequestWorker.drain();
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(3, badgeBroadcasts().get(0).getIntExtra("badge_count", -1));
        assertEquals("3", backEnd.received("ub").get(0).query.get("badgeCount"));
    }
}
