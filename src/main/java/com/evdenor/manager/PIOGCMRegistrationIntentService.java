/*
 * onHandleWork initialises DeviceInfoProvider, fetches and stores the token, and then calls
 * RegistrationManager.registerDevice whichever branch ran.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Gets the device token for the "sender" from the push service, stores it and registers the
 * device with the back end. A failure goes through the REGISTRATION error path, which schedules
 * the retry.
 */
public class PIOGCMRegistrationIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // This is initialised before any of the setters below are used.
        DeviceInfoProvider.INSTANCE.init(context);
        try {
            String token = FirebaseInstanceId.getInstance(context).getToken(intent.getStringExtra("sender"), "FCM");
            Logger.debug("PIOGCMRS oHW Device Token: " + token);
            DeviceInfoProvider.INSTANCE.setDeviceToken(token);
            // A token was obtained, so the retry backoff starts from 0 again.
            DeviceInfoProvider.INSTANCE.setRetryBackoffTime(0);
            // This is the last step of the try, so a NameNotFoundException still leaves the token
            // and backoff already stored.
            DeviceInfoProvider.INSTANCE.setLastVersion(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (IOException e) {
            Logger.error("PIOGCMRS oHW Token unavailable: " + e.getMessage());
            // The failure is passed on as a REGISTRATION intent carrying the message under
            // "error". PushAsyncTask handles it directly in-process; it is not broadcast.
            Intent errorIntent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            errorIntent.putExtra("error", e.getMessage());
            new PushAsyncTask(context).onPushBroadcast(errorIntent);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.getMessage());
        }
        RegistrationManager.INSTANCE.registerDevice();
    }
}
