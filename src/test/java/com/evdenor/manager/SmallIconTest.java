/*
 * A drawable id passed to setBadgeCount becomes the small icon of later notifications. A "badge"
 * value that names no drawable falls back to the platform's sym_def_app_icon.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallIconTest {

    @Test
    public void setBadgeCountGivesTheNotificationItsIcon() {
        EvdeNorManager manager = startSdk();
        // The value passed here is a drawable resource id, not a count.
        manager.setBadgeCount(R.drawable.evdenor_ic_close);
        manager.handleMessage(push("alert", "With our icon"));

        waitFor(() -> shown().size() == 1);
        assertEquals(R.drawable.evdenor_ic_close, shown().get(0).getSmallIcon().getResId());
    }

    @Test
    public void aBadgeNamingNoDrawableFallsBackToTheDefaultIcon() {
        // Neither setBadgeCount nor an application icon is set here, so the fallback icon shows
        // through.
        startSdk().handleMessage(push("alert", "With a lost icon", "badge", "no_such_icon"));

        waitFor(() -> shown().size() == 1);
        assertEquals(android.R.drawable.sym_def_app_icon, shown().get(0).getSmallIcon().getResId());
    }
}
