/*
 * Broadcast receiver that logs each incoming intent and makes ConnectivityMonitor recompute the
 * connectivity state and pass it to its listeners.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("PIOCR oR Dumping Intent...");
        PushUtils.logIntent(intent);

        ConnectivityMonitor.INSTANCE.notifyListeners(intent);
    }
}
