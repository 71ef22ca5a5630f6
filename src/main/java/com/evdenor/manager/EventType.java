/*
 * Declares eight package-private event kinds, from REGISTER through PUSH_CONVERSION.
 */
package com.evdenor.manager;

enum EventType {
    REGISTER, UNREGISTER, ENGAGEMENT, EVENT, UNKNOWN, CONVERSION, CRASH_REPORT, PUSH_CONVERSION;
}
