/*
 * Shows how a plain SDK push becomes a notification. The title and alert become the title, text
 * and big text, posted on RSYS_Default_Channel with the app's icon. Without a title, the
 * notification uses the app label, or else the alert cut to 30 characters plus "...". A "badge"
 * value naming a drawable sets the small icon.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    @Test
    public void plainPushShowsANotification() {
        EvdeNorManager manager = startSdk();
        // The icon is set on the application info before the push is handled, so the small icon
        // resolves to ic_dialog_info.
        app().getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
        RemoteMessage message = push("title", "Sale", "alert", "Half price today");
        // push() adds the rsys_src marker, which is what makes the SDK claim this message.
        assertTrue(manager.isEvdeNorMessage(message));
        manager.handleMessage(message);

        waitFor(() -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Half price today", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("RSYS_Default_Channel", n.getChannelId());
        assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());

        // no title: the app label, else the alert cut at 30; the icon named by "badge"
        manager.handleMessage(push("alert", "A very long alert that goes past thirty characters", "badge", "evdenor_ic_close"));
        waitFor(() -> shown().size() == 2);
        // The label is set only after the second notification is shown, so the second push had no
        // label and fell back to the cut alert.
        app().getApplicationInfo().nonLocalizedLabel = "Shop";
        manager.handleMessage(push("alert", "Labelled"));
        waitFor(() -> shown().size() == 3);
        // The first 30 characters of the alert, "A very long alert that goes pa", followed by
        // "...".
        assertEquals("A very long alert that goes pa...", shown().get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.evdenor_ic_close, shown().get(1).getSmallIcon().getResId());
        assertEquals("Shop", shown().get(2).extras.getString(Notification.EXTRA_TITLE));
    }
}
