package com.evdenor.manager;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles communication with the platform for engagement and conversion events.
 */
class EngagementRequestManager extends BaseRequestManager {

	/**
	 * Created on the first getInstance call; later contexts are ignored.
	 */
	private static EngagementRequestManager instance;
	private List<ServerResponseListener> listeners;

	/**
	 * Private constructor for singleton pattern.
	 * Initializes base request manager and listener list.
	 *
	 * @param context Application context
	 */
	private EngagementRequestManager(Context context) {
		// init stores the context and registers with ConnectivityMonitor before any request is
		// sent.
		super.init(context);
		if (listeners == null)
			listeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * Provides singleton instance of EngagementRequestManager.
	 *
	 * @param context Application context
	 * @return Singleton instance
	 */
	static EngagementRequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new EngagementRequestManager(context);
		}
		return instance;
	}

	/**
	 * Constructs the base URL for a specific engagement or conversion request type.
	 *
	 * @param requestType Type of engagement or conversion request
	 * @return Full API URL
	 */
	private String getEngagementUrl(RequestType requestType) {
		return ConfigManager.INSTANCE.buildUrl(requestType);
	}

	/**
	 * Callback for handling server responses.
	 * Routes response data to registered listeners based on request result.
	 *
	 * @param response ServerResponse returned by API call
	 */
	@Override
	public void onResponse(ServerResponse response) {
		if (response != null) {
			Logger.debug("[PIOEngagement] Response received for engagement - Response: " + response.getBody());
			if (listeners != null) {
				for (ServerResponseListener listener : listeners) {
					// Only 200 and 202 count as success. Everything else fails, including the -1
					// offline response, and every listener gets the same response.
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
						Logger.verbose("PIOEngReqM oS " + response.getBody());
						listener.onSuccess(response);
					} else {
						Logger.verbose("PIOEngReqM oF " + response.getBody());
						Logger.debug("[PIOEngagement] Engagement Not Reported. Error: " + response.getBody());
						listener.onFailure(response);
					}


				}
			}
		}
	}

	/**
	 * Registers a listener to receive engagement request results.
	 * Ensures no duplicate listeners are added.
	 *
	 * @param listener Result listener for success/failure callbacks
	 */
	void addListener(ServerResponseListener listener) {
		if (listeners == null) {
			Logger.verbose("PIOEngReqM rCL call init first");
			return;
		}
		// Skipping duplicates keeps one response from reaching the same listener twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Sends an engagement or conversion request to the server.
	 *
	 * @param queryParams Map of HTTP request parameters
	 */
	void sendEngagement(Map<String, String> queryParams, RequestType requestType) {

		if (queryParams == null) {
			Logger.verbose("PIOEngReqM sR request params unavailable");
			return;
		}

		String url = getEngagementUrl(requestType);
		// Defaults for a form-encoded POST with the payload in the body. The branches below
		// override these for conversions.
		queryParams.put("httpRequestContentType", "application/x-www-form-urlencoded");
		queryParams.put("httpRequestType", "POST");

		String params;

		// Email conversions move the payload into the URL query and switch to GET, leaving the
		// content type entry in place.
		if (requestType == RequestType.TYPE_EMAIL_CONVERSION) {
			params = queryParams.get("payload");
			url += "?" + params;
			queryParams.remove("payload");
			// email conversions carry the payload in the query string and are sent as GET
			queryParams.put("httpRequestType", "GET");
		} else if (requestType == RequestType.TYPE_PUSH_CONVERSION) {
			params = queryParams.remove("payload");
			url += "?" + params;
			queryParams.remove("httpRequestContentType");
		} else {
			params = queryParams.get("payload");
		}

		queryParams.put("httpRequestUrl", url);
		Logger.debug("[PIOEngagement] Engagement tracking URL: " + url + ", parameters: " + params);
		sendRequest(queryParams);
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// not implemented
	}
}
