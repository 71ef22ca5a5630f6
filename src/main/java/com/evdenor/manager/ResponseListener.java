package com.evdenor.manager;

/**
 * The extra string carries the caller's info back with the result.
 */
interface ResponseListener {

    /**
     * Callback to indicate a success response.
     *
     * @param response The server response
     * @param extra    extra data sent with request
     */
    void onSuccess(ServerResponse response, String extra);

    /**
     * Callback to indicate a failure response.
     *
     * @param response the server response
     * @param extra    extra data sent with request
     */
    void onFailure(ServerResponse response, String extra);
}
