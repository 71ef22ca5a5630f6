package com.evdenor.manager;

import static com.evdenor.manager.InAppMessageTest.openApp;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evdenor.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterOtherKeyTest {

    private BackEndStandIn backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = startBackEnd();
        backEnd.putInbox(API_KEY, MessageCenterTest.INBOX);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void inboxAnsweredForAnotherApiKeyIsNotStored() {
        // the back end's config moves the app to another api key: the config refresh of the app
        // open is answered before the inbox request that the same open sent with the old key
        backEnd.putConfig(TOKEN, API_KEY, "{\"evdenor\": {\"apiKey\": \"XYZ789_android\", \"accountToken\": \""
                + TOKEN + "\", \"apiHost\": \"" + backEnd.host() + "\"}, \"google\": {\"projectId\": \"123456789\"}}");
        EvdeNorManager manager = startSdk();
        PreferenceStore prefs = new PreferenceStore(app());
        prefs.putBoolean("messageCenterEnabled", true);
        RequestWorker.hold();
        openApp();
        RequestWorker.release();

        RequestWorker.drain();
        assertEquals("XYZ789_android", manager.getUserId());
        assertEquals(API_KEY, backEnd.received("i").get(0).apiKey);
        assertFalse(DatabaseHelper.getInstance(app()).hasRows("InboxMessage"));
        assertNull(prefs.getString("next_req_time"));
    }
}
