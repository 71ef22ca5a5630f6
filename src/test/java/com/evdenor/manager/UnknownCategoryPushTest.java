/*
 * A push whose category the SDK does not know is still shown with its alert text. The button list
 * it carries is not turned into notification actions.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnknownCategoryPushTest {

    @Test
    public void anUnknownCategoryShowsTheNotificationWithoutButtons() {
        startSdk().handleMessage(push("alert", "Deal of the day", "orcl_category", "nope",
                "orcl_btns", "[{\"id\":\"buy\",\"action\":\"shop://buy\"}]"));

        waitFor(() -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("Deal of the day", n.extras.getString(Notification.EXTRA_TEXT));
        // With the category unknown, the notification ends up with no actions.
        assertNull(n.actions);
    }
}
