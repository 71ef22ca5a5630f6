/*
 * Holds one in-app message's engagement ID, start and expiry timestamps, action URI and event type
 * as a mutable bean that is filled through setters and read back through getters or toString.
 */
package com.evdenor.manager;

import android.net.Uri;

public class InAppMessage {
    private String engagementId;
    /**
     * Start and expiry are kept as raw strings with no parsing or checking here, so callers that
     * compare them must parse them first.
     */
    private String startTs;
    private String expiryTs;
    private Uri actionUri;
    private String eventType;

    public Uri getActionUri() {
        return actionUri;
    }
    public String getEventType() {
        return eventType;
    }
    public String getExpiryTs() {
        return expiryTs;
    }
    public String getStartTs() {
        return startTs;
    }

    public void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }

    public void setActionUri(Uri actionUri) {
        this.actionUri = actionUri;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setExpiryTs(String expiryTs) {
        this.expiryTs = expiryTs;
    }

    public void setStartTs(String startTs) {
        this.startTs = startTs;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the URI is printed without the quotes that wrap
        // the string fields.
        return "PIOInAppMessage{" +
                "engagementID='" + engagementId + '\'' +
                ", iamStartTS='" + startTs + '\'' +
                ", iamExpiryTS='" + expiryTs + '\'' +
                ", iamActionUri=" + actionUri +
                ", iamEventType='" + eventType + '\'' +
                '}';
    }
}
