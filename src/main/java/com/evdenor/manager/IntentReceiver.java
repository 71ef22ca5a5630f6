package com.evdenor.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver class for broadcast intents
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // trigger an async task to process this intent
        new PushAsyncTask(context.getApplicationContext()).execute(intent);

        // Only ordered broadcasts carry a result back to the sender.
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }
}
