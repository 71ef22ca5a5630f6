package com.evdenor.manager;

import android.content.Context;

import java.util.Map;

/**
 * Subclasses provide onResponse, which also receives the synthetic offline response built in
 * sendRequest.
 */
abstract class BaseRequestManager implements ResponseCallback, ConnectivityListener {

	protected Context context;

	public void init(Context context) {
		this.context = context;
		// Registering here lets subclasses receive onConnectivityChanged.
		ConnectivityMonitor.INSTANCE.setContext(context);
		ConnectivityMonitor.INSTANCE.addListener(this);
	}

	void sendRequest(Map<String, String> requestParams) {

		// Offline requests are not queued. A response with status -1 is delivered to onResponse at
		// once, so listeners see a failure; like the connector's answers it carries the request's
		// extra data, by which listeners tell requests apart.
		if (ConnectivityMonitor.INSTANCE.isConnected()) {
			// Requests without params, type or URL are dropped with only a warning, and onResponse
			// is never called.
			if (requestParams == null) {
				Logger.warn("PIOReqM request params unavailable");
				return;
			} else if (!requestParams.containsKey("httpRequestType")) {
				Logger.warn("PIOReqM request type unavailable");
				return;
			} else if (!requestParams.containsKey("httpRequestUrl")) {
				Logger.warn("PIOReqM request url unavailable");
				return;
			}

			Logger.info("PIOReqM s Request now in progress");
			new ApiRequestDispatcher().send(context, requestParams, this);
		} else {
			ServerResponse response = new ServerResponse();
			response.setBody("No internet connection available");
			response.setStatusCode(-1);
			response.setData(requestParams.get("httpRequestExtraData"));
			onResponse(response);
		}
	}

}
