/*
 * Checks the in-app message flow. A launcher activity start makes the SDK fetch event actions for
 * the device from "iam", store each one under its event type, and download the linked form.
 * Tracking that event then starts EvdeNorMessageViewActivity showing the form HTML, and tracking
 * it again starts nothing. The eventAction and openApp helpers are reused by other in-app tests.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest extends BackEndTestBase {

    static final String HTML = "<html><body><h1>Summer sale: 20% off + free shipping</h1></body></html>\n";

    /** One event action as iam/ lists it: a show_iam URI (api-key scheme) pointing at the form link. */
    static String eventAction(String event, String start, String expiry, String formLink) {
        // The engagement id is eng- plus the event, and the action URI scheme is pio- plus
        // API_KEY. The form link is Uri-encoded so it stays a single url query value.
        return "{\"ei\": \"eng-" + event + "\", \"p_event_action\": {\"event_type\": \"" + event + "\", \"start_ts\": \""
                + start + "\", \"expiry_ts\": \"" + expiry + "\", \"action_uri\": \"pio-" + API_KEY
                + "://show_iam?url=" + Uri.encode(formLink) + "\"}}";
    }

    static void openApp() {
        // The MAIN intent with the LAUNCHER category mimics an app open, and setup takes the
        // activity through create, start and resume.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void appOpenFetchesMessagesAndTheirEventShowsOneOnce() {
        String formLink = backEnd.putContent("/forms/sale.html", "text/html", HTML.getBytes(StandardCharsets.UTF_8));
        // a bare flag in an action URI is skipped
        String flagged = eventAction("wish_view", "2020-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000",
                backEnd.putContent("/forms/wish.html", "text/html", HTML.getBytes(StandardCharsets.UTF_8))).replace("show_iam?", "show_iam?fs&");
        // The flagged entry inserts fs& before url, yet both entries must still be stored under
        // their event keys.
        backEnd.putInApp(API_KEY, "{\"event_actions\": [" + eventAction("cart_view", "2020-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000", formLink) + ", " + flagged + "]}");
        EvdeNorManager manager = startSdk();
        openApp();

        PreferenceStore prefs = new PreferenceStore(app());
        waitFor(() -> prefs.contains("cart_view_actionuri") && prefs.contains("wish_view_actionuri"));
        assertEquals(manager.getDeviceToken(), backEnd.received("iam").get(0).query.get("deviceId"));
        // The cart_view form must have been downloaded exactly once before any event is tracked.
        assertEquals(1, backEnd.received("/forms/sale.html").size());

        manager.trackEvent("cart_view");
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(EvdeNorMessageViewActivity.class.getName(), shown[0].getComponent().getClassName());
        EvdeNorMessageViewActivity view = Robolectric.buildActivity(EvdeNorMessageViewActivity.class, shown[0]).setup().get();
        // The WebView sits two levels below the content frame: the content frame's first child,
        // then that child's first child.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(HTML, shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Tracking the same event again must start nothing, so each message shows once. drain
        // makes sure the queued work ran before the check.
        manager.trackEvent("cart_view");
        RequestWorker.drain();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
