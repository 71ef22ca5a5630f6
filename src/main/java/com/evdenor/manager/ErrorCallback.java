/*
 * A single-method callback that hands an exception back to the caller.
 */
package com.evdenor.manager;

public interface ErrorCallback {

    void onError(Exception e);

}
