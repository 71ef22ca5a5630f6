/*
 * Turns a result sent back through ResultReceiver into a ServerResponse for each attached
 * callback. The result code becomes the status code, and three Bundle strings fill the body,
 * message and data fields. The Handler given to the constructor runs onReceiveResult, so the
 * callbacks run on that handler's thread.
 */
package com.evdenor.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;

/**
 * Delivers the results of API requests to the attached callbacks as {@code ServerResponse} objects.
 */
public final class CallbackResultReceiver extends ResultReceiver {
    /**
     * Callbacks notified when a result arrives.
     */
    private ArrayList<ResponseCallback> pendingCallbacks;

    public CallbackResultReceiver(Handler handler) {
        super(handler);
        this.pendingCallbacks = new ArrayList<>();
    }

    /**
     * @exclude
     * Package private
     */
    void addListener(ResponseCallback listener) {
        this.pendingCallbacks.add(listener);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // resultData must not be null. A key that is missing from the Bundle leaves the matching
        // field null.
        String body = resultData.getString("httpResultData");
        String contentType = resultData.getString("httpRequestContentType");
        String requestData = resultData.getString("httpRequestExtraData");

        if (pendingCallbacks != null) {
            for (ResponseCallback callback : pendingCallbacks) {
                // Each callback gets a fresh ServerResponse, so one callback that changes its copy
                // cannot affect what the next callback sees.
                ServerResponse serverResponse = new ServerResponse();
                serverResponse.setStatusCode(resultCode);
                serverResponse.setBody(body);
                serverResponse.setMessage(contentType);
                serverResponse.setData(requestData);
                callback.onResponse(serverResponse);
            }
        }
    }
}
