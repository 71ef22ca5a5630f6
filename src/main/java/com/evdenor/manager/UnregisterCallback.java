package com.evdenor.manager;

/**
 * configure() applies new keys only from onUnregistered(). onUnregisterFailed() keeps the old
 * ones.
 */
public interface UnregisterCallback {
    /**
     * Unregister triggered successfully.
     */
    void onUnregistered();
    /**
     * Unable to Unregister.
     *
     * @param error reason unregistration failed
     */
    void onUnregisterFailed(String error);
}
