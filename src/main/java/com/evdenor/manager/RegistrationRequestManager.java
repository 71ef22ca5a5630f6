/*
 * Sends registration and unregistration requests through BaseRequestManager as form-encoded POSTs,
 * with the endpoint chosen by registration_type. Each response goes to one listener: HTTP 200 or
 * 202 counts as success and anything else as failure. The last request sent is kept so it can be
 * resent when connectivity returns, until a response clears it.
 */
package com.evdenor.manager;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationRequestManager extends BaseRequestManager {

    private static RegistrationRequestManager instance;

    private ServerResponseListener listener;

    private Map<String, String> pendingRequest;

    private RegistrationRequestManager() {
        pendingRequest = new HashMap<>();
    }

    /**
     * Lazy singleton, so every caller shares the same pending request and listener.
     */
    public static RegistrationRequestManager getInstance() {
        if (instance == null) {
            instance = new RegistrationRequestManager();
        }

        return instance;
    }

    private String getEndpoint(Map<String, String> params) {
        // registration_type must be present. Any value other than registration, in any case, maps
        // to the unregister URL.
        String type = params.get("registration_type");
        if (type.equalsIgnoreCase("registration")) {
            return ConfigManager.INSTANCE.buildUrl(RequestType.TYPE_REGISTER);
        }

        return ConfigManager.INSTANCE.buildUrl(RequestType.TYPE_UNREGISTER);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Resends the saved copy only when it has entries, meaning a send is still waiting for its
        // response.
        if (connected && pendingRequest != null && !pendingRequest.isEmpty()) {
            sendRequest(pendingRequest);
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        if (response != null) {
            // Any response, success or failure, clears the saved request so it is not resent.
            pendingRequest.clear();

            if ((response.getStatusCode() == HttpURLConnection.HTTP_OK
                    || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED)) {
                Logger.debug("PIORegReqM oS " + response.getBody());
                notifyListener(true, response);
            } else {
                Logger.error("PIORegReqM oF " + response.getBody());
                notifyListener(false, response);
            }
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    public void setListener(ServerResponseListener listener) {
        this.listener = listener;
    }

    /**
     * @exclude
     * Package private
     */
    void sendRegistration(Map<String, String> params) {
        if (params != null) {
            // These keys are added to the caller's own map, and the copy taken below includes
            // them.
            params.put("httpRequestUrl", getEndpoint(params));
            params.put("httpRequestType", "POST");
            params.put("httpRequestContentType",
                    "application/x-www-form-urlencoded");
            if (pendingRequest != null) {
                pendingRequest.clear();
            }
            // A copy, so later changes to the caller's map do not alter what is resent.
            this.pendingRequest = new HashMap<>(params);
            sendRequest(params);
        } else {
            Logger.warn("PIORegReqM sR request params unavailable");
        }
    }

    private void notifyListener(boolean success, ServerResponse response) {
        if (listener != null) {
            if (success) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response);
            }
        }
    }
}
