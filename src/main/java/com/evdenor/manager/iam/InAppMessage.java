/*
 * A plain holder of five strings with getters, setters and a toString. Nothing in this class
 * parses, compares or validates the values it stores.
 */
package com.evdenor.manager.iam;

/**
 * An in-app message waiting for its event: shown through its action uri when the event is tracked
 * between the start and expiry timestamps (kept as strings).
 */
public class InAppMessage {
    private String eventName;
    /**
     * These are kept as raw strings; this class never turns them into times.
     */
    private String startTs;
    private String expiryTs;
    private String actionUri;
    private String notifId;

    public String getEventName() {
        return eventName;
    }

    public String getStartTs() {
        return startTs;
    }

    public String getExpiryTs() {
        return expiryTs;
    }

    public String getActionUri() {
        return actionUri;
    }

    public String getNotifId() {
        return notifId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setStartTs(String startTs) {
        this.startTs = startTs;
    }

    public void setExpiryTs(String expiryTs) {
        this.expiryTs = expiryTs;
    }

    public void setActionUri(String actionUri) {
        this.actionUri = actionUri;
    }

    public void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    @Override
    public String toString() {
        // Every field is printed inside quotes, so a null shows as 'null' and looks the same as
        // the text null.
        return "InAppMessage{eventName='" + eventName + "', startTs='" + startTs + "', expiryTs='"
                + expiryTs + "', actionUri='" + actionUri + "', notifId='" + notifId + "'}";
    }
}
