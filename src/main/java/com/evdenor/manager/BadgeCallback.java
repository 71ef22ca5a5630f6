package com.evdenor.manager;

/**
 * Callback interface for badge update success and failure
 *
 */

public interface BadgeCallback {
    /**
     * Receives the server response body on success and the failure body on failure, as relayed by
     * MessageCenterBadgeManager.
     */
    public void onSuccess(String successMessage);
    public void onFailure(String failureMessage);
}
