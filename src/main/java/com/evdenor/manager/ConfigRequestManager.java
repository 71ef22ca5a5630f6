/*
 * Sends the GET request that fetches SDK configuration and hands the response to one listener,
 * which ConfigManager sets to itself during init. fetchConfig builds the request from
 * ConfigManager's config URL, keeps a copy as the pending request and sends it. onResponse clears
 * that copy and reports 200 or 202 as success and anything else as failure. While a copy is
 * pending, regaining connectivity resends it.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * ConfigRequestManager is used for requesting Config details to the server.
 */
final class ConfigRequestManager extends BaseRequestManager {

    private static ConfigRequestManager instance;

    private ServerResponseListener listener;
    /**
     * Holds the last unanswered request; a new fetch replaces it, so only the latest one is
     * resent.
     */
    private Map<String,String> pendingParams = new HashMap<>();

    private ConfigRequestManager() {
        // private constructor
    }

    public static ConfigRequestManager getInstance() {
        if(instance == null ) {
            instance = new ConfigRequestManager();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Resends when the network comes back, as long as a request is still unanswered.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        if(connected && pendingParams != null && !pendingParams.isEmpty()) {
            sendRequest( pendingParams );
        }
    }

    void fetchConfig(String accountToken, String apiKey) {

        String configUrl = getRequestUrl();
        // An empty URL means no API host is stored yet; the fetch is dropped and nothing is left
        // pending.
        if(TextUtils.isEmpty(configUrl)) {
            Logger.verbose("PIOConfReqM sR request url is empty");
            return;
        }

        Map<String, String> requestParams = new HashMap<>();

        requestParams.put("httpRequestUrl", configUrl );
        requestParams.put("httpRequestHeaderAccept", "application/json" );
        requestParams.put( "httpRequestType",
                "GET" );

        // key returned with the response to identify the fetched config
        requestParams.put("httpRequestExtraData", accountToken+apiKey );

        if(pendingParams != null) {
            pendingParams.clear();
        }
        pendingParams = new HashMap<>(requestParams);

        sendRequest(requestParams);
    }

    protected String getRequestUrl() {
        return ConfigManager.INSTANCE.buildUrl( RequestType.TYPE_CONFIG );
    }

    private void notifyListener( boolean wasSuccessful, ServerResponse response ) {
        if(this.listener != null) {
            if (wasSuccessful) {
                this.listener.onSuccess(response);
            } else {
                this.listener.onFailure(response);
            }
        }
    }

    @Override
    public void onResponse( ServerResponse response ) {
        if (response != null) {
            // Success or Failure
           pendingParams.clear();

           if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED
                   || response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Logger.verbose("PIOConfReqM oS " + response.getBody());
               notifyListener( true, response );
            } else {
               Logger.verbose("PIOConfReqM oF " + response.getBody());
               notifyListener( false, response );
           }
        }
    }

    public void setListener(ServerResponseListener listener) {
        this.listener = listener;
    }

}
