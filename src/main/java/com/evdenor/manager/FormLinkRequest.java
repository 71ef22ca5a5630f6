/*
 * Fetches form link content with a GET request and reports the outcome to an optional listener.
 * fetchFormLink sends the URL with the caller's info as request extra data, and onResponse passes
 * the response's data to the listener as the extra string.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class FormLinkRequest extends BaseRequestManager {
    private ResponseListener listener;

    private String formLinkContent;

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is reported when no listener is set; the listener gets a new ServerResponse carrying
     * only the body.
     */
    private void notifyResult(boolean success, String response,
                              String error, String info) {
        if (listener != null) {

            final ServerResponse result = new ServerResponse();
            result.setBody(response);

            if (success) {
                listener.onSuccess(result, info);
            } else {
                listener.onFailure(result, info);
            }
        }
    }

    /**
     * Handles the form link response and notifies the listener.
     *
     * @param response the server response
     */
    @Override
    public void onResponse(ServerResponse response) {
        Logger.debug("PIOFCRM oR FormLink response ::" + response.getBody());

        if (response == null) {
            return;
        }
        String extraData = response.getData();
        // Only 200 and 202 count as success, so a 204 takes the failure path.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK && response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED) {

            Logger.verbose("PIOIAMReqM oF " + response.getBody());
            notifyResult(false, null, response.getBody(), extraData);

        } else {
            Logger.debug("PIOIAMReqM oS IAM Received Successfully");

            // The field is overwritten on each success.
            formLinkContent = response.getBody();
            notifyResult(true, formLinkContent, null, extraData);
        }
    }

    public synchronized void fetchFormLink(String formLinkUrl, String info) {

        // A null or empty URL fails at once without any request, and info is passed back
        // unchanged.
        if (TextUtils.isEmpty(formLinkUrl)) {
            notifyResult(false, null, "Form link is invalid", info);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("httpRequestUrl", formLinkUrl);
            params.put("httpRequestType", "GET");
            params.put("httpRequestExtraData", info);
            sendRequest(params);
        }
    }


    @Override
    public void onConnectivityChanged(boolean connected) {
    }
}
