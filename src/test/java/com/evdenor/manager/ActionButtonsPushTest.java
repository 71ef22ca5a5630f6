/*
 * One test traces a push with action buttons from the notification, through
 * EvdeNorActivityLauncher, to the activity it opens.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionButtonsPushTest {

    @Test
    public void predefinedCategoryGivesOneActionPerButtonThatOpensItsAction() throws Exception {
        startSdk().handleMessage(push("alert", "Deal of the day", "ei", "e5", "orcl_category", "promo",
                "orcl_btns", "[{\"id\":\"buy\",\"action\":\"shop://buy\"},{\"id\":\"later\",\"action\":\"shop://later\"}]"));

        waitFor(() -> shown().size() == 1);
        Notification.Action[] actions = shown().get(0).actions;
        assertEquals(2, actions.length);
        // The titles come from the "promo" category, not from the button ids in orcl_btns.
        assertEquals("Buy now", actions[0].title.toString());
        assertEquals("Later", actions[1].title.toString());

        // Sending the first button's PendingIntent starts the launcher. Building and creating it
        // runs onCreate, which opens the action.
        actions[0].actionIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(EvdeNorActivityLauncher.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, tap).create();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("shop://buy", opened.getDataString());
        assertEquals("e5", opened.getStringExtra("ei"));
    }
}
