/*
 * Sends crash reports as JSON POST requests through the base request manager and passes each
 * server response on to registered callbacks. init must run before addListener, because init
 * creates the listener list; until then, listeners are dropped with a warning and responses are
 * ignored. A 200 or 202 status counts as success, and any other status goes to onFailure with the
 * body.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class CrashReportRequestManager extends BaseRequestManager {
  private List<PushCallback> listeners;
  private static CrashReportRequestManager instance;

  private CrashReportRequestManager() {}

  public static CrashReportRequestManager getInstance() {
    if (instance == null) {
      instance = new CrashReportRequestManager();
    }

    return instance;
  }

  @Override
  public void onConnectivityChanged(boolean isConnected) {}

  @Override
  public void onResponse(ServerResponse response) {
    if (response == null || listeners == null) {
      return;
    }

    for (PushCallback listener : listeners) {
      if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
        Logger.debug("PIOCRReqM oS " + response.getBody());
        listener.onSuccess(response.getBody());
      } else {
        Logger.warn("PIOCRReqM oF " + response.getBody());
        listener.onFailure(response.getBody());
      }
    }
  }

  @Override
  public void init(Context context) {
    super.init(context);

    if (listeners == null) {
      // A copy-on-write list lets onResponse iterate while other threads add listeners, without a
      // concurrent modification error.
      listeners = new CopyOnWriteArrayList<>();
    }
  }

  /**
   * Gets server url for crash reporting.
   *
   * @return the reporting url.
   */
  protected String getCrashReportUrl() {
    return ConfigManager.INSTANCE.buildUrl(RequestType.TYPE_CRASH_REPORT);
  }

  void addListener(PushCallback listener) {
    if (listeners == null) {
      Logger.warn("PIOCRReqM rCL call init first");
      return;
    }
    // The same callback registered twice still gets one call per response.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  void sendCrashReport(String crashReport) {
    String url = getCrashReportUrl();
    Logger.debug("PIOCRReqM sCL Request Url: " + url);

    // If the URL is null or empty, nothing is sent, so no listener hears back.
    if (!TextUtils.isEmpty(url)) {
      Map<String, String> params = new HashMap<>();
      params.put("httpRequestUrl", url);
      params.put("httpRequestContentType", "application/json");
      params.put("httpRequestType", "POST");
      params.put("payload", crashReport);
      sendRequest(params);
    }
  }
}
