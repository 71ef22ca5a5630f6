/*
 * Plays the push service for the tests. It builds FCM messages that carry the SDK's rsys_src
 * marker and reads back every notification posted to the NotificationManager. It also encodes PNG
 * images for the back end to serve.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/** Plays the push service: messages as it hands them to the app, and the notifications shown. */
final class PushTestSupport {

    private PushTestSupport() {
    }

    /** An SDK push (rsys_src=orcl) with the given key/value data. */
    static RemoteMessage push(String... data) {
        // The marker is added before the caller's data, so a caller passing its own rsys_src
        // replaces it.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("123456789@fcm.googleapis.com").addData("rsys_src", "orcl");
        // Data is read as key/value pairs: push("title", "Sale") adds title=Sale. An odd number of
        // strings throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    static List<Notification> shown() {
        // Returns every notification posted so far in the test; the tests pick entries by the
        // order in which their pushes were handled.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A PNG image of the given size, as the back end serves it. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the JVM's ImageIO because the tests run off-device; a new TYPE_INT_RGB image of the
        // given size is all black.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
