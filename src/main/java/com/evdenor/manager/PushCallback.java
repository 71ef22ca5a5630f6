package com.evdenor.manager;

/**
 * Both outcomes hand the caller the response text.
 */
public interface PushCallback {

    void onSuccess(String response);
    void onFailure(String response);
}
