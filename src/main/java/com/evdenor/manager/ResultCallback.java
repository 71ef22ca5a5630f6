/*
 * Public callback that reports success, or failure with its exception.
 */
package com.evdenor.manager;

public interface ResultCallback {

    void onSuccess();

    void onFailure(Exception exception);

}
