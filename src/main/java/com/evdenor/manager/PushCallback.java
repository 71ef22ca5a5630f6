package com.evdenor.manager;

/**
 * Both outcomes hand the caller an id string.
 */
public interface PushCallback {

    void onSuccess(String id);
    void onFailure(String id);
}
