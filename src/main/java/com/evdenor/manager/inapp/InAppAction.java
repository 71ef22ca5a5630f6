/*
 * It is Serializable so it can travel in an Intent extra, which is how EvdeNorMessageViewActivity
 * reads it.
 */
package com.evdenor.manager.inapp;

import java.io.Serializable;

/**
 * The in-app message that the message view shows: its HTML content.
 */
public class InAppAction implements Serializable {
    private final String html;

    public InAppAction(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
