/*
 * Checks that handleUrl with an empty string or with null starts no activity and does not throw.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.app;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkEmptyUrlTest {

    @Test
    public void emptyOrMissingUrlOpensNothing() {
        DeepLinkResolver resolver = DeepLinkResolver.getInstance(app());
        resolver.handleUrl("");
        resolver.handleUrl(null);
        // getNextStartedActivity returns null only if nothing was started, so either call opening
        // anything fails the test.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
