// Stand-in for OneSignal's OSNotificationPayload: the received notification's fields the app reads.
package com.onesignal;

public class OSNotificationPayload {
    /**
     * Holds only four of the library's payload fields.
     */
    public String notificationID;
    public String title;
    public String body;
    public String launchURL;
}
