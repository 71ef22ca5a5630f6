/*
 * Callback that receives one key and value pair per call.
 */
package com.evdenor.manager;

public interface PairCallback {
    public void accept(String key, String value);
}
