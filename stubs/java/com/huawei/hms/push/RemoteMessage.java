// Stand-in for Huawei Mobile Services' push kit (com.huawei.hms:push): a received data message, built with its Builder.
package com.huawei.hms.push;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A push data message: its key-value data and its id.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final String messageId;

    private RemoteMessage(Map<String, String> data, String messageId) {
        this.data = data;
        this.messageId = messageId;
    }

    /**
     * The message's data as a map; empty when it has none.
     */
    public Map<String, String> getDataOfMap() {
        return Collections.unmodifiableMap(data);
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Builds a message to the given recipient.
     */
    public static class Builder {

        private final Map<String, String> data = new LinkedHashMap<>();
        private String messageId;

        /**
         * This stub ignores the recipient; the real builder keeps it as the message's destination.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /**
         * Replaces the data with a copy of data.
         */
        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new LinkedHashMap<>(data), messageId);
        }
    }
}
