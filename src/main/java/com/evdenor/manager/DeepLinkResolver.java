/*
 * Resolves a URL given to handleUrl either into a deep link and web link reported to
 * ResolveListeners, or into an activity launch, chosen by the boolean preference read in
 * shouldExecuteWebUrl. Custom-scheme URIs resolve locally. Web URLs whose path is /pub/pacc or
 * /pub/pcc are fetched through WebLinkRequester, with this object registered as its PushCallback
 * so the JSON reply returns to onSuccess or onFailure. Results live in shared fields that
 * notifyListeners reads, so they always describe the most recent handleUrl call.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to resolve deepLink url and web url using configuration. Fetches URL details from server 
 * and returns in response. 
 */
public class DeepLinkResolver implements PushCallback {

    private Context context;
    private PreferenceStore prefs;
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListeners is iterating
     * over it.
     */
    private List<ResolveListener> listeners;
    private static DeepLinkResolver instance;
    private String mobileDeepLinkUrl, webLinkUrl;
    private String requestedUrl, errorMessage;

	private DeepLinkResolver(Context context) {
		this.context = context;
		prefs = new PreferenceStore(context);
		if(listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
	}

    /**
     * Created lazily, and the Context of the first caller is the one kept; contexts passed on
     * later calls are ignored.
     */
    public static DeepLinkResolver getInstance(Context context)
    {
        if(instance == null)
            instance = new DeepLinkResolver(context);
        return instance;
    }

	private boolean isCustomUri(String url) {
        Uri uri = Uri.parse(url);
        if(uri == null) 
            return false;
        String scheme = uri.getScheme();
        Logger.debug("PIORHH iCU uri: "+ uri + ", scheme: "+ scheme);
        return (!TextUtils.isEmpty(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme));
	}

    private boolean isPubWebUrl(String url) {
        Uri uri = Uri.parse(url);
        Logger.debug("PIORHH iPWU url: "+ url);
        if(uri == null) 
            return false;
        String urlPath = uri.getPath();
        Logger.debug("PIORHH iPWU url path: "+ urlPath);
        if(TextUtils.isEmpty(urlPath))
            return false;
        // Only these two paths, compared case-insensitively, trigger a server lookup; the host and
        // query are not checked.
        return ("/pub/pacc".equalsIgnoreCase(urlPath) || "/pub/pcc".equalsIgnoreCase(urlPath));
    }

    private void resolvePubWebUrl(String url) {
        if(isPubWebUrl(url)) {
            Logger.debug("PIORHH fDFWU Resolving pub-web url: "+ url);
            // Registers before fetching so the reply reaches onSuccess or onFailure;
            // WebLinkRequester ignores a duplicate registration.
            WebLinkRequester.getInstance(context).addListener(this);
            WebLinkRequester.getInstance(context).fetchUrl(url);
        } else {
            Logger.debug("PIORHH fDFWU "+ url + " is not a Responsys pub-web Url");
            // When the preference is set, a plain web URL is reported to listeners as a failure
            // instead of being opened.
            if(shouldExecuteWebUrl()) {
                errorMessage = "Not a pub-web URL";
                notifyListeners(false);
            } else
                openUri(url);
        }
    }

    private void notifyListeners(boolean success) {
        Logger.verbose("PIORHH nL success: "+ success);
        if(listeners == null) {
            Logger.error("PIORHH nL call init first");
            return;
        }
        Logger.verbose("PIORHH nL listener count: "+ listeners.size());
        for(ResolveListener listener: listeners) {
            Logger.verbose("PIORHH nL listener: "+ listener);
            if(success)
                listener.onResolveSucceeded(requestedUrl, mobileDeepLinkUrl, webLinkUrl);
            else
                listener.onResolveFailed(requestedUrl, errorMessage);
        }
    }

    public void handleUrl(String url) {
        
        if(TextUtils.isEmpty(url)) {
            Logger.error("PIORHH fDFWU Url is empty");
            return;
        }

        // Recorded before branching so every later notification, including one from an
        // asynchronous reply, reports this URL.
        requestedUrl = url;

        if(isCustomUri(url)) {
            Logger.debug("PIORHH fDUFW custom uri: "+ url);
            if(shouldExecuteWebUrl()) {
                // The custom URI is itself the deep link; there is no web link.
                mobileDeepLinkUrl = url;
                webLinkUrl = null;
                notifyListeners(true);
            } else
                openUri(url);
        }
        else {
            Logger.debug("PIORHH fDUFW non-custom uri: "+ url);
            resolvePubWebUrl(url);
        }
    }

    @Override
    public void onSuccess(String response) {
        // Unregisters first so later WebLinkRequester replies meant for other callers don't reach
        // this object. WebLinkRequester iterates a copy-on-write list, so removing this object
        // here does not disturb the delivery in progress.
        WebLinkRequester.getInstance(context).removeListener(this);

        // An empty reply is reported as a failure only when the preference is set; otherwise
        // nothing is opened.
        if(TextUtils.isEmpty(response)) {
            Logger.debug("PIORHH oS empty response received");
			errorMessage = "Empty Response Payload";
            if(shouldExecuteWebUrl())
                notifyListeners(false);
            return;
        }
        
        try {
            JSONObject payload = new JSONObject(response);
            this.mobileDeepLinkUrl = PushUtils.getJsonString(payload, "mobileDeepLinkUrl");
            this.webLinkUrl = PushUtils.getJsonString(payload, "webLinkUrl");

            Logger.verbose("PIORHH oS Deeplink: "+ mobileDeepLinkUrl + ", Weblink: "+ webLinkUrl);

            if(shouldExecuteWebUrl())
                notifyListeners(true);
            else {
                // Prefers the deep link over the web link; if both are empty, nothing is opened.
                if(!TextUtils.isEmpty(mobileDeepLinkUrl))
                    this.openUri(mobileDeepLinkUrl);
                else if (!TextUtils.isEmpty(webLinkUrl))
                    this.openUri(webLinkUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
			// The parse error text becomes the failure message, and it is passed on only when the
			// preference is set.
			errorMessage = e.getMessage();
            if(shouldExecuteWebUrl())
                notifyListeners(false);
        }
    }

    @Override
    public void onFailure(String error) {
        Logger.debug("PIORHH oF reason: "+ error);
        WebLinkRequester.getInstance(context).removeListener(this);
		errorMessage = error;
        if(shouldExecuteWebUrl())
            notifyListeners(false);
    }

    /**
     * Listeners hear of each resolution while the executeRsysWebUrl preference is set.
     */
    public void addListener(ResolveListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ResolveListener listener) {
        listeners.remove(listener);
    }

    /**
     * Read on every call, so changing the preference affects the very next resolution.
     */
    boolean shouldExecuteWebUrl()
    {
        return prefs.getBoolean("executeRsysWebUrl");
    }

    public void openUri(String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity may be called here with a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        }
        try
        {
            // If no app handles the URI, the exception is logged and swallowed, and the caller
            // gets no signal.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.error("Incorrect Custom URI link: " + uri);
            Logger.debug("PIORHH oU No application found to handle " + uri);
            Logger.debug("PIORHH oU "+ e.getMessage());
        }
    }

}
