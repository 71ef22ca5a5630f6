package com.evdenor.manager;

/**
 * @exclude
 * <p>
 * Package private
 * </p>
 */
interface RegistrationResultListener {
    void onSuccess(ServerResponse response);
    void onFailure(ServerResponse response);
}
