/*
 * Fixed set of response failure kinds, each declared with a readable text; the constructor does
 * not store that text, so it cannot be read back from a constant.
 */
package com.evdenor.manager;

/**
 * Error kinds delivered through MessageCenterListener.onErrorEvent.
 */
public enum ResponseError {
    ERROR_EMPTY_RESPONSE("Empty Response Payload"),
    ERROR_INVALID_PAYLOAD("Invalid Response Payload"),
    ERROR_INVALID_URL("Invalid Url"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_MAX_RETRY_COUNT_REACHED("Request timeout due to max no. of retries reached.");

    ResponseError(String error) {
    }

    protected void onError(String error) {

    }
}
