/*
 * Checks that a Firebase RemoteMessage with rsys_src and a p_event_action payload stores an in-app
 * action for promo_view. Tracking promo_view must then start an activity whose action extra
 * carries the decoded HTML.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdenor.manager.inapp.InAppAction;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InAppPushTest extends BackEndTestBase {

    @Test
    public void eventActionPushStoresAMessageThatItsEventShows() {
        String html = "<p>Welcome back, 50% off today</p>";
        String action = "{\"event_type\": \"promo_view\", \"start_ts\": \"2020-01-01T00:00:00+0000\", \"expiry_ts\": "
                + "\"2099-01-01T00:00:00+0000\", \"action_uri\": \"pio-ABC123://show_iam?html="
                + URLEncoder.encode(html, StandardCharsets.UTF_8) + "\"}";
        EvdeNorManager manager = startSdk();
        openApp();
        // The message is built directly with the Firebase builder, so only the two data keys shown
        // are present.
        manager.handleMessage(new RemoteMessage.Builder("123456789@fcm.googleapis.com")
                .addData("rsys_src", "orcl").addData("p_event_action", action).build());
        PreferenceStore prefs = new PreferenceStore(app());
        waitFor(() -> prefs.contains("promo_view_actionuri"));

        manager.trackEvent("promo_view");
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(html, ((InAppAction) shown[0].getSerializableExtra("action")).getHtml());
    }
}
