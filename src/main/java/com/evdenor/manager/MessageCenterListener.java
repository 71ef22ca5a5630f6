/*
 * Both callbacks carry the message center's name, so one listener can serve several centers.
 */
package com.evdenor.manager;

/**
 * Implement both callbacks: each gets the message center's name, one with the response text, the
 * other with the ResponseError kind.
 */
public interface MessageCenterListener {
    void onStringEvent(String messageCenterName, String response);
    void onErrorEvent(String messageCenterName, ResponseError responseError);
}
