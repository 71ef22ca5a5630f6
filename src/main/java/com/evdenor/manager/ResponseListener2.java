package com.evdenor.manager;

/**
 * Implement both callbacks: one gets the response text with error info, the other an error with
 * its ResponseError kind.
 */
public interface ResponseListener2 {
    void onStringEvent(String response, String errorInfo);
    void onErrorEvent(String errorEvent, ResponseError responseError);
}
