/*
 * Checks that a push whose picture URL cannot be loaded still posts its notification, titled as
 * sent, with the big text template instead of a picture layout.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokenPicturePushTest extends BackEndTestBase {

    @Test
    public void aBrokenPictureStillShowsTheNotification() throws Exception {
        String url = "https://" + backEnd.host() + "/content/broken.png"; // never put: 404
        startSdk().handleMessage(push("title", "Sale", "alert", "No picture", "p_img", url));

        waitFor(() -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        // A BigTextStyle template shows that no picture style was applied, so the failed image
        // load did not stop the notification.
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
