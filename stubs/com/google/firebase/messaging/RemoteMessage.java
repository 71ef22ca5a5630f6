// Stand-in for Firebase Cloud Messaging's RemoteMessage: the message the push service hands the
// app, with the getters the SDK calls and a Builder to make one.
package com.google.firebase.messaging;

import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The message as an Intent whose extras are the data entries. */
    public Intent toIntent() {
        Intent intent = new Intent();
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        return intent;
    }

    /** Sender; none for a message built on the device. */
    public String getFrom() {
        // Always null in this stub; Firebase returns the sender of a received message.
        return null;
    }

    public String getTo() {
        return to;
    }

    /** None for a message built on the device. */
    public String getMessageId() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    public String getCollapseKey() {
        return null;
    }

    /** Milliseconds since the epoch; 0 when unknown. */
    public long getSentTime() {
        return 0;
    }

    /** 0 = unknown, 1 = high, 2 = normal. */
    public int getPriority() {
        return 0;
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            // No check on to here; Firebase's builder rejects an empty value with
            // IllegalArgumentException.
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
