/*
 * Contract for sources that contribute key-value request parameters for a given event type.
 */
package com.evdenor.manager;

import java.util.Map;

interface ParameterProvider {
    Map<String, String> getParams(EventType eventType);
}
