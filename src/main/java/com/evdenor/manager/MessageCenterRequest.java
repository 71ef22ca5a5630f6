/*
 * Sends one GET request for a message center through BaseRequestManager and relays the outcome to
 * a single ServerResponseListener. requestMessages refuses to start while an earlier request is
 * pending. It builds the URL from ConfigManager's base plus the URL-encoded name and passes
 * request metadata, with the API key as extra data, to sendRequest. onResponse clears the pending
 * flag and maps HTTP 200 and 202 to success and every other status to failure.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class MessageCenterRequest extends BaseRequestManager {
    private ServerResponseListener listener;
    /**
     * Set just before sendRequest and cleared only when onResponse receives a non-null response.
     */
    private boolean inProgress;
    private String lastResponse;
    private String messageCenterName;

    /**
     * The body is the response body on success and the error text on failure. The status code is
     * not copied.
     */
    private void notifyResult(boolean success, String body, String error, String message, String data) {
        // Without a listener the result is dropped.
        if (listener != null) {
            ServerResponse response = new ServerResponse();
            response.setBody(success ? body : error);
            response.setMessage(message);
            response.setData(data);
            if (success)
                listener.onSuccess(response);
            else {
                listener.onFailure(response);
            }
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        if (response != null) {
            inProgress = false;
            // 202 Accepted is treated as success, just like 200.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                Logger.debug(("PIOMCReqM oS MC Received Successfully"));
                lastResponse = response.getBody();
                notifyResult(true, response.getBody(), null, response.getMessage(), response.getData());
            } else {
                Logger.verbose(("PIOMCReqM oF " + response.getBody()));
                notifyResult(false, null, response.getBody(), response.getMessage(), response.getData());
            }
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Later calls are ignored until the current request's response arrives.
     */
    public void requestMessages(String messageCenterName) {
        if (inProgress) {
            Logger.verbose(("PIOMCReqM fMFMC Request already in progress... ignoring the new request"));
            Logger.debug("[PIOMessageCenter] Not fetching messages. Error: Previous request is in progress or SDK is not configured with APIKey and AccountToken.");
            return;
        }
        // The name must be stored before buildUrl, because buildUrl reads this field.
        this.messageCenterName = messageCenterName;
        String requestUrl = buildUrl();
        Logger.verbose(("PIOMCRM fMFCM Request Url ::" + requestUrl));
        // An empty URL reports failure with "Message Center not supported" as the body and leaves
        // inProgress false, so a later call can retry.
        if (!TextUtils.isEmpty(requestUrl)) {
            inProgress = true;
            Logger.debug(" [PIOMessageCenter] Fetch messages for MessageCenter: " +messageCenterName+
                    ", Requested URL: " +requestUrl);
            Map<String, String> metaData = new HashMap<>();
            metaData.put("httpRequestUrl", requestUrl);
            metaData.put("httpRequestHeaderAccept", "application/json");
            metaData.put("httpRequestType", "GET");
            // The configured API key travels with the request as its extra data.
            metaData.put("httpRequestExtraData", ConfigManager.INSTANCE.getApiKey());
            sendRequest(metaData);
        } else {
            notifyResult(false, null, "Message Center not supported", null, null);
            Logger.debug("[PIOMessageCenter] Unable to create URL for MessageCenter: " +messageCenterName);
        }
    }

    /**
     * Appends the UTF-8 URL-encoded name to the base URL. "ORCL_RI_ALL" encodes unchanged, and an
     * empty name appends nothing.
     */
    protected String buildUrl() {
        String url = ConfigManager.INSTANCE.buildMessageCenterUrl(context, RequestType.TYPE_MESSAGE_CENTER);

        try {
            String encodedName = TextUtils.isEmpty(messageCenterName) ? "" : URLEncoder.encode(messageCenterName, "UTF-8");
            url += encodedName;
        } catch (UnsupportedEncodingException e) {
            Logger.debug("PIOMCReqM gRU error: " + e.getMessage());
        }
        return url;
    }


    public void setListener(ServerResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
    }
}
