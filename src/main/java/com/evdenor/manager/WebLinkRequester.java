/*
 * Issues GET requests for a URL and hands each reply to every registered PushCallback. One shared
 * instance holds the listener list. Callers register with addListener before fetchUrl and, as
 * DeepLinkResolver does, remove themselves once answered. Status 200 or 202 counts as success and
 * any other status as failure, and the body is passed either way.
 */
package com.evdenor.manager;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches Responsys weburl response.
 *
 */
class WebLinkRequester extends BaseRequestManager {

    private static WebLinkRequester instance;
    /**
     * Created lazily in addListener and copy-on-write, so a listener may remove itself from inside
     * onResponse.
     */
    private List<PushCallback> listeners;

    private WebLinkRequester(Context context)
    {
        super.init(context);
    }

    static WebLinkRequester getInstance(Context context)
    {
        // The first caller's Context is the one kept; later contexts are ignored.
        if(instance == null)
            instance = new WebLinkRequester(context);
        return instance;
    }

    @Override
    public void onResponse(ServerResponse response)
    {
        // A null response, or a reply that arrives before any listener was added, is dropped.
        if(response != null && listeners != null)
        {
            for(PushCallback listener: listeners) {
                // Every listener receives every reply, and nothing matches a reply to the caller
                // that requested it.
                if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED || response.getStatusCode() == HttpURLConnection.HTTP_OK)
                    listener.onSuccess(response.getBody());
                else
                    listener.onFailure(response.getBody());
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isAvailable){

    }

    void fetchUrl(String url)
    {
        String userAgentString = System.getProperty("http.agent");
        // On API 17 and above, the WebView default user agent replaces the JVM http.agent value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            userAgentString = WebSettings.getDefaultUserAgent(context);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("httpUserAgent", userAgentString);
        map.put("httpRequestUrl", url);
        map.put("httpRequestHeaderAccept", "application/json");
        map.put("httpRequestContentType", "application/json");
        map.put("httpRequestType", "GET");
        
        submitRequest(map);
    }

    void addListener(PushCallback listener)
    {
        if(listeners == null)
        {
            listeners = new CopyOnWriteArrayList<>();
        }
        // Duplicates are ignored, so a caller that registers before each fetch is still called
        // only once per reply.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    void submitRequest(Map<String, String> requestParams) {

        // A null map is only logged, and no request is sent.
        if (requestParams == null) {
            Logger.warn("PIORSYSLinkReqM sR request params unavailable");
            return;
        }

        sendRequest(requestParams);
    }

    void removeListener(PushCallback listener)
    {
        if(listeners != null)
            listeners.remove(listener);
    }
}
