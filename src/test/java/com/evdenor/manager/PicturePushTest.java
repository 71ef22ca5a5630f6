/*
 * A push naming a picture in p_img makes the SDK fetch that picture from the back end exactly
 * once. The SDK then shows it in a big-picture notification whose summary text is the alert.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturePushTest extends BackEndTestBase {

    @Test
    public void pictureIsDownloadedAndShownBig() throws Exception {
        // putContent returns the URL the picture is served at, which the push then carries as
        // p_img.
        String url = backEnd.putContent("/content/sale.png", "image/png", png(200, 100));
        startSdk().handleMessage(push("title", "Sale", "alert", "See the picture", "p_img", url));

        waitFor(() -> shown().size() == 1);
        Notification n = shown().get(0);
        // Exactly one request for the picture path reached the back end.
        assertEquals(1, backEnd.received("/content/sale.png").size());
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("See the picture", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // The served image is 200 by 100, so a bitmap wider than tall shows that the picture's
        // proportions reached the notification.
        assertTrue(picture.getWidth() > picture.getHeight());
    }
}
