package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches InApp messages
 */
class InAppFetcher extends BaseRequestManager {
    /**
     * Allows one list request at a time through requestInProgress. Results go to a single
     * listener.
     */
    private ServerResponseListener listener;
    private boolean requestInProgress;

    private String lastResponse;

    protected String buildUrl() {
        String url = ConfigManager.INSTANCE.buildInAppUrl(context, RequestType.TYPE_INAPP_MSG);
        Logger.verbose("PIOIAMReqM gRU " +  url);
        Logger.verbose("[PIOInApp] Fetch In-App messages, URL: " + url);
        return url;
    }

    /**
     * Only body, message and status code are copied into a new ServerResponse. Without a listener
     * the result is dropped.
     */
    private void notifyResult(boolean success, String body, String error, String message, int statusCode) {
        if (listener != null) {
            ServerResponse result = new ServerResponse();
            result.setBody(body);
            result.setStatusCode(statusCode);
            result.setMessage(message);
            if (success) {
                listener.onSuccess(result);
            } else {
                listener.onFailure(result);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }


    /**
     * Method to fetch InApp messages data
     */
    public void fetch() {

        // The flag is set before sendRequest and cleared only when onResponse receives a non-null
        // response.
        if (requestInProgress) {
            Logger.verbose("PIOIAMMReqM fIAMM Request already in progress... ignoring the new request");
            Logger.debug("[PIOInApp] Not fetching In-App messages. Error: Previous request is in progress.");
            return;
        }

        String url = buildUrl();

        if (!TextUtils.isEmpty(url)) {
            requestInProgress = true;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("httpRequestUrl", url);
            parameters.put("httpRequestHeaderAccept", "application/json");
            parameters.put("httpRequestType", "GET");
            sendRequest(parameters);
        } else {
            // The listener receives a failure with a null body. The text goes only to the
            // error parameter.
            notifyResult(false, null, "IAM Fetch not supported", null, 0);
            Logger.debug("[PIOInApp] Unable to create URL for InApp message");
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        if (response != null) {
            requestInProgress = false;
            // Both 200 and 202 count as success. On any other code the server body is passed only
            // as error, so the listener's body is null.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                Logger.debug("PIOIAMReqM oS IAM Received Successfully");
                lastResponse = response.getBody();
                notifyResult(true, lastResponse,
                        null, response.getMessage(), response.getStatusCode());
            } else {
                Logger.verbose("PIOIAMReqM oF " + response.getBody());
                notifyResult(false, null, response.getBody(), response.getMessage(), response.getStatusCode());
            }
        }
    }

    public void setListener(ServerResponseListener listener) {
        this.listener = listener;
    }
}
