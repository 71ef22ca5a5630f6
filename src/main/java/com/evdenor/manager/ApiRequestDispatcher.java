/*
 * Hands an API request to a background job. send copies the parameters into an intent for
 * PIOAPIConnectorService and attaches a receiver bound to the main looper, so the listener gets
 * its response on the main thread once the service reports back.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * @exclude
 * Package private
 */
final class ApiRequestDispatcher {
    public void send(Context context, Map<String, String> params,
                     ResponseCallback listener) {
        PushUtils.logMap(params);
        Handler handler = new Handler(Looper.getMainLooper());
        CallbackResultReceiver receiver = new CallbackResultReceiver(handler);
        receiver.addListener(listener);

        // Copied into a HashMap because putExtra takes a Serializable, and the Map interface is
        // not one.
        HashMap<String, String> requestParams = new HashMap<>(params);
        Intent intent = new Intent(context, PIOAPIConnectorService.class);
        intent.putExtra("requestParams", requestParams);
        intent.putExtra("resultReceiver", receiver);
        intent.setClassName(context, PIOAPIConnectorService.class.getName());
        JobIntentService.enqueueWork(context,
                PIOAPIConnectorService.class,
                3000,
                intent);
    }
}
