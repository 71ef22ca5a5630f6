/*
 * Runs the message center end to end: with the center enabled and an identity set, an app open
 * sends one "i" inbox request. Its answer fills the InboxMessage and FormLink tables. A second
 * open sends nothing, because the stored next request time has not been reached.
 */
package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest extends BackEndTestBase {

    /**
     * The inbox answer served by the back end: one message with a subject, deeplink_url and
     * form_link. Its next_req_time is later than the test's clock, which is what keeps the second
     * app open from fetching again.
     */
    static final String INBOX = "{\"next_req_time\": \"2099-01-01T00:00:00+0000\", \"messages\": [{\"id\": \"m1\", "
            + "\"subject\": \"Welcome\", \"message\": \"Hello there\", \"message_center_name\": \"ORCL_RI_ALL\", "
            + "\"sent_ts\": \"2026-01-01T00:00:00+0000\", \"expiry_ts\": \"2099-01-01T00:00:00+0000\", "
            + "\"deeplink_url\": \"myapp://inbox/m1\", \"form_link\": \"https://content.example/m1.html\"}]}";

    @Before
    public void setUp() throws Exception {
        backEnd.putInbox(API_KEY, INBOX);
    }

    @Test
    public void appOpenFetchesTheInboxIntoTheDatabaseAndHonoursTheNextRequestTime() {
        EvdeNorManager manager = startSdk();
        manager.setMessageCenterEnabled(true);
        manager.setIdentity("user 7");
        openApp();

        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The test waits for the FormLink rows before reading either table.
        waitFor(() -> db.hasRows("FormLink"));
        // The first inbox request's query carries ver=2, the device token as deviceId and the
        // identity set above as userID.
        Map<String, String> query = backEnd.received("i").get(0).query;
        assertEquals("2", query.get("ver"));
        assertEquals(manager.getDeviceToken(), query.get("deviceId"));
        assertEquals("user 7", query.get("userID"));
        List<ContentValues> inbox = db.queryLimit("InboxMessage", 10);
        assertEquals(1, inbox.size());
        assertEquals("Welcome", inbox.get(0).getAsString("subject"));
        assertEquals("myapp://inbox/m1", inbox.get(0).getAsString("deeplink_url"));
        // The form_link of the message lands in its own FormLink table rather than on the
        // InboxMessage row.
        assertEquals("https://content.example/m1.html", db.queryLimit("FormLink", 10).get(0).getAsString("form_link"));

        openApp();
        // Draining first means any request the second open had queued would already have reached
        // the back end, so a count of one shows that no request was sent.
        RequestWorker.drain();
        assertEquals(1, backEnd.received("i").size());
    }
}
