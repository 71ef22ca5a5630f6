/*
 * Checks that an inbox answer is dropped when the remote config has already moved the app to
 * another api key. The answer leaves no InboxMessage rows and no next_req_time preference behind.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterOtherKeyTest extends BackEndTestBase {

    @Before
    public void setUp() throws Exception {
        // The inbox is served only under the original API_KEY, which is the key the app open sends
        // its inbox request with.
        backEnd.putInbox(API_KEY, MessageCenterTest.INBOX);
    }

    @Test
    public void inboxAnsweredForAnotherApiKeyIsNotStored() {
        // the back end's config moves the app to another api key: the config fetched at start is
        // answered before the inbox request that the app open sent with the old key
        backEnd.putConfig(TOKEN, API_KEY, config(backEnd, "XYZ789_android", null));
        // Parks the request worker so that the config fetch queued by startSdk and the inbox
        // request queued by openApp both wait, then run in order once released.
        RequestWorker.hold();
        EvdeNorManager manager = startSdk();
        manager.setMessageCenterEnabled(true);
        openApp();
        RequestWorker.release();

        // Waits until every queued request has been answered and its callback has run, so the
        // checks below see the final state.
        RequestWorker.drain();
        assertEquals("XYZ789_android", manager.getUserId());
        // The request itself went out under the old key, so only the handling of its answer can
        // have kept the inbox out of the database.
        assertEquals(API_KEY, backEnd.received("i").get(0).apiKey);
        assertFalse(DatabaseHelper.getInstance(app()).hasRows("InboxMessage"));
        assertNull(new PreferenceStore(app()).getString("next_req_time"));
    }
}
