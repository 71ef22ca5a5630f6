/*
 * Covers DeepLinkResolver.handleUrl. Custom-scheme and plain web URLs open as ACTION_VIEW intents
 * exactly as given. URLs pointing at /pub/ content on the back end are fetched first, and the link
 * from the JSON answer is opened instead. The executeRsysWebUrl preference turns opening off and
 * reports each URL to the registered ResolveListener.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends BackEndTestBase {

    /**
     * Polls until an activity start is recorded, because pub links are resolved through a network
     * request first. The one-element array lets the lambda hand the intent back out.
     */
    private static String opened() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        return next[0].getDataString();
    }

    @Test
    public void handleUrlOpensCustomAndWebLinksAndResolvesPubWebLinks() {
        String pacc = backEnd.putContent("/pub/pacc", "application/json",
                "{\"mobileDeepLinkUrl\": \"myshop://product/7\", \"webLinkUrl\": \"https://www.example.com/p/7\"}".getBytes());
        String pcc = backEnd.putContent("/pub/pcc", "application/json", "{\"webLinkUrl\": \"https://www.example.com/p/8\"}".getBytes());
        DeepLinkResolver resolver = DeepLinkResolver.getInstance(app());

        resolver.handleUrl("myshop://product/42");
        assertEquals("myshop://product/42", opened());
        resolver.handleUrl("https://www.example.com/sale");
        assertEquals("https://www.example.com/sale", opened());
        // The pacc answer has both a mobile deep link and a web link, and the mobile one is
        // opened. The _ri_ query parameter must be passed through to the fetch unchanged.
        resolver.handleUrl(pacc + "?_ri_=abc");
        assertEquals("myshop://product/7", opened());
        assertEquals("abc", backEnd.received("/pub/pacc").get(0).query.get("_ri_"));
        // The pcc answer has only webLinkUrl, so that web link is opened.
        resolver.handleUrl(pcc);
        assertEquals("https://www.example.com/p/8", opened());

        // in execute mode listeners hear of each URL instead of it opening
        new PreferenceStore(app()).putBoolean("executeRsysWebUrl", true);
        List<String> heard = new ArrayList<>();
        resolver.addListener(new ResolveListener() {
            public void onResolveSucceeded(String url, String deepLink, String webLink) {
                heard.add("resolved " + url);
            }

            public void onResolveFailed(String url, String error) {
                heard.add("failed " + url);
            }
        });
        // In this mode the custom-scheme URL is reported as resolved and the plain web URL as
        // failed, in call order, and no activity is started.
        resolver.handleUrl("myshop://product/42");
        resolver.handleUrl("https://www.example.com/sale");
        assertEquals(Arrays.asList("resolved myshop://product/42", "failed https://www.example.com/sale"), heard);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
