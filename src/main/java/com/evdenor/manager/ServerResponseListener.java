/*
 * An implementer is given the ServerResponse in either outcome, success or failure.
 */
package com.evdenor.manager;

/**
 * @exclude
 * <p>
 * Package private
 * </p>
 */
interface ServerResponseListener {
    void onSuccess(ServerResponse response);
    void onFailure(ServerResponse response);
}
