/*
 * Sends the message-center badge count to a server and reports the outcome to one PushCallback
 * listener. requestBadgeUpdate builds a POST request from the configured badge URL plus the count
 * and passes it to sendRequest in the base class. The reply arrives in onResponse, which turns
 * status 200 into onSuccess with the body and any other status into onFailure with the body.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Request manager for message center badge count updates.
 */
public class BadgeCountRequester extends BaseRequestManager {

    /**
     * Holds a single listener, so set it before requesting, because replies that arrive while it
     * is null are dropped.
     */
    PushCallback listener;

    private void notifyListener(boolean success, String successResponse, String failureReason)
    {
        if(listener != null) {
            if(success)
                listener.onSuccess(successResponse);
            else
                listener.onFailure(failureReason);
        }
    }

    @Override
    public void onResponse(ServerResponse response)
    {
        // Only exactly 200 counts as success; a 202 reply, for example, goes to onFailure with the
        // body as its reason.
        if(response.getStatusCode() == HttpURLConnection.HTTP_OK)
            notifyListener(true, response.getBody(), null);
        else
            notifyListener(false, null, response.getBody());
    }

    @Override
    public void onConnectivityChanged(boolean isAvailable){

    }

    protected String getBadgeUrl()
    {
        return ConfigManager.INSTANCE.buildBadgeUrl(context, RequestType.TYPE_MSG_CENTER_BADGE);
    }

    public void setListener(PushCallback listener) {
        this.listener = listener;
    }

    /**
     * Submits a badge count request with the provided count. The response
     * is handled in {@link #onResponse(ServerResponse)}
     * @param count Badge count
     */
    public void requestBadgeUpdate(int count)
    {
        Map<String, String> map;
        String requestUrl = getBadgeUrl();

        Logger.debug("PIORRM sR url ::"+requestUrl);

        // A null or empty configured URL means no request is sent and no listener is called.
        if(TextUtils.isEmpty(requestUrl)) {
            return;
        }

        // The count is appended with '&', so a configured ".../badge?id=7" with count 3 becomes
        // ".../badge?id=7&badgeCount=3".
        requestUrl = requestUrl + "&badgeCount=" + count;

        Logger.info("PIOBRM requestUrl ::"+requestUrl);

        map = new HashMap<String, String>();
        map.put("httpRequestUrl", requestUrl);
        map.put("httpRequestHeaderAccept", "application/json");
        map.put("httpRequestType", "POST");

        sendRequest(map);
    }
}
