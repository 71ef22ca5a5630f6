// Stand-in for OneSignal's NotificationExtenderService: the service an app extends to see each
// received notification; the host (the push SDK) starts it and calls onNotificationProcessing.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {
    /** Returns true when the app displayed or dropped the notification itself. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
