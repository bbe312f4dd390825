/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): MiPushMessage, the message a
 * push brings, with the fields the app reads. The SDK hands it to PushMessageReceiver in the
 * intent extra "key_message".
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private String messageId, title, content, category, description;
    private int notifyId;
    private boolean notified;
    private HashMap<String, String> extra = new HashMap<>();

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getNotifyId() { return notifyId; }
    public void setNotifyId(int notifyId) { this.notifyId = notifyId; }
    /** True for a notification shown in the status bar (its click comes back as RECEIVE_MESSAGE). */
    public boolean isNotified() { return notified; }
    public void setNotified(boolean notified) { this.notified = notified; }
    public Map<String, String> getExtra() { return extra; }
    public void setExtra(Map<String, String> extra) { this.extra = new HashMap<>(extra); }

    @Override
    public String toString() {
        return "messageId={" + messageId + "},title={" + title + "},content={" + content + "},notifyId={" + notifyId + "}";
    }
}
