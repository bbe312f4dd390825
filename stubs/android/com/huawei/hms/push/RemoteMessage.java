/*
 * Stand-in for the unserved Huawei HMS push SDK (com.huawei.hms.push): RemoteMessage, a data
 * message as HMS delivers it (its payload text and id).
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String messageId, data;

    public RemoteMessage(String messageId, String data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() { return messageId; }

    public String getData() { return data; }

    @Override
    public String toString() {
        return "RemoteMessage{id=" + messageId + ", data=" + data + "}";
    }
}
