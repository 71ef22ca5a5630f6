/*
 * Holds only an enum of three layouts and nothing else.
 */
package com.evdenor.manager;

/**
 * How an in-app message is laid out.
 */
class MessageStyle {

    enum Style {
        ALERT, FULLSCREEN, BANNER
    }
}
