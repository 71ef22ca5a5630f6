/*
 * Drives NotificationExtender the way the push library's host would. Each received notification is
 * stored as a row in NotificationDatabase's notifications table. The row holds the title, body,
 * launch URL, the uuid from the AsyncStorage "user" item, a received date and seen=0.
 * onNotificationProcessing returns false, which leaves the host to show the notification.
 */
package com.pelretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the host: creates the service as Android would and hands it one received notification. */
    private boolean receive(String id) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.notificationID = id;
        result.payload.title = "Title " + id;
        result.payload.body = "Body " + id;
        result.payload.launchURL = "https://example.com/" + id;
        // Each notification gets a freshly created service, as the host would create one.
        return Robolectric.buildService(NotificationExtender.class).create().get().onNotificationProcessing(result);
    }

    /** Writes an item as AsyncStorage's multiSet does. */
    private void storeUser(String json) {
        // INSERT OR REPLACE means a second write to the "user" key replaces the first.
        ReactDatabaseSupplier.getInstance(app).get().execSQL(
                "INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?)", new Object[] {"user", json});
    }

    private Cursor row(String id) {
        Cursor c = NotificationDatabase.getInstance(app).getReadableDatabase().query("notifications",
                new String[] {"title", "body", "url", "uuid", "receivedDate", "seen"}, "notificationId=?",
                new String[] {id}, null, null, null);
        // Exactly one row per notification id, so a missing or duplicate row fails here.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    @Test
    public void storesEachReceivedNotificationWithTheUsersUuidAndLetsTheHostShowIt() {
        storeUser("{\"uuid\":\"u-42\",\"name\":\"Ada\"}");

        assertFalse(receive("n1"));

        try (Cursor c = row("n1")) {
            assertEquals("Title n1", c.getString(0));
            assertEquals("Body n1", c.getString(1));
            assertEquals("https://example.com/n1", c.getString(2));
            assertEquals("u-42", c.getString(3));
            // The date is stored as text in the form yyyy-MM-dd HH:mm:ss.
            assertTrue(c.getString(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals(0, c.getInt(5));
        }
    }

    @Test
    public void storesANullUuidWithoutAUserOrItsUuid() {
        // n2 arrives before any user is stored, and n3 arrives with a user that has no uuid; both
        // rows get a null uuid.
        assertFalse(receive("n2"));
        storeUser("{\"name\":\"Ada\"}");
        assertFalse(receive("n3"));

        for (String id : new String[] {"n2", "n3"}) {
            try (Cursor c = row(id)) {
                assertEquals("Title " + id, c.getString(0));
                assertNull(c.getString(3));
            }
        }
    }
}
