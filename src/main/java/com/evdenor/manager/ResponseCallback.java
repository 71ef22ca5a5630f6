package com.evdenor.manager;

/**
 * Implementations in this package return early when the response is null.
 */
interface ResponseCallback {
  /**
   * SDK Network API callback
   *
   * @param response, server response.
   */
  void onResponse(ServerResponse response);
}
